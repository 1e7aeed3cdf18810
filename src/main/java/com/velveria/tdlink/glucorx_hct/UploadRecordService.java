/*
 * Uploads, on a worker thread, each record that MedicalRecordDao reports as not yet uploaded. It
 * first checks the URL, connectivity and that there are records, then posts one form per record
 * and parses a form-encoded answer. Records the site accepts are marked in the database with the
 * ids it returns. Progress and the final result go out as broadcasts posted to the main thread,
 * and the result is also kept in the static sLastState and sLastMessage. A bound client gets this
 * instance through UploadBinder and calls startUpload, which returns at once.
 */
package com.velveria.tdlink.glucorx_hct;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceKey;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.fragment.UploadFragment;
import com.velveria.tdlink.glucorx_hct.obj.UploadRecordObj;
import com.velveria.tdlink.glucorx_hct.util.DbHelper;
import com.velveria.tdlink.glucorx_hct.util.InternetUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bound by UploadFragment. Sends the records not yet uploaded to the tele-health URL in the
 * preferences, one form-encoded POST each, marks each record the site accepts with the ids it
 * answers, and reports through UploadFragment's broadcasts.
 */
public class UploadRecordService extends Service {
    /**
     * sLastState goes from 0, set by UploadActivity, to STATE_UPLOADING in startUpload and to
     * STATE_FINISHED in finish.
     */
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_FINISHED = 10;

    public static boolean sBound;
    public static int sLastState;
    public static String sLastMessage;

    /**
     * onBind returns this same binder to every client, and getService hands back this instance so
     * the client can call startUpload directly.
     */
    private final IBinder mBinder = new UploadBinder();
    /**
     * report and finish post their work here, so the static fields and broadcasts are updated on
     * the main thread, in the order the upload thread posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public class UploadBinder extends Binder {
        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** UploadFragment unbinds itself when the upload ends, so the service keeps no hold on it. */
    public void setUploadRecordServiceConnection(ServiceConnection connection) {
    }

    public void startUpload() {
        // The state is set before the thread starts, so anything reading sLastState right after
        // this call already sees uploading.
        sLastState = STATE_UPLOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }).start();
    }

    private void upload() {
        // The demo flag decides which records the DAO returns. The stored preference is parsed
        // through its string form.
        boolean demo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.DEMO_MODE, false).toString());
        // Trimmed, so a URL of only spaces counts as empty in checkUploadParams.
        String url = SharePreferencesUtils.getValueFromSharedPreferences(this, PreferenceKey.TELEHEALTH_URL, PreferenceDefaultValue.TELEHEALTH_URL).toString().trim();
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(this).openDb());
        List<Object[]> records = dao.findNotUploadedMedicalRecord(demo);
        // The first check that fails ends the upload with its own action and message, and no
        // request is sent.
        switch (checkUploadParams(url, records)) {
            case UnknownURL:
                finish(UploadFragment.INTENT_UPLOAD_PARAMS_ERROR, getString(R.string.upload_message_unknown_url));
                return;
            case InvalidURL:
                finish(UploadFragment.INTENT_UPLOAD_PARAMS_ERROR, getString(R.string.upload_message_invalid_url, url));
                return;
            case NoInternet:
                finish(UploadFragment.INTENT_NO_INTERNET, getString(R.string.upload_message_no_internet));
                return;
            case NoUploadRecord:
                finish(UploadFragment.INTENT_NO_RECORD_TO_UPLOAD, getString(R.string.upload_message_no_record));
                return;
            default:
                break;
        }
        int count = records.size();
        int done = 0;
        String failure = null;
        // A record the site rejects does not stop the loop. A connection or I/O failure does stop
        // it, and records already accepted stay marked as uploaded.
        for (int i = 0; i < count; i++) {
            Object[] record = records.get(i);
            // Progress is 1-based and is sent before each post: the third of five records reports
            // 3 of 5.
            report(UploadFragment.INTENT_UPLOADING, getString(R.string.upload_message_uploading, i + 1, count));
            Map<String, String> answer;
            try {
                answer = post(url, toForm(toUploadRecord(record), record));
            } catch (ConnectException e) {
                finish(UploadFragment.INTENT_CONNECT_FAIL, getString(R.string.upload_message_connect_fail, url));
                return;
            } catch (IOException e) {
                finish(UploadFragment.INTENT_UPLOAD_EXCEPTION, getString(R.string.upload_message_exception, String.valueOf(e.getMessage())));
                return;
            }
            // code is null when the answer had no code field. null equals neither success value,
            // so it counts as a failure and statusMessage shows it as unknown.
            String code = answer.get("code");
            if (TDLinkEnum.UploadStatusEnum.Successful.getValue().equals(code)
                    || TDLinkEnum.UploadStatusEnum.DiarySuccessful.getValue().equals(code)) {
                // Slot 22 is the merged hematocrit record, marked with its glucose record.
                dao.updateMedicalRecordRecStatus((Integer) record[0], answer.get("data_sys_id"), answer.get("gid"), answer.get("pid"), (Integer) record[22]);
                // done counts only accepted records: if 4 of 5 are accepted, the final message
                // reports 4 of 5 along with the first failure.
                done++;
                report(UploadFragment.INTENT_ONE_RECORD_UPLOAD_DONE, getString(R.string.upload_message_one_record_done, done, count));
            } else if (failure == null) {
                failure = statusMessage(code);
            }
        }
        if (failure == null) {
            finish(UploadFragment.INTENT_UPLOAD_DONE, getString(R.string.upload_message_upload_successful));
        } else {
            finish(UploadFragment.INTENT_UPLOAD_FAIL, getString(R.string.upload_message_upload_failed, done, count, failure));
        }
    }

    /**
     * The URL checks run before the network and record checks, so an empty record list with a bad
     * URL reports the URL.
     */
    private TDLinkEnum.UploadParamErrorCode checkUploadParams(String url, List<Object[]> records) {
        if (url.length() == 0) {
            return TDLinkEnum.UploadParamErrorCode.UnknownURL;
        }
        try {
            URL u = new URL(url);
            if (!("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())) || u.getHost().length() == 0) {
                return TDLinkEnum.UploadParamErrorCode.InvalidURL;
            }
        } catch (MalformedURLException e) {
            return TDLinkEnum.UploadParamErrorCode.InvalidURL;
        }
        if (!InternetUtils.isOnLine(this)) {
            return TDLinkEnum.UploadParamErrorCode.NoInternet;
        }
        if (records.isEmpty()) {
            return TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
        }
        return TDLinkEnum.UploadParamErrorCode.NoError;
    }

    /** Takes one row of findNotUploadedMedicalRecord (see its slot list). */
    private UploadRecordObj toUploadRecord(Object[] row) {
        UploadRecordObj record = new UploadRecordObj();
        record.setMedicalRecordId((Integer) row[0]);
        record.setMeasureType((Integer) row[1]);
        record.setMeasureTime((Long) row[2]);
        // Slots 3 to 5 must hold Double, slots 0, 1, 6 and 7 Integer, and slot 2 Long; any other
        // boxed type throws ClassCastException.
        record.setValue1(((Double) row[3]).floatValue());
        record.setValue2(((Double) row[4]).floatValue());
        record.setValue3(((Double) row[5]).floatValue());
        record.setValue4((Integer) row[6]);
        record.setValue5((Integer) row[7]);
        record.setDeviceType((String) row[9]);
        record.setDeviceId((String) row[10]);
        // For a BG record, slot 7 is sent both as value_5 and as the hematocrit. For an HB record,
        // value1 is copied as the hemoglobin. Other types set neither.
        if (record.getMeasureType() == PCLinkLibraryEnum.MeasurementType.BG.getValue()) {
            record.setHCT((Integer) row[7]);
        } else if (record.getMeasureType() == PCLinkLibraryEnum.MeasurementType.HB.getValue()) {
            record.setHB(record.getValue1());
        }
        return record;
    }

    /**
     * Joins key=value pairs with "&" and URL-encodes each value as UTF-8. Null values are left
     * out, so a row with no data_sys_id sends no such key. HashMap iteration leaves the field
     * order unspecified.
     */
    private String toForm(UploadRecordObj record, Object[] row) throws IOException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("record_id", record.getMedicalRecordId());
        fields.put("device_type", record.getDeviceType());
        fields.put("device_id", record.getDeviceId());
        fields.put("measure_type", record.getMeasureType());
        // Formatted in the device's default time zone; Locale.US keeps the digits ASCII.
        fields.put("measure_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(record.getMeasureTime())));
        fields.put("value_1", record.getValue1());
        fields.put("value_2", record.getValue2());
        fields.put("value_3", record.getValue3());
        fields.put("value_4", record.getValue4());
        fields.put("value_5", record.getValue5());
        fields.put("hct", record.getHCT());
        fields.put("hb", record.getHB());
        // A record sent before carries the id the site gave it, and its note may have changed.
        fields.put("data_sys_id", row[13]);
        fields.put("content", row[17]);
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() != null) {
                form.append(form.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue().toString(), "UTF-8"));
            }
        }
        return form.toString();
    }

    /** The site answers form-encoded fields: code, and on success data_sys_id, gid and pid. */
    private Map<String, String> post(String url, String form) throws IOException {
        // A status other than 200 comes back as the code itself, for example code "500". upload
        // then treats it like any other non-success code.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A timeout throws SocketTimeoutException, which is an IOException but not a
            // ConnectException, so upload reports it as an exception and not as a connect failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            Map<String, String> answer = new HashMap<>();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                answer.put("code", String.valueOf(status));
                return answer;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the stream reports its end with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // For example "code=X&gid=7" gives {code: X, gid: 7}. Pairs with no '=' or an empty
            // key are skipped, only values are decoded, and a repeated key keeps its last value.
            for (String pair : body.toString("UTF-8").trim().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    answer.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return answer;
        } finally {
            // Runs on every path, including the early return for a status other than 200 and any
            // exception thrown.
            connection.disconnect();
        }
    }

    /**
     * Takes the message at the matching UploadStatusEnum constant's ordinal, so
     * upload_status_messages must follow the enum's order. An unmatched or null code gets the
     * unknown-status text with the code as given.
     */
    private String statusMessage(String code) {
        String[] messages = getResources().getStringArray(R.array.upload_status_messages);
        for (TDLinkEnum.UploadStatusEnum status : TDLinkEnum.UploadStatusEnum.values()) {
            if (status.getValue().equals(code)) {
                return getString(R.string.upload_message_status, messages[status.ordinal()], code);
            }
        }
        return getString(R.string.upload_message_status, getString(R.string.upload_message_unknown_status), String.valueOf(code));
    }

    private void report(final String action, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set before the broadcast, so a receiver that reads sLastMessage sees the same
                // text the intent carries.
                sLastMessage = message;
                sendBroadcast(new Intent(action).putExtra("UPLOAD_MESSAGE", message));
            }
        });
    }

    /** The result stays in sLastState/sLastMessage for a fragment that was not visible. */
    private void finish(final String action, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is set before either broadcast. Receivers get the specific result
                // action first, then INTENT_FINISH_UPLOAD, both with the same message.
                sLastState = STATE_FINISHED;
                sLastMessage = message;
                sendBroadcast(new Intent(action).putExtra("UPLOAD_MESSAGE", message));
                sendBroadcast(new Intent(UploadFragment.INTENT_FINISH_UPLOAD).putExtra("UPLOAD_MESSAGE", message));
            }
        });
    }
}
