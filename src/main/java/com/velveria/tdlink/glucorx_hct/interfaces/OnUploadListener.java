package com.velveria.tdlink.glucorx_hct.interfaces;

/**
 * Implemented by the activity that hosts UploadFragment.
 */
public interface OnUploadListener {
    void onUploadStarted();

    void onShowAlertDialog();

    void onUploadFinished();
}
