/*
 * Shows a full-screen, non-cancelable progress screen for a record upload that runs in
 * UploadRecordService, and reports start and finish to the host activity through OnUploadListener.
 * onStart registers a receiver for the service's broadcast actions. It then either binds the
 * service, whose connection callback starts the upload, or shows the last message in an alert if
 * the upload already finished. Each broadcast updates the description text and may open an alert;
 * its OK button reports the upload finished. State is shared with the service through its static
 * fields sLastState, sLastMessage and sBound.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.UploadActivity;
import com.velveria.tdlink.glucorx_hct.UploadRecordService;
import com.velveria.tdlink.glucorx_hct.interfaces.OnUploadListener;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.ServiceUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {

    /**
     * Broadcast actions the receiver listens for; each one is added to the filter in
     * registerUploadReceiver and mapped to text visibility and dialog display in UploadReceiver.
     */
    public static final String INTENT_UPLOADING = "com.velveria.tdlink.glucorx_hct.UPLOADING";
    public static final String INTENT_ONE_RECORD_UPLOAD_DONE = "com.velveria.tdlink.glucorx_hct.ONE_RECORD_UPLOAD_DONE";
    public static final String INTENT_UPLOAD_DONE = "com.velveria.tdlink.glucorx_hct.UPLOAD_DONE";
    public static final String INTENT_UPLOAD_FAIL = "com.velveria.tdlink.glucorx_hct.UPLOAD_FAIL";
    public static final String INTENT_NO_RECORD_TO_UPLOAD = "com.velveria.tdlink.glucorx_hct.NO_RECORD_TO_UPLOAD";
    public static final String INTENT_NO_INTERNET = "com.velveria.tdlink.glucorx_hct.NO_INTERNET";
    public static final String INTENT_UPLOAD_PARAMS_ERROR = "com.velveria.tdlink.glucorx_hct.UPLOAD_PARAMS_ERROR";
    public static final String INTENT_UPLOAD_EXCEPTION = "com.velveria.tdlink.glucorx_hct.UPLOAD_EXCEPTION";
    public static final String INTENT_KEEP_SCREEN_ON = "com.velveria.tdlink.glucorx_hct.KEEP_SCREEN_ON";
    public static final String INTENT_FINISH_UPLOAD = "com.velveria.tdlink.glucorx_hct.FINISH_UPLOAD";
    public static final String INTENT_CONNECT_FAIL = "com.velveria.tdlink.glucorx_hct.CONNECT_FAIL";
    private static final String TAG = "UploadFragment";

    private ImageView mImportCircle;
    private TextView mProcessDescription;
    private RelativeLayout mRootView;
    /**
     * Host activity, set in onAttach; it must implement OnUploadListener or attaching fails.
     */
    private OnUploadListener mCallBack;
    /**
     * Created in onStart and set back to null once unregistered, so a second unregister attempt is
     * skipped.
     */
    private BroadcastReceiver mUploadReceiver;
    /**
     * Set only in onServiceConnected; unbindService checks it, so nothing is unbound before a
     * connection has been made.
     */
    private UploadRecordService mUploadRecordService;

    public UploadFragment() {
    }

    public static UploadFragment newInstance() {
        UploadFragment f = new UploadFragment();

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity and the required interface, so a wrong
            // host fails at attach time rather than at the first callback.
            mCallBack = (OnUploadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnUploadListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot dismiss the screen while an upload is running.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.upload_record, container, false);
        // findViews must run first, because setViews and setListeners use the view fields it
        // fills.
        findViews(view);
        setViews();
        setListeners();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered before binding, so broadcasts the service sends as soon as startUpload runs
        // are not missed.
        registerUploadReceiver();

        // Only STATE_FINISHED or the success text counts as finished; in that case nothing is bound
        // and the last service message is shown in a dialog instead of the spinner.
        if (UploadRecordService.sLastState != UploadRecordService.STATE_FINISHED && !(getString(R.string.upload_message_upload_successful).equals(UploadRecordService.sLastMessage))) {
            bindService();
            mImportCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));
        } else {
            unbindService();
            showAlertDialog(UploadRecordService.sLastMessage);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the alert on stop; when the upload is finished, the next onStart shows it again
        // from sLastMessage.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        mImportCircle.clearAnimation();
        // Broadcasts sent while stopped are lost; onStart catches up from the service's static
        // state instead.
        unregisterUploadReceiver();
    }

    private void bindService() {
        // The static flag prevents a second bind while one binding exists. Binding goes through
        // the application context, and unbindService uses the same context to release it.
        if (!UploadRecordService.sBound) {
            Intent intent = new Intent(getActivity(), UploadRecordService.class);
            getActivity().getApplicationContext().bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void findViews(View view) {
        mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
        mImportCircle = (ImageView) view.findViewById(R.id.import_circle);
        mProcessDescription = (TextView) view.findViewById(R.id.process_description);
    }

    private void registerUploadReceiver() {
        mUploadReceiver = new UploadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_UPLOADING);
        filter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
        filter.addAction(INTENT_UPLOAD_DONE);
        filter.addAction(INTENT_UPLOAD_FAIL);
        filter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
        filter.addAction(INTENT_NO_INTERNET);
        filter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
        filter.addAction(INTENT_UPLOAD_EXCEPTION);
        filter.addAction(INTENT_KEEP_SCREEN_ON);
        filter.addAction(INTENT_FINISH_UPLOAD);
        filter.addAction(INTENT_CONNECT_FAIL);
        ServiceUtils.registerReceiver(getActivity(), mUploadReceiver, filter);

    }
    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }

    private void setViews() {
        // The root view needs focus to receive key events for mRootViewKeyResponseOnKeyListener.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mProcessDescription.setVisibility(View.VISIBLE);
        // Restores the last known progress text when the view is recreated.
        mProcessDescription.setText(UploadRecordService.sLastMessage);
    }

    private void showAlertDialog(String message) {
        // Notifies the host before the spinner stops and the text is hidden in favour of the
        // alert.
        mCallBack.onShowAlertDialog();
        mImportCircle.clearAnimation();
        mProcessDescription.setVisibility(View.INVISIBLE);
        DialogFragment alertDialogFragment = AlertDialogFragment
                .newInstance(message);
        alertDialogFragment.show(getChildFragmentManager(),
                "FRAGMENT_ALERT_DIALOG");
    }

    private void unbindService() {
        // Unbinds only when the flag is set and a service reference was obtained, then clears the
        // shared flag so a later bind is allowed.
        if (UploadRecordService.sBound) {
            if (mUploadRecordService != null) {
                getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);
                UploadRecordService.sBound = false;
            }
        }
    }

    private void unregisterUploadReceiver() {
        if (mUploadReceiver != null) {
            // Cleared so that a later call, for example onStop after onServiceDisconnected, does
            // not unregister twice; Android throws IllegalArgumentException for a receiver that is
            // not registered.
            getActivity().unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;
        }
    }

    public static class AlertDialogFragment extends DialogFragment {

        OnUploadListener mCallBack;
        private String mMessage;

        /**
         * The message is kept in the arguments Bundle, so it survives the fragment being
         * recreated.
         */
        static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment f = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("MESSAGE", message);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mCallBack = (OnUploadListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement " + OnUploadListener.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mMessage = getArguments().getString("MESSAGE");
            // The dialog cannot be cancelled, so the OK button is the only way out.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.data_upload)
                    .setMessage(mMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK hands control back to the host, which decides what happens after
                            // the upload.
                            mCallBack.onUploadFinished();
                        }
                    });

            return builder.create();
        }
    }

    public class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isShowProgressDescription;
            final boolean isShowDialog;
            // The message is read from the "UPLOAD_MESSAGE" extra and shown whatever the action
            // is.
            final String message = intent.getExtras().getString("UPLOAD_MESSAGE");

            // When the fragment is not visible, the broadcast is dropped entirely; the screen
            // resyncs from the service's static state in onStart.
            if (isVisible()) {
                // Progress actions keep the text visible and show no dialog. Done and fail keep
                // the text and show an alert. The other errors hide the text and show an alert.
                // Keep-screen-on and finish only hide the text, and finish also unbinds. Unknown
                // actions hide the text.
                if (action.equals(INTENT_UPLOADING)) {
                    isShowProgressDescription = true;
                    isShowDialog = false;
                } else if (action.equals(INTENT_ONE_RECORD_UPLOAD_DONE)) {
                    isShowProgressDescription = true;
                    isShowDialog = false;
                } else if (action.equals(INTENT_UPLOAD_DONE)) {
                    isShowProgressDescription = true;
                    isShowDialog = true;
                } else if (action.equals(INTENT_UPLOAD_FAIL)) {
                    isShowProgressDescription = true;
                    isShowDialog = true;
                } else if (action.equals(INTENT_NO_RECORD_TO_UPLOAD)) {
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_UPLOAD_PARAMS_ERROR)) {
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_UPLOAD_EXCEPTION)) {
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_NO_INTERNET)) {
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else if (action.equals(INTENT_KEEP_SCREEN_ON)) {
                    isShowProgressDescription = false;
                    isShowDialog = false;
                } else if (action.equals(INTENT_FINISH_UPLOAD)) {
                    isShowProgressDescription = false;
                    isShowDialog = false;
                    // Upload is over, so the binding is released here rather than waiting for
                    // onStop.
                    unbindService();
                } else if (action.equals(INTENT_CONNECT_FAIL)) {
                    isShowProgressDescription = false;
                    isShowDialog = true;
                } else {
                    isShowProgressDescription = false;
                    isShowDialog = false;
                }

                if (isShowProgressDescription) {
                    // Visibility is changed only when it differs from the wanted state.
                    if (mProcessDescription.getVisibility() != View.VISIBLE) {
                        mProcessDescription.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mProcessDescription.getVisibility() != View.INVISIBLE) {
                        mProcessDescription.setVisibility(View.INVISIBLE);
                    }
                }

                // The text is set even when hidden, so it is current if a later action makes it
                // visible.
                mProcessDescription.setText(message);

                if (isShowDialog) {
                    // showAlertDialog hides the description again. For example, INTENT_UPLOAD_DONE
                    // first makes the text visible, and then the alert leaves it invisible with
                    // only the message in the dialog.
                    showAlertDialog(message);
                }
            }
        }
    }

    // Consume every key except home and power while the upload runs
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = true;

            // Only home and power return false; back and every other key are consumed, so the user
            // cannot leave the screen with keys while uploading.
            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
                handled = false;
            }
            return handled;
        }
    };

    private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is assumed to be the service's UploadBinder; a different binder type
            // would throw ClassCastException here.
            UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
            mUploadRecordService = binder.getService();
            // The bound flag is recorded before the upload starts, so unbindService can release
            // the binding as soon as a finish broadcast arrives.
            UploadRecordService.sBound = true;

            if (UploadRecordService.sBound) {
                mUploadRecordService.setUploadRecordServiceConnection(this);
                mUploadRecordService.startUpload();
                // The host hears about the start only after startUpload has been called on the
                // service.
                mCallBack.onUploadStarted();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect, both shared flags are cleared and the receiver is
            // removed, so no further progress broadcasts update this screen.
            UploadRecordService.sBound = false;
            UploadActivity.sStartUpload = false;
            unregisterUploadReceiver();
        }
    };

}
