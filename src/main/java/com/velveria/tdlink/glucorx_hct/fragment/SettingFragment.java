/*
 * Builds the settings screen, where seven buttons share one click listener. Some buttons open a
 * dialog (meter pairing, manual import, CSV export); the others replace the parent's stack
 * container with a child screen and add it to the back stack. The isAlive flag is set in onStart
 * and cleared after a push. A separate help flow, callable from the activity, uses paired and V3
 * device counts to decide whether to show a help dialog, which then calls afterOnStart on the
 * dialog held in meterDialog.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.util.ShareUtils;
import com.velveria.tdlink.glucorx_hct.view.ListViewDialog;

public class SettingFragment extends Fragment {

	private Button mBtnBle;
	private Button mBtnImport;
	private Button mBtnExport;
	private Button mBtnUpload;
	private Button mBtnProfile;
	private Button mBtnTarget;
	private Button mBtnAbout;

	private boolean isAlive;

    ListViewDialog listviewDialog;
    private DialogFragment helpDialog;
	public MeterPreferenceDialog meterDialog;
	public static int needShowHelp = 0;

	public static final String TAG = "SettingFragment";

	/**
	 * Makes a new import dialog on each call and keeps it in listviewDialog so onStop can dismiss
	 * it.
	 */
	private void ShowManualImportDialog() {
		listviewDialog = new ListViewDialog(getActivity());
        listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		listviewDialog.show();
	}

	/**
	 * Shown through the child fragment manager; the BLE button passes an empty barcode, and the
	 * stored reference lets requestedPermission reach the dialog.
	 */
	public void ShowMeterDialog(String barcodeData)
	{
		meterDialog = MeterPreferenceDialog.newInstance(SettingFragment.this, true, barcodeData);
		meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
	}

	/**
	 * Does nothing if no meter dialog has been made yet.
	 */
	public void requestedPermission() {
		if(meterDialog != null)
			meterDialog.requestedPermission();
	}

	/**
	 * Returns true when force_open is set, or when neither getPairedDeviceCount nor
	 * getV3DeviceCount is above zero; one paired device gives false, and the V3 count is only
	 * checked when no paired device is found.
	 */
	public static boolean needShowHelpDialog(MainActivity activity, boolean force_open) {
		boolean result = false;
		boolean confirmed;
		if (!force_open) {
			confirmed = MeterPreferenceDialog.getPairedDeviceCount(activity) > 0;
			if(!confirmed) {
				confirmed = MeterPreferenceDialog.getV3DeviceCount() > 0;
			}
		} else {
			confirmed = false;
		}
		if (!confirmed) {
			result = true;
		}
		return result;
	}
	/**
	 * Stores HELP_DIALOG_CONFIRMED before showing anything. Without force_open it first shows a
	 * fresh meter dialog; with force_open none is made here, so onFinished uses whatever
	 * meterDialog this fragment already holds.
	 */
	public void showHelpDialog(MainActivity activity, boolean force_open) {
		if (!needShowHelpDialog(activity, force_open)) {
			return;
		}

		SharePreferencesUtils.setValueToSharedPreferences(activity, "HELP_DIALOG_CONFIRMED", true);
		if (!force_open) {
			meterDialog = MeterPreferenceDialog.newInstance(SettingFragment.this, false, "");
			meterDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
		}

		helpDialog = HelpMeterFragment.newInstance(new HelpMeterFragment.onFinishListener() {
			@Override
			public void onFinished() {
				meterDialog.afterOnStart();
			}
		}, R.layout.help_meter);
		helpDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
	}

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	public SettingFragment(){

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting, container, false);

		findViews(view);
		setListeners();
		return view;
    }

	/**
	 * Clicks are allowed again each time the screen starts, including on return from a pushed
	 * child screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		isAlive = true;
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mBtnBle.setEnabled(false);
			
		} 
	}
	
	/**
	 * Closes a still-open import dialog when the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (listviewDialog != null) {
			listviewDialog.dismiss();
		}
	}

	private void findViews(View view) {
		mBtnBle      = (Button) view.findViewById(R.id.btn_ble);
		mBtnImport   = (Button) view.findViewById(R.id.btn_import);
		mBtnExport   = (Button) view.findViewById(R.id.btn_export);
		mBtnUpload   = (Button) view.findViewById(R.id.btn_upload);
		mBtnProfile  = (Button) view.findViewById(R.id.btn_profile);
		mBtnTarget   = (Button) view.findViewById(R.id.btn_target);
		mBtnAbout    = (Button) view.findViewById(R.id.btn_about);
	}
	
	private void setListeners() {
		mBtnBle.setOnClickListener(mOnClickListener);
		mBtnImport.setOnClickListener(mOnClickListener);
		mBtnExport.setOnClickListener(mOnClickListener);
		mBtnUpload.setOnClickListener(mOnClickListener);
		mBtnProfile.setOnClickListener(mOnClickListener);
		mBtnTarget.setOnClickListener(mOnClickListener);
		mBtnAbout.setOnClickListener(mOnClickListener);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignore clicks after a child fragment was pushed until onStart runs again
			if(!isAlive)
				return;
			Fragment fragment = null;
            String tag = "";
			int categoryId = v.getId();
			switch (categoryId) {
			case R.id.btn_ble:
				ShowMeterDialog("");
				break;
			case R.id.btn_import:
				ShowManualImportDialog();
				break;
			case R.id.btn_export:
				ShareUtils.ExportToCSV(getActivity(), getFragmentManager());
				break;
			case R.id.btn_upload:
				fragment = UploadServiceFragment.newInstance();
                tag = "UploadServiceFragment";
				break;
			case R.id.btn_profile:
				fragment = ProfileFragment.newInstance();
                tag = "ProfileFragment";
				break;
			case R.id.btn_target:
				fragment = HealthTargetFragment.newInstance();
                tag = "HealthTargetFragment";
				break;
			case R.id.btn_about:
				fragment = AboutFragment.newInstance();
                tag = "AboutFragment";
				break;
			default:
				break;
			}
			// Only the four navigation buttons set both fragment and tag; dialog buttons leave
			// fragment null, so no transaction runs and isAlive stays true.
			if(fragment != null && tag.length() > 0){
				// Goes through the parent's child fragment manager into R.id.fragment_stack, so
				// this fragment must sit as a child of a parent holding that container, as in
				// SettingStackFragment; addToBackStack lets Back restore this screen.
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_stack, fragment, tag);
			 	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			 	ft.addToBackStack(null);
			 	ft.commit();
				isAlive = false;
			}
		}
	};
}
