/*
 * Lets the user pick a paired Bluetooth meter and passes its address to the host activity, which
 * must implement OnManualImportClickListener. When Bluetooth is on, onCreate starts a background
 * thread that reads the paired devices and keeps those whose name passes the meter series check.
 * The thread posts its result to a handler on the main thread, which shows and closes a progress
 * dialog, stores the entries, and either fills the list or shows an alert through a child dialog
 * fragment. A click on a list entry sends the lower-cased address to the activity and closes the
 * dialog. When Bluetooth is off, onCreate only sets a flag on MainActivity.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.glucorx_hct.MainActivity;
import com.velveria.tdlink.glucorx_hct.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManualImportDialogFragment extends DialogFragment {

    public interface OnManualImportClickListener {
        void OnManualImportClicked(String address);//回傳選到的藍芽mac
    }

    private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";
    /**
     * Message codes for the handler: the thread posts PLEASE_WAIT first, then one of the others.
     */
    private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
    private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
    private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
    private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
    private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;

    private PairedMeterHandler mPairedMeterHandler;
    /**
     * After a successful search it holds "name/address" entries, and both the list adapter and the
     * click handler read it by position.
     */
    private List<String> mPairedMeters;                //配對裝置的資料
    private OnManualImportClickListener mCallBack;
    private ListView mPairedList;
    /**
     * Created by the handler on the first please-wait message and reused after that; it is
     * dismissed when a result arrives or in onDestroy.
     */
    public ProgressDialog mSearchProgressDialog;
    /**
     * True only after a non-empty meter list was stored; setMeterList does nothing while it is
     * false.
     */
    public boolean mGotPairedMeters;
    private SearchPairedMeterThread mSearchPairedMeterThread;

    public static ManualImportDialogFragment newInstance() {
        ManualImportDialogFragment f = new ManualImportDialogFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time, so a host without the interface is reported at once
            // rather than at the first click.
            mCallBack = (OnManualImportClickListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnManualImportClickListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPairedMeterHandler = new PairedMeterHandler(this);
        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
        // With no adapter nothing is searched and the list stays empty.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled() == false) {
                // Bluetooth is off: only the static flag in MainActivity is set, and no search
                // runs.
                MainActivity.sCallFromManualImportEnabledBtRequest = true;

            } else if (mGotPairedMeters == false) {
                mGotPairedMeters = false;
                searchPairedMeter();

            } else {
                mGotPairedMeters = false;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root is the ListView itself; setMeterList fills it later, once the search
        // result reaches the main thread.
        mPairedList = (ListView) getActivity().getLayoutInflater().inflate(R.layout.manual_import, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_meter);
        builder.setView(mPairedList);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The search's progress dialog is shown in the activity, so it closes with this dialog.
        if (mSearchProgressDialog != null) {
            mSearchProgressDialog.dismiss();
        }
    }

    /**
     * Runs off the main thread and reaches the UI only by posting messages to mPairedMeterHandler.
     */
    private class SearchPairedMeterThread extends Thread {
        @Override
        public void run() {
            try {
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);
                Bundle bundle = new Bundle();
                // 取得已配對的儀器裝置
                List<BluetoothDevice> pairedDevices = BluetoothUtil.getPairedDevices();

                // 將已配對儀器資料存入 list
                ArrayList<String> meters = new ArrayList<String>();
                Locale locale = getResources().getConfiguration().locale;
                for (BluetoothDevice dvc : pairedDevices) {
                    // The name is lower-cased only for the series check. The stored entry keeps
                    // the original name, as "name,address". A device with no name is no meter.
                    if (dvc.getName() != null && BluetoothUtil.checkMeterSeries(dvc.getName().toLowerCase(locale))) {
                        meters.add(new StringBuilder(dvc.getName()).append(",").append(dvc.getAddress()).toString());
                    }
                }

                // The test counts all paired devices, not meters: with three paired devices and
                // none passing the series check, SUCCESS is sent with an empty list, and the
                // handler then shows the pairing alert.
                if (pairedDevices.size() > 0) {
                    Message msg = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);

                    bundle.clear();
                    bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, meters);

                    msg.setData(bundle);
                    mPairedMeterHandler.sendMessage(msg);
                } else {
                    mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
                }
            } catch (NotSupportBluetoothException nsbe) {
                Log.e(ManualImportDialogFragment.class.getName(), "not support bluetooth", nsbe);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
            } catch (Exception e) {
                Log.e(ManualImportDialogFragment.class.getName(), "get paried meter error", e);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
            }
        }
    }

    /**
     * Static with a weak reference, so queued messages don't keep the fragment alive. Messages
     * that arrive after it is collected, or detached (closed, or its activity ended), are dropped.
     */
    private static class PairedMeterHandler extends Handler {

        private final WeakReference<ManualImportDialogFragment> mFragment;

        public PairedMeterHandler(ManualImportDialogFragment fragment) {
            mFragment = new WeakReference<ManualImportDialogFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ManualImportDialogFragment fragment = mFragment.get();

            if (fragment != null && fragment.isAdded()) {
                switch (msg.what) {
                    case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
                        List<String> meters = msg.getData().getStringArrayList(PAIRED_METER_BUNDLE_KEY);
                        // Each "name,address" entry becomes "name/address", so
                        // "abc,00:11:22:33:44:55" is shown as "abc/00:11:22:33:44:55".
                        if (meters.size() > 0) {
                            List<String> entryList = new ArrayList<>();
                            for (String s : meters) {
                                String[] meterInformation = s.split(",");
                                entryList.add(new StringBuilder(meterInformation[0]).append("/")
                                        .append(meterInformation[1]).toString());
                            }

                            if (entryList.size() > 0) {
                                // The stored list is replaced by the new entries; an empty result
                                // leaves any earlier list in place.
                                if (fragment.mPairedMeters == null) {
                                    fragment.mPairedMeters = new ArrayList<>();
                                } else {
                                    fragment.mPairedMeters.clear();
                                }
                                fragment.mPairedMeters = entryList;
                            }
                        }

                        closeProcessDialog(fragment);
                        stopSearchPairedMeterThread(fragment);
                        if (fragment.mPairedMeters != null && fragment.mPairedMeters.size() > 0) {
                            fragment.mGotPairedMeters = true;
                            fragment.setMeterList();
                        } else {
                            fragment.mGotPairedMeters = false;

                            showAlertDialog(fragment, fragment.getString(
                                    R.string.confirm_pairing_and_selected_list));

                        }

                        break;
                    case MESSAGE_STATE_GET_METER_LIST_FAIL:
                    case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                        fragment.mGotPairedMeters = false;
                        closeProcessDialog(fragment);
                        showAlertDialog(fragment, fragment.getString(R.string.android_device_not_support_bluetooth));
                        break;
                    case MESSAGE_STATE_PLEASE_WAIT:
                        showProcessDialog(fragment);
                        break;
                    case MESSAGE_STATE_NO_PAIRED_METER:
                        fragment.mGotPairedMeters = false;
                        closeProcessDialog(fragment);
                        showAlertDialog(fragment, fragment.getString(
                                R.string.confirm_pairing_and_selected_list));
                        stopSearchPairedMeterThread(fragment);
                        break;
                }
            }
        }

        private void closeProcessDialog(ManualImportDialogFragment fragment) {
            if (fragment.mSearchProgressDialog != null) {
                fragment.mSearchProgressDialog.dismiss();
            }
        }

        private void showAlertDialog(ManualImportDialogFragment fragment, String message) {
            DialogFragment dialogFragment = AlertDialogFragment.newInstance(message);
            // Shown through the child fragment manager, so the alert belongs to this dialog
            // fragment.
            FragmentManager fm = fragment.getChildFragmentManager();
            dialogFragment.show(fm, "FRAGMENT_ALERT_DIALOG");
        }

        private void showProcessDialog(ManualImportDialogFragment fragment) {
            if (fragment.mSearchProgressDialog == null) {
                fragment.mSearchProgressDialog = new ProgressDialog(fragment.getActivity());
            }
            fragment.mSearchProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            fragment.mSearchProgressDialog.setMessage(fragment.getString(R.string.search_meter_please_wait));
            // Not cancelable, so it stays until a result message or onDestroy dismisses it.
            fragment.mSearchProgressDialog.setCancelable(false);
            fragment.mSearchProgressDialog.show();
        }

        private void stopSearchPairedMeterThread(ManualImportDialogFragment fragment) {
            if (fragment.mSearchPairedMeterThread != null) {
                // Only drops the reference; the thread posts this message as its last step. A
                // Thread can be started only once, so a later searchPairedMeter builds a new one.
                fragment.mSearchPairedMeterThread = null;
            }
        }
    }

    private void searchPairedMeter() {
        // A thread is made only when none is held; starting one that has already run would throw
        // IllegalThreadStateException.
        if (mSearchPairedMeterThread == null) {
            mSearchPairedMeterThread = new SearchPairedMeterThread();
        }
        mSearchPairedMeterThread.start();
    }

    private void setMeterList() {
        if (mGotPairedMeters) {
            String[] meters = new String[mPairedMeters.size()];
            mPairedMeters.toArray(meters);
            mPairedList.setAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.meter_list_item, meters));

            mPairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // entries are "name/address"
                    String item = mPairedMeters.get(position);
                    String[] info = item.split("/");
                    // Index 1 is the address part, lower-cased with Locale.US so the result does
                    // not depend on the device language.
                    String uid = info[1].toLowerCase(Locale.US);
                    // An address that passes these checks goes to the activity before the dialog
                    // closes; otherwise the click is ignored and the dialog stays open.
                    if (!uid.equals("N/A") && !TextUtils.isEmpty(uid)) {
                        mCallBack.OnManualImportClicked(uid);
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Shows one message with an OK button that only closes it. It is public and static, as
     * fragments the system re-creates must be.
     */
    public static class AlertDialogFragment extends DialogFragment {

        private String mMessage;

        static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            // Stored as a Serializable but read back with getString in onCreate, which works
            // because the value is a String.
            args.putSerializable("MESSAGE", message);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mMessage = getArguments().getString("MESSAGE");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.import_title).setMessage(mMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });

            return builder.create();
        }
    }
}
