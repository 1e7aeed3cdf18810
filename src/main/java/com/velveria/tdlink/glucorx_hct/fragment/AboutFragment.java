package com.velveria.tdlink.glucorx_hct.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.glucorx_hct.ImportActivity;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.ProcessDemo;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.service.Hba1cService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.widget.Switch;

import java.util.Calendar;

public class AboutFragment extends Fragment {

	public static final String TAG = "AboutFragment";

	/**
	 * Last dialog built by showAlertDialog, kept so closeAlertDialog can dismiss it later.
	 */
	private AlertDialog alertDialog;

	private ImageButton mBack;

	private Switch mSwitch;
	private TextView mAbout;
	private TextView mSerialNo;
	private Button mReset;
	private Button mDemo;
	private LinearLayout mLayout;

	/**
	 * Demo-mode value as last loaded or saved; it is the baseline for isModify and is put back on
	 * the switch when "No" is chosen.
	 */
	private boolean mOldIsChecked;

	//showAlertDialog flag ,when startImport, close alertDialog
	public boolean mAfterShowAlertDialogFlag;

	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();

		return fragment;
	}

	/**
	 * Reads this app's own package info; the result stays -1 if the lookup throws
	 * NameNotFoundException.
	 */
	public int getCurrentVersionCode() {

		PackageManager manager = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		int versioncode = -1;
		try {
			PackageInfo info = manager.getPackageInfo(packageName,
					0);
			versioncode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versioncode;
	}

	/**
	 * Same lookup as getCurrentVersionCode, returning an empty string when the package is not
	 * found.
	 */
	public String getCurrentVersionName() {
		PackageManager manager = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		String versionName = "";
		try {
			PackageInfo info = manager.getPackageInfo(packageName,
					0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.about, container, false);

		// findViews must run first, because setListeners and initValue dereference the view fields
		// it assigns.
		findViews(view);
		setListeners();
		initValue();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();

		// ImportActivity.sStartImport is a static flag; when it is set as this page stops, any
		// pending leave dialog is dismissed.
		if (ImportActivity.sStartImport) {

			closeAlertDialog();
		}

	}

	public void closeAlertDialog() {
		
		// Dismisses only while the flag marks the dialog as shown and not yet answered; each
		// button handler clears the flag.
		if (alertDialog != null && mAfterShowAlertDialogFlag) {
			alertDialog.dismiss();
			mAfterShowAlertDialogFlag = false;
		}

	}

	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mSwitch = (Switch) view.findViewById(R.id.sw_demo);
		mAbout = (TextView) view.findViewById(R.id.about);
		mSerialNo = (TextView) view.findViewById(R.id.tv_serial_no);
		mReset = (Button) view.findViewById(R.id.reset);
		mDemo = (Button) view.findViewById(R.id.demo);
		mLayout = (LinearLayout) view.findViewById(R.id.button_layout);
	}

	@SuppressLint("StringFormatMatches")
	@SuppressWarnings("deprecation")
	private String getCopyRightInformation() {
		Calendar calendar = Calendar.getInstance();
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String text = String.format(getActivity().getString(R.string.copyright),
				year,
				getCurrentVersionName(),
				getCurrentVersionCode());

		// Parses the formatted text as HTML, and toString keeps only the plain text with markup
		// dropped and entities decoded.
		CharSequence styledText = Html.fromHtml(text);

		return styledText.toString();
	}

	private void setListeners() {
		mBack.setOnClickListener(mBackOnClickListener);
		mReset.setOnClickListener(mResetOnClickListener);
		mDemo.setOnClickListener(mDemoOnClickListener);
		mAbout.setOnClickListener(mViewOnClickListener);
	}

	private void initValue() {
		// The stored value is turned into a string and parsed, so anything other than "true"
		// (ignoring case) reads as false.
		mOldIsChecked = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		mSwitch.setChecked(mOldIsChecked);
		mAbout.setText(getCopyRightInformation());
		String serialNo = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "SERIAL_NO", "").toString();
		// An empty stored serial leaves the text view with its layout default.
		if (!TextUtils.isEmpty(serialNo)) {
			mSerialNo.setText(serialNo);
		}
	}

	public boolean isModify() {
		// XOR is true only when the switch differs from the baseline: baseline false with switch
		// on gives true, and both on gives false.
		return mOldIsChecked ^ mSwitch.isChecked();
	}

	public void onBackPressed(final TDLinkEnum.LeavePageState state, final Object param) {
		// With nothing changed, the page is left at once, exactly as if "No" had been chosen.
		if (isModify()) {
			showAlertDialog(state, getString(R.string.saveandleave), param);
		} else {
			afterShowAlertDialog(state, R.string.no, param);
		}

	}

	private void showAlertDialog(final TDLinkEnum.LeavePageState state,
			String message,
			final Object param
			) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(state == TDLinkEnum.LeavePageState.Back ? R.string.about : R.string.tab_setting)
				.setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Yes: persists the switch and updates the baseline, so isModify is false
						// afterwards, before navigating away.
						SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
								"DEMO_MODE",
								mSwitch.isChecked());
						mOldIsChecked = mSwitch.isChecked();
						afterShowAlertDialog(state,
								R.string.yes,
								param);
						mAfterShowAlertDialogFlag = false;
					}
				});
		// Cancel only clears the flag and leaves the page and switch as they are.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				mAfterShowAlertDialogFlag = false;
			}
		});
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No: reverts the switch to the baseline and leaves without saving.
				mSwitch.setChecked(mOldIsChecked);
				afterShowAlertDialog(state,
						R.string.no,
						param);

				mAfterShowAlertDialogFlag = false;

			}
		});

		// Set before showing so closeAlertDialog can dismiss this dialog.
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	private void afterShowAlertDialog(final TDLinkEnum.LeavePageState state, final int clickedId,
			final Object param) {
		switch (state) {
		case Back:
			// Back returns to the previous screen by popping the parent fragment's child back
			// stack.
			getParentFragment().getChildFragmentManager().popBackStack();
			break;
		case Tab: {
			MainActivity activity = (MainActivity) getActivity();

			// With no tab bar, a Tab leave does nothing.
			TabHost tabHost = activity.getTabBar();
			if (tabHost != null) {
				if (clickedId == R.string.cancel) {
					tabHost.setCurrentTabByTag("TAB_SETTING");
				} else {
					// The flag stays true across the pop and tab switch, so a closeAlertDialog
					// call in between would still dismiss alertDialog; param must be non-null
					// here, since its string is the target tab tag.
					mAfterShowAlertDialogFlag = true;
					getParentFragment().getChildFragmentManager().popBackStack();
					tabHost.setCurrentTabByTag(param.toString());
					mAfterShowAlertDialogFlag = false;
				}
			}
			break;
		}
		default:

			break;
		}
	}

	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed(TDLinkEnum.LeavePageState.Back, null);
		}
	};

	private View.OnClickListener mResetOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reset clears the account fields, deletes all HbA1c records, clears device settings,
			// blanks the serial display and clears demo data.
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GROUP_ID", "");
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PATIENT_ID", "");

			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "USERNAME", "");
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PASSWORD", "");
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "METER", "");

			boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false)
					.toString());
			DbHelper myDbHelper = DbHelper.getDbHelper(getActivity());
			SQLiteDatabase db = myDbHelper.openDb();

			// The service is built for the stored demo mode, so the set of records deleteAll
			// removes follows that flag.
			Hba1cService hService = Hba1cService.newInstance(db, isDemo);
			hService.deleteAll();

			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "SERIAL_NO", "");	
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PROJ_CODE", "");
			// The offset is stored as a float zero.
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HBA1C_OFFSET", (float) 0.0);
			mSerialNo.setText("");

			MainActivity activity = (MainActivity) getActivity();
			ProcessDemo processDemo = activity.getProcessDemo();
			processDemo.clearDemoData(getActivity());
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEMO_UPDATED_DATE", -1L);
			}
	};

	private View.OnClickListener mDemoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Clears demo data and stores -1 as the demo update date, the same steps that end the
			// reset, without touching other settings.
			MainActivity activity = (MainActivity) getActivity();

			ProcessDemo processDemo = activity.getProcessDemo();
			processDemo.clearDemoData(getActivity());
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEMO_UPDATED_DATE", -1L);
		}
	};

	private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tapping the about text toggles the button row between visible and invisible;
			// invisible keeps its space in the layout.
			mLayout.setVisibility(mLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE
					: View.VISIBLE);
		}
	};
}
