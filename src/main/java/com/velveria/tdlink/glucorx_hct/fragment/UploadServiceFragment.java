/*
 * Shows the stored tele-health settings and writes every user change straight back to shared
 * preferences, so nothing is kept only in the views. onCreateView fills the views through
 * initValue and only then attaches the listeners. Picking a site in the wheel stores the site
 * name, the custom flag and a URL. The URL comes from the site list in the database or, for the
 * "other" entry, from the text field. The URL field is editable only for "other", and its watcher
 * saves only while it is editable.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.UploadActivity;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceKey;
import com.velveria.tdlink.glucorx_hct.model.TeleHealthSystemUrl;
import com.velveria.tdlink.glucorx_hct.service.SettingService;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.widget.actionsheet.TeleHealthWheelButton;

/**
 * The tele-health page of the settings: the site (or "other" with its own URL), automatic upload,
 * and an upload now. Each change is saved at once.
 */
public class UploadServiceFragment extends Fragment {

    public static final String TAG = "UploadServiceFragment";

    private Button mBack;
    private TeleHealthWheelButton mSite;
    private EditText mUrl;
    private CheckBox mAutoUpload;
    private Button mUploadNow;

    public static UploadServiceFragment newInstance() {
        return new UploadServiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_service, container, false);
        mBack = (Button) view.findViewById(R.id.btn_back);
        mSite = (TeleHealthWheelButton) view.findViewById(R.id.telehealth_site);
        mUrl = (EditText) view.findViewById(R.id.et_telehealth_url);
        mAutoUpload = (CheckBox) view.findViewById(R.id.cb_auto_upload);
        mUploadNow = (Button) view.findViewById(R.id.btn_upload_now);
        // Must run before the listeners below are attached; otherwise setChecked and setText would
        // fire them and write the loaded values back.
        initValue();
        mBack.setOnClickListener(mOnClickListener);
        mUploadNow.setOnClickListener(mOnClickListener);
        mSite.setOnResultListener(mSiteResultListener);
        mUrl.addTextChangedListener(mUrlWatcher);
        mAutoUpload.setOnCheckedChangeListener(mAutoUploadListener);
        return view;
    }

    private void initValue() {
        // Preferences come back as text via getValue, so the flag is parsed with Boolean.valueOf:
        // only "true", in any case, gives true.
        boolean custom = Boolean.valueOf(getValue(PreferenceKey.IS_CUSTOM_TELEHEALTH_URL, PreferenceDefaultValue.IS_CUSTOM_TELEHEALTH_URL));
        String site = custom ? getString(R.string.other) : getValue(PreferenceKey.TELEHEALTH_SITE_NAME, PreferenceDefaultValue.TELEHEALTH_SITE_NAME);
        mSite.setText(site);
        mSite.setValue(site);
        // The stored URL is shown even for a database site; the field is then only disabled.
        mUrl.setText(getValue(PreferenceKey.TELEHEALTH_URL, PreferenceDefaultValue.TELEHEALTH_URL));
        mUrl.setEnabled(custom);
        mAutoUpload.setChecked(Boolean.valueOf(getValue(PreferenceKey.AUTO_UPLOAD, PreferenceDefaultValue.AUTO_UPLOAD)));
    }

    private String getValue(String key, Object defaultValue) {
        return SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, defaultValue).toString();
    }

    private String findSiteUrl(String siteName) {
        boolean demo = Boolean.valueOf(getValue(PreferenceKey.DEMO_MODE, false));
        // A SettingService is built on each call, on the database from DbHelper and the demo-mode
        // flag, to get the site list.
        SettingService service = new SettingService(DbHelper.getDbHelper(getActivity()).openDb(), demo);
        for (TeleHealthSystemUrl site : service.findForaCareTeleHealthServiceList(getActivity())) {
            if (site.getSiteName().equals(siteName)) {
                return site.getUrl();
            }
        }
        // No site with exactly this name (the comparison is case-sensitive) gives an empty URL,
        // which onResult then saves.
        return "";
    }

    private TeleHealthWheelButton.ResultListener mSiteResultListener = new TeleHealthWheelButton.ResultListener() {
        @Override
        public void onUpdateCurrentValue(TeleHealthWheelButton b) {
            b.setValue(b.getText().toString());
        }

        @Override
        public void onResult(TeleHealthWheelButton b, String content) {
            // (null, null) is the cancel that also follows every pick.
            if (b == null) {
                return;
            }
            // The pick is compared with the localized "other" label, the same text initValue shows
            // for a custom URL.
            boolean custom = getString(R.string.other).equals(content);
            // For "other" the URL already typed in the field is kept; otherwise it is looked up by
            // site name.
            String url = custom ? mUrl.getText().toString() : findSiteUrl(content);
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.TELEHEALTH_SITE_NAME, content);
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.IS_CUSTOM_TELEHEALTH_URL, custom);
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.TELEHEALTH_URL, url);
            mSite.setText(content);
            // Enabled is set before the text. For a database site the disabled field makes the
            // watcher skip the setText below, and for "other" the watcher saves the same URL
            // again, trimmed.
            mUrl.setEnabled(custom);
            mUrl.setText(url);
        }
    };

    // Only a URL of one's own ("other") is typed; a site's URL comes from the database.
    private TextWatcher mUrlWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mUrl.isEnabled()) {
                // Only the saved copy is trimmed; the field keeps what was typed, spaces included.
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.TELEHEALTH_URL, s.toString().trim());
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mAutoUploadListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.AUTO_UPLOAD, isChecked);
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons; any id but the back button's is treated as upload
            // now.
            if (v.getId() == R.id.btn_back) {
                getFragmentManager().popBackStack();
            } else if (!UploadActivity.sStartUpload) {
                startActivity(new Intent(getActivity(), UploadActivity.class));
            }
        }
    };
}
