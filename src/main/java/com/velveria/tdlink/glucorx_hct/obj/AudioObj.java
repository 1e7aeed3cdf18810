/*
 * Connects the app to a meter plugged into the headset jack through AudioController. The headset
 * listener handles plug and unplug: on plug it switches to the measure tab, asks the controller to
 * power the meter on, and after a successful result initialises the measure fragment's measuring
 * object. On unplug it resets the shared flags and either replaces the open dialog with a
 * hardware-not-found dialog or leaves the measure tab. pressMeasure replays the plug path by hand
 * while keeping the device identity fields. mAlertDlg is shared by the listener, the delayed
 * 10-second hardware check and showDebugMsg, and each of them dismisses the old dialog before
 * storing a new one.
 */
package com.velveria.tdlink.glucorx_hct.obj;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;

import com.velveria.tdlink.audiodecodelibrary.AudioConnection;
import com.velveria.tdlink.audiolibrary.AudioController;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.fragment.MeasureFragment;
import com.velveria.tdlink.glucorx_hct.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;

import java.util.List;

public class AudioObj {
    private MainActivity mActivity;
    private AudioController mAudioCtrl;
    /**
     * Set to true only by a successful power-on result and cleared on unplug; the delayed hardware
     * check and preparedPowerOn() read it.
     */
    private boolean mPreparedPowerOn;
    /**
     * The dialog currently on screen, or null when none is; code that replaces it dismisses the
     * old one first.
     */
    public Dialog mAlertDlg;
    /**
     * True only while pressMeasure's synchronous call to onPlugged runs, so that call keeps the
     * project code, serial, firmware version and auto-QC values.
     */
    private boolean mIsPressMeasure = false;

    private String mName;
    private int mMic;
    public String mProjCode;
    public String mSerialNo;
    public int mFmVer;
    public boolean mAutoQC;

    /**
     * Checked when the power-on result arrives, so a result that comes after an unplug is dropped.
     */
    private boolean isPlugged;
    /**
     * Arms the delayed hardware check; onUnPlugged clears it, so a check still pending after an
     * unplug does nothing.
     */
    public boolean mCanShowHwAlert;
    /**
     * Static, so it is shared by every instance; it is set to true on a successful power-on and is
     * never cleared here.
     */
    public static boolean mInsertByMeter;

    private AudioController.HeadsetListener mHeadsetListener = new AudioController.HeadsetListener() {
        @Override
        public void onPlugged(String name, int microphone) {
            isPlugged = true;
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // A real plug clears the identity values from the last meter; a manual press keeps
            // them.
            if (!mIsPressMeasure) {
                mProjCode = "";
                mSerialNo = "";
                mFmVer = 0;
                mAutoQC = false;
            }

            if (mAudioCtrl != null) {
                if (!mActivity.getCurrentTabTag().equals(MainActivity.TAB_MEASURE)) {
                    mActivity.changeTab(MainActivity.TAB_MEASURE);
                }

                // The check_hardware dialog has no click handler and is shown only when no other
                // dialog is stored.
                if (mAlertDlg == null) {
                    mAlertDlg = GuiUtils.showConfirmDialog(
                            mActivity, false,
                            mActivity.getString(R.string.confirm),
                            mActivity.getString(R.string.check_hardware), null
                    );
                }

                // The boolean returned now decides whether the delayed check is armed; the later
                // onResult carries the power-on outcome, which is applied on the UI thread through
                // runOnUiThread.
                boolean flag = mAudioCtrl.preparePowerOn(new AudioController.PowerOnListener() {
                    @Override
                    public void onResult(final boolean flag) {
                        if (isPlugged) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flag) {
                                        mPreparedPowerOn = flag;
                                        mInsertByMeter = true;
                                        MeasureFragment frag = mActivity.getMeasureFrag();
                                        if (frag != null) {
                                            frag.getMeasureObj().init();
                                        }
                                    } else {
                                        // A failed power-on marks the jack as unplugged and leaves
                                        // mPreparedPowerOn unchanged.
                                        isPlugged = false;
                                    }
                                }
                            });
                        }
                    }
                });

                // When preparePowerOn returns false, a check runs 10 000 ms later. If no unplug
                // has disarmed it and power-on is still not prepared, it swaps the current dialog
                // for the status dialog. The Handler uses the calling thread's looper.
                if (!flag) {
                    mCanShowHwAlert = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCanShowHwAlert) {
                                mCanShowHwAlert = false;
                                if (!mPreparedPowerOn) {
                                    if (mAlertDlg != null) {
                                        mAlertDlg.dismiss();
                                        mAlertDlg = null;
                                    }

                                    mAlertDlg = showDebugMsg();
                                }
                            }
                        }
                    }, 10 * 1000);
                }
            }
        }

        @Override
        public void onUnPlugged() {
            // The last name and microphone values are cleared, so a later pressMeasure passes null
            // and 0.
            mName = null;
            mMic = 0;
            isPlugged = false;

            if (mAudioCtrl != null) {
                MeasureFragment homeFrag = mActivity.getMeasureFrag();
                // If a dialog was open, it is replaced by a hardware_not_found dialog whose button
                // closes it and opens the data tab; otherwise the code leaves the measure tab
                // directly.
                if (mAlertDlg != null) {
                    mAlertDlg.dismiss();
                    mAlertDlg = null;

                    mAlertDlg = GuiUtils.showConfirmDialog(mActivity, false, mActivity.getString(R.string.confirm), mActivity.getString(R.string.hardware_not_found), new CustomAlertOnClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            mAlertDlg = null;
                            mActivity.changeTab(MainActivity.TAB_DATA);
                        }
                    });
                } else {
                    if (mActivity.getCurrentTabTag().equals(MainActivity.TAB_MEASURE)) {
                        mActivity.changeTab(MainActivity.TAB_DATA);
                    }
                }

                // Disarms any pending hardware check and resets power-on before notifying the
                // measuring object.
                mCanShowHwAlert = false;
                mPreparedPowerOn = false;
                if (homeFrag != null && homeFrag.getMeasureObj() != null) {
                    homeFrag.getMeasureObj().onUnPlugged();
                }
            }
        }
    };

    private AudioConnection.ReadDataListener mReadDataListener = new AudioConnection.ReadDataListener() {
        @Override
        public void onReceive(short[] data, int len) {

        }

        @Override
        public void onReceiveCommand(List<Byte> list) {
        }
    };

    public AudioController getAudioCtrl() {
        return mAudioCtrl;
    }

    public boolean preparedPowerOn() {
        return mPreparedPowerOn;
    }

    /**
     * onPlugged runs synchronously, so the flag covers the identity reset only; the deferred
     * callbacks never read it.
     */
    public void pressMeasure() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mIsPressMeasure = true;

        mHeadsetListener.onPlugged(mName, mMic);

        mIsPressMeasure = false;
    }

    /**
     * Runs the same teardown as a real unplug.
     */
    public void uninit() {
        mHeadsetListener.onUnPlugged();
    }

    /**
     * After this call mAudioCtrl is null, so both listener paths skip all controller work.
     */
    public void destroy() {
        if (mAudioCtrl != null) {
            mAudioCtrl.destroy();
            mAudioCtrl = null;
        }
    }

    /**
     * Formats the four status entries in the order index 3, 1, 0, 2. For example, a status of [5,
     * 2, 30, 7] gives "volume=07, err=02, miss=05, noise=30". Any other size shows the
     * hardware_not_found text. The button dismisses the mAlertDlg field rather than its own dialog
     * argument, so the caller must store the returned dialog there.
     */
    public Dialog showDebugMsg() {
        List<Integer> status = mAudioCtrl.getAudioStatus();
        String tmpMsg = mActivity.getString(R.string.hardware_not_found);
        if (status.size() == 4) {
            tmpMsg = String.format("volume=%02d, err=%02d, miss=%02d, noise=%02d",
                    status.get(3), status.get(1), status.get(0), status.get(2));
        }

        return GuiUtils.showConfirmDialog(
                mActivity, false, mActivity.getString(R.string.hardware_not_found),
                tmpMsg, new CustomAlertOnClickListener() {
                    @Override
                    public void onClick(Dialog dialog, View view) {
                        mAlertDlg.dismiss();
                        mAlertDlg = null;

                        mActivity.changeTab(MainActivity.TAB_DATA);
                    }
                }
        );
    }

    public AudioObj(MainActivity activity) {
        mActivity = activity;
        // Both listeners are field initialisers, so they already exist when the controller is
        // built; the fourth argument is passed as null.
        mAudioCtrl = new AudioController(mActivity, mHeadsetListener, mReadDataListener, null);
    }
}
