package com.velveria.tdlink.glucorx_hct;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velveria.tdlink.glucorx_hct.fragment.UploadFragment;
import com.velveria.tdlink.glucorx_hct.interfaces.OnUploadListener;

/**
 * Hosts UploadFragment for one upload; the result dialog's OK finishes it.
 */
public class UploadActivity extends FragmentActivity implements OnUploadListener {
    // True from the service's start until the result shows.
    public static boolean sStartUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // A new upload: the last one's result must not count as this one's.
            UploadRecordService.sLastState = 0;
            UploadRecordService.sLastMessage = getString(R.string.upload_message_preparing);
            UploadFragment.newInstance().show(getSupportFragmentManager(), "FRAGMENT_UPLOAD");
        }
    }

    @Override
    public void onUploadStarted() {
        sStartUpload = true;
    }

    @Override
    public void onShowAlertDialog() {
        sStartUpload = false;
    }

    @Override
    public void onUploadFinished() {
        sStartUpload = false;
        finish();
    }
}
