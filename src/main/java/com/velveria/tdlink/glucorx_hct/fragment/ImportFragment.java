/*
 * Shows a full-screen, non-cancellable progress screen for importing meter records through
 * ImportMeterRecordService. onStart reads the values newInstance stored in the arguments,
 * registers ImportReceiver and calls startImport, which binds the service. When the service
 * connects, onServiceConnected hands it the connection, address and modes and starts the import.
 * The service then reports progress as broadcasts, and each broadcast's IMPORT_MESSAGE extra
 * becomes either the status text or an alert. Bound state, last state and last message live in
 * static fields of the service, so they outlast any one fragment instance, and the host activity
 * is told through OnImportListener when the import starts, when an alert appears and when it
 * finishes.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.glucorx_hct.ImportActivity;
import com.velveria.tdlink.glucorx_hct.ImportMeterRecordService;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.interfaces.OnImportListener;
import com.velveria.tdlink.glucorx_hct.util.GuiUtils;
import com.velveria.tdlink.glucorx_hct.util.ServiceUtils;

public class ImportFragment extends FullScreenDialogFragmentBase {
	private static final String TAG= ImportFragment.class.getSimpleName();
	/**
	 * Broadcast actions sent to this screen; registerImportReceiver adds all seventeen to its
	 * filter, and ImportReceiver maps each one to a case.
	 */
	public static final String INTENT_READY_START_IMPORT = "com.velveria.tdlink.glucorx_hct.READY_START_IMPORT";
	public static final String INTENT_NEED_TO_PAIR_DEVICE="com.velveria.tdlink.glucorx_hct.NEED_TO_PAIR_DEVICE";
	public static final String INTENT_UNKNOWN_EXCEPTION="com.velveria.tdlink.glucorx_hct.UNKNOWN_EXCEPTION";
	public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT="com.velveria.tdlink.glucorx_hct.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
	public static final String INTENT_CONNECTED_METER_NOT_CORRECT="com.velveria.tdlink.glucorx_hct.CONNECTED_METER_NOT_CORRECT";
	public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE="com.velveria.tdlink.glucorx_hct.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
	public static final String INTENT_NOT_SUPPORT_METER="com.velveria.tdlink.glucorx_hct.NOT_SUPPORT_METER";
	public static final String INTENT_CONNECTING_METER="com.velveria.tdlink.glucorx_hct.CONNECTING_METER";
	public static final String INTENT_CONNECT_METER_SUCCESS="com.velveria.tdlink.glucorx_hct.CONNECT_METER_SUCCESS";
	public static final String INTENT_IMPORTING="com.velveria.tdlink.glucorx_hct.IMPORTING";
	public static final String INTENT_IMPORT_SUCCESSFUL="com.velveria.tdlink.glucorx_hct.IMPORT_SUCCESSFUL";
	public static final String INTENT_EXCEED_RETRY_TIMES="com.velveria.tdlink.glucorx_hct.EXCEED_RETRY_TIMES";
	public static final String INTENT_NO_RECORD_TO_IMPORT="com.velveria.tdlink.glucorx_hct.NO_RECORD_TO_IMPORT";
	public static final String INTENT_COMMUICATION_TIMEOUT="com.velveria.tdlink.glucorx_hct.COMMUICATION_TIMEOUT";
	public static final String INTENT_NOT_SUPPORT_BLUETOOTH="com.velveria.tdlink.glucorx_hct.NOT_SUPPORT_BLUETOOTH";
	public static final String INTENT_FINISH_IMPORT="com.velveria.tdlink.glucorx_hct.FINISH_IMPORT";
	public static final String INTENT_BT_NOT_ENABLED_EXCEPTION="com.velveria.tdlink.glucorx_hct.BT_NOT_ENABLED_EXCEPTION";
	
	/**
	 * Tag of the child alert dialog, used by showAlertDialog to show it and by onStop to dismiss
	 * it.
	 */
	private static final String FRAGMENT_ALERT_DIALOG="FRAGMENT_ALERT_DIALOG";
	
	/**
	 * Null whenever no receiver is registered. unregisterImportReceiver relies on this, so calling
	 * it from both onStop and onServiceDisconnected unregisters only once.
	 */
	private BroadcastReceiver mImportReceiver;
	private AndroidBluetoothConnection mMeterConnection;
	private ImportMeterRecordService mImportMeterRecordService;
	
	private String mMeterMACAddress;
	private boolean mStartByListenMode;
	private boolean mBLEMode;
	private RelativeLayout mRootView;
	private ImageView mImportCircle;
	private TextView mProcessDescription;
	private OnImportListener mCallBack;
	/**
	 * Returns true for every key except HOME and POWER, so keys such as back are swallowed while
	 * the root view holds focus.
	 */
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener= new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled=true;
			switch(keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_POWER:
				handled=false;
				break;
			}
			return handled;
		}
	};
	
	/**
	 * Once bound, the service is given the connection, MAC address, listen mode and BLE mode
	 * before startImport is called on it. After that the host is told the import has started.
	 */
	private ServiceConnection mImportMeterRecordServiceConnection= new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ImportMeterRecordService.ImportBinder binder= (ImportMeterRecordService.ImportBinder)service;
			mImportMeterRecordService=binder.getService();
			ImportMeterRecordService.sBound=true;
			if(ImportMeterRecordService.sBound) {
				mImportMeterRecordService.setImportMeterRecordServiceConnection(this);
				mImportMeterRecordService.setMeterConnection(mMeterConnection);
				mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
				mImportMeterRecordService.setStartByListenMode(mStartByListenMode);
				mImportMeterRecordService.setBLEMode(mBLEMode);
				mImportMeterRecordService.startImport();
				
				mCallBack.onImportStarted();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			ImportMeterRecordService.sBound=false;
			ImportActivity.sStartImport=false;
			unregisterImportReceiver();
		}
	};
	
	/**
	 * The framework re-creates the fragment through this constructor, so all state must come from
	 * the arguments set by newInstance.
	 */
	public ImportFragment() {
		// Needed when rotate screen
	}
	
	/**
	 * The keys used here must match the ones onStart reads back. If bluetoothStackFail is true,
	 * onStart shows an alert instead of starting the import.
	 */
	public static ImportFragment newInstance(String macAddress, boolean startByListenMode, boolean BLEMode, boolean bluetoothStackFail) {
		ImportFragment importFragment = new ImportFragment();
        Bundle args = new Bundle();
        args.putString("METER_MAC_ADDRESS", macAddress);
        args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
        args.putBoolean("BLE_MODE", BLEMode);
        args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
        importFragment.setArguments(args);
        return importFragment;
    }
	
	/**
	 * The host activity must implement OnImportListener; any other host fails at attach time with
	 * a ClassCastException naming the interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (OnImportListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + OnImportListener.class.getName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With cancelling off, back or an outside touch cannot dismiss the screen; it closes only
		// through the host.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.import_record, container, false);
		findViews(rootView);
		setViews();
		setListeners();
		return rootView;
	}

	/**
	 * Runs on every start, so returning from onStop registers the receiver and calls startImport
	 * again. For example, with BLUETOOTH_STACK_FAIL true, nothing is registered or bound and only
	 * the Bluetooth alert appears.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mMeterMACAddress=getArguments().getString("METER_MAC_ADDRESS");
		mStartByListenMode=getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
		mBLEMode=getArguments().getBoolean("BLE_MODE");
		boolean bluetoothStackFail=getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
		if(!bluetoothStackFail) {
			registerImportReceiver();
			startImport(mMeterMACAddress, mStartByListenMode, mBLEMode);
		}
		else {
			showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
		}
	}
	
	/**
	 * Dismisses the alert, stops the spinner and stops listening, but leaves the service bound.
	 * The binding was made on the application context, so the import can keep running while the
	 * screen is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), FRAGMENT_ALERT_DIALOG);
		mImportCircle.clearAnimation();
		unregisterImportReceiver();
	}
	
	/**
	 * Takes the connection from the host on each call. While the service's last state is anything
	 * but STATE_ENDED, the spinner runs, and the service is bound only if the connection is
	 * non-null and the address is non-empty; with an empty address the spinner turns but nothing
	 * binds. Once the state is STATE_ENDED, the service is unbound and its last message is shown
	 * as an alert.
	 */
	public void startImport(String meterMACAddress, boolean startByListenMode, boolean BLEMode) {
		mMeterConnection=mCallBack.getMeterConnection();
		mMeterMACAddress=meterMACAddress;
		mStartByListenMode=startByListenMode;
		mBLEMode=BLEMode;
		
		if(ImportMeterRecordService.sLastState!=ImportMeterRecordService.STATE_ENDED) {
			mImportCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));
			if(mMeterConnection!=null && !TextUtils.isEmpty(mMeterMACAddress)) {
				bindService(); //onServiceConnected will be called if bind successful
			}
		}
		else {
			unbindService();
			showAlertDialog(ImportMeterRecordService.sLastMessage);
		}
	}
	
	/**
	 * The static sBound flag prevents a second bind. BIND_AUTO_CREATE creates the service if
	 * needed, and onServiceConnected arrives asynchronously.
	 */
	private void bindService() {
		if(!ImportMeterRecordService.sBound) {
			Intent intent= new Intent(getActivity(), ImportMeterRecordService.class);
			getActivity().getApplicationContext().bindService(intent, mImportMeterRecordServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void findViews(View rootView) {
		mRootView=(RelativeLayout) rootView.findViewById(R.id.root_layout);
		mImportCircle=(ImageView) rootView.findViewById(R.id.import_circle);
		mProcessDescription=(TextView) rootView.findViewById(R.id.process_description);
	}
	
	private void registerImportReceiver() {
		mImportReceiver = new ImportReceiver();
		IntentFilter intentFilter= new IntentFilter();
		intentFilter.addAction(INTENT_READY_START_IMPORT);
		intentFilter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
		intentFilter.addAction(INTENT_UNKNOWN_EXCEPTION);
		intentFilter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
		intentFilter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
		intentFilter.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
		intentFilter.addAction(INTENT_EXCEED_RETRY_TIMES);
		intentFilter.addAction(INTENT_NOT_SUPPORT_METER);
		intentFilter.addAction(INTENT_CONNECTING_METER);
		intentFilter.addAction(INTENT_CONNECT_METER_SUCCESS);
		intentFilter.addAction(INTENT_IMPORTING);
		intentFilter.addAction(INTENT_IMPORT_SUCCESSFUL);
		intentFilter.addAction(INTENT_NO_RECORD_TO_IMPORT);
		intentFilter.addAction(INTENT_COMMUICATION_TIMEOUT);
		intentFilter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
		intentFilter.addAction(INTENT_FINISH_IMPORT);
		intentFilter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);
		ServiceUtils.registerReceiver(getActivity(), mImportReceiver, intentFilter);
	}
	
	private void setListeners() {
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}
	
	/**
	 * The root view must take focus for the key listener to receive keys. The status text starts
	 * from the service's last message, so a re-created screen shows the latest progress.
	 */
	private void setViews() {
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		
		mProcessDescription.setVisibility(View.VISIBLE);
		mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
	}
	
	/**
	 * Notifies the host first, then replaces the spinner and status text with an alert. The alert
	 * is added as a child fragment under the tag so that onStop can remove it.
	 */
	private void showAlertDialog(String message) {
		mCallBack.onShowAlertDialog();
		mImportCircle.clearAnimation();
		mProcessDescription.setVisibility(View.INVISIBLE);
		DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(), FRAGMENT_ALERT_DIALOG);
	}
	
	/**
	 * Unbinds only if this instance received the service in onServiceConnected. sBound is cleared
	 * here because an explicit unbind does not trigger onServiceDisconnected.
	 */
	private void unbindService() {
		if(ImportMeterRecordService.sBound && mImportMeterRecordService!=null) {
			getActivity().getApplicationContext().unbindService(mImportMeterRecordServiceConnection);
			ImportMeterRecordService.sBound=false;
		}
	}
	
	private void unregisterImportReceiver() {
		if(mImportReceiver!=null) {
			getActivity().unregisterReceiver(mImportReceiver);
			mImportReceiver=null;
		}
	}
	
	/**
	 * Turns each broadcast into three decisions: whether the status text stays visible, whether an
	 * alert is shown, and whether the host is told the import is finished.
	 */
	public class ImportReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction=intent.getAction();
			boolean showMessage=false;
			boolean showAlertDialog= false;
			boolean callFinish=false;
			// The same extra serves as both the status text and the alert message.
			String message=intent.getExtras().getString("IMPORT_MESSAGE");
			
			// Broadcasts that arrive while the screen is hidden are dropped entirely, including
			// unbind requests.
			if(isVisible()) { //make sure the fragment is not invoked when hidden
				// Retry limit, timeout, unknown error and Bluetooth disabled end the session: an
				// alert is shown and the service is unbound.
				if(intentAction.equals(INTENT_EXCEED_RETRY_TIMES) || intentAction.equals(INTENT_COMMUICATION_TIMEOUT) || intentAction.equals(INTENT_UNKNOWN_EXCEPTION) || intentAction.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)) {
					showMessage=true;
					showAlertDialog=true;
					unbindService();
				}
				else if (intentAction.equals(INTENT_NEED_TO_PAIR_DEVICE) || intentAction.equals(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT) || intentAction.equals(INTENT_CONNECTED_METER_NOT_CORRECT) || intentAction.equals(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) {
					showMessage=true;
					showAlertDialog=true;
				}
				else if(intentAction.equals(INTENT_NOT_SUPPORT_METER)) {
					showMessage=true;
					showAlertDialog=true;
				}
				else if(intentAction.equals(INTENT_NO_RECORD_TO_IMPORT)) {
					showMessage=true;
					showAlertDialog=false;
				}
				else if(intentAction.equals(INTENT_IMPORT_SUCCESSFUL)) {
					showMessage=true;
					showAlertDialog=false;
					unbindService();
				}
				else if(intentAction.equals(INTENT_NOT_SUPPORT_BLUETOOTH)) {
					showMessage=true;
					showAlertDialog=true;
				}
				else if(intentAction.equals(INTENT_READY_START_IMPORT)) {
					showMessage=true;
					showAlertDialog=false;
				}
				else if(intentAction.equals(INTENT_CONNECTING_METER)) {
					showMessage=true;
					showAlertDialog=false;
				}
				else if(intentAction.equals(INTENT_CONNECT_METER_SUCCESS)) {
					showMessage=true;
					showAlertDialog=false;
				}
				else if(intentAction.equals(INTENT_IMPORTING)) {
					showMessage=true;
					showAlertDialog=false;
				} 
				else if(intentAction.equals(INTENT_FINISH_IMPORT)) {
					showMessage=false;
					showAlertDialog=false;
					unbindService();
					callFinish=true;
				}
				
				// The text is set before visibility is decided. For example, INTENT_IMPORTING with
				// a message makes the text visible and shows no alert.
				mProcessDescription.setText(message);
				if(showMessage) {
					if(mProcessDescription.getVisibility()!=View.VISIBLE) {
						mProcessDescription.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(mProcessDescription.getVisibility()!=View.INVISIBLE) {
						mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}
				
				if(callFinish) {
					mCallBack.onImportFinished();
				}
				else if(showAlertDialog) {
					showAlertDialog(message);
				}
			}
		}
	}
	
	/**
	 * Non-cancellable alert whose OK button is the only way out: it tells the host the import is
	 * finished.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		OnImportListener mCallBack;
		private String mMessage;
		
		/**
		 * The message is kept in the arguments, so a re-created dialog still has it when onCreate
		 * reads it.
		 */
		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("MESSAGE", message);
            fragment.setArguments(args);
            return fragment;
        }
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				mCallBack = (OnImportListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + OnImportListener.class.getName());
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mMessage=getArguments().getString("MESSAGE");
			setCancelable(false);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialog= new AlertDialog.Builder(getActivity());
			dialog.setTitle(R.string.import_title)
				.setMessage(mMessage)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCallBack.onImportFinished();
					}
				});
			return dialog.create();
		}
	}
}
