package com.velveria.tdlink.glucorx_hct.interfaces;

/**
 * Told by a record dialog when it stops, so its host can reload the record.
 */
public interface RecordDialogListener {
    void onStop();
}
