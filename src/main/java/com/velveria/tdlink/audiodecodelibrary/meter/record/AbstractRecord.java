package com.velveria.tdlink.audiodecodelibrary.meter.record;

/**
 * A reading from a blood pressure meter on the jack. The glucose meters give none.
 */
public abstract class AbstractRecord {
}
