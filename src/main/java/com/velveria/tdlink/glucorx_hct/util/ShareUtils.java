/*
 * Helpers that hand data to other apps: a plain-text email chooser, a PNG saved to the public
 * pictures folder, a bitmap drawn from a view's whole window, and a CSV export of stored
 * measurements. The export runs in a fixed order: ExportToCSV shows a progress dialog and starts a
 * worker thread that writes the file. The worker then passes the file to a handler and sends it a
 * message. The handler closes the dialog, shares the file through a FileProvider URI and stores
 * its path in shared preferences, so the next export can delete it.
 */
package com.velveria.tdlink.glucorx_hct.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.R;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.fragment.ProcessDialogFragment;
import com.velveria.tdlink.glucorx_hct.service.DataService;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class used to share data to other applications
 * @see android.content.Context
 * @see android.content.Intent
 */
public class ShareUtils {

    /**
     * To send email application to send email
     * @param context application context
     * @param mailSubject mail subject content
     * @param mailText mail content text
     * @return true for success; otherwise false
     */
    public static boolean sendTextToMail(Context context, String mailSubject, String mailText) {
        // Stays false unless the chooser is actually started.
        boolean result = false;
        // When offline, a dialog is shown and false is returned, so nothing is sent.
        if (!InternetUtils.isOnLine(context)) {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(R.string.confirm);
            ad.setMessage(R.string.connet_to_internet);
            ad.show();
        }
        else if (mailSubject != null && context != null && mailText!=null && mailText.length()>0) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
            context.startActivity(Intent.createChooser(emailIntent,
                    "Send email..."));
            // True only means the chooser was opened, not that a mail was sent.
            result = true;
        }

        return result;
    }

    /**
     * Save bitmap to picture file
     * @param context application context
     * @param bitmap the picture to be saved
     * @param strFileName picture file name
     * @return the path of the saving image
     */
    public static File createImageFile(Context context,Bitmap bitmap, String strFileName) {

        // Files go to the shared public pictures directory; whether mkdirs succeeds is not checked
        // here.
        File axesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!axesPath.exists()) {
            axesPath.mkdirs();
        }

         /*  Create a new file called strFileName under the pictures directory */
        File saved_image_file = new File(axesPath, strFileName);
        // An older file with the same name is removed first, so the file holds only this bitmap.
        if(saved_image_file != null && saved_image_file.exists()) {
            saved_image_file.delete();
        }

        // Any failure while writing makes the method return null instead of a partly written file,
        // so callers must check for null.
        try {
         /* Copy the data from the *Bitmap* into the file.
              * The "100" refers to the quality of the copy. Since this is
              * a PNG this is lossless, so "100" is best.
              */
            FileOutputStream out = new FileOutputStream(saved_image_file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            saved_image_file = null;
        }

        return saved_image_file;

    }

    /**
     * Convert screen UI to bitmap
     * @param view the view of the user interface to change to bitmap format
     * @return the bitmap of the user interface
     */
    public static Bitmap ConverViewToBitmap(View view) {
        // Uses the root view so the whole window is captured, not just the given view.
        View v = view.getRootView();

        // The drawing cache is enabled only long enough to copy it; the copy at the next line
        // keeps the pixels after the cache is disabled again.
        v.setDrawingCacheEnabled(true);

        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        // The root is then measured and laid out at its current size with EXACTLY specs and drawn
        // again onto the copy, so the bitmap shows the view as it is drawn now.
        Canvas c = new Canvas(b);
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);

        return b;
    }

    /**
     * Export all measurement data to CSV file and send to email.
     * @param context the application context
     * @return if execution successful
     */
	public static boolean ExportToCSV(Context context, FragmentManager manager) {
        // Offline or a null context leaves this false; true only means the worker was started, not
        // that the file was written or shared.
        boolean result=false;
        if (!InternetUtils.isOnLine(context)) {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(R.string.confirm);
            ad.setMessage(R.string.connet_to_internet);
            ad.show();
        }
        else if(context != null) {
            result = true;
            ProcessDialogFragment progressDialogFragment = ProcessDialogFragment.newInstance();
            // The tag must match the one the handler dismisses, or the progress dialog stays open.
            progressDialogFragment.show(manager, "FRAGMENT_PROCESS_DIALOG");
            // The handler is built with Handler's no-argument constructor, so it is bound to the
            // Looper of the thread calling this method and its handleMessage runs there, not on
            // the worker.
            CreateCSVHandler createCsvHandler = new CreateCSVHandler(context, manager);
            CreateCSVThread createCsvThread = new CreateCSVThread(context, manager,createCsvHandler);
            createCsvThread.start();

        }
        return result;
	}

    /**
     * @class CreateCSVHandler
     * @brief Shares the created CSV file once it is ready
     */
    private static class CreateCSVHandler extends Handler {
        private Context mContext;
        private FragmentManager mManager;
        /**
         * Set by the worker thread before it sends the message, and null when writing failed.
         */
        private File mCsvFile;
        public CreateCSVHandler(Context context, FragmentManager manager)
        {
            mContext = context;
            mManager = manager;
        }

        /**
         * Runs for every message from the worker: it always closes the progress dialog, and it
         * shares only when a file was set. The URI authority is the package name plus
         * ".fileprovider", and the read-permission flag lets the receiving app open a file in this
         * app's cache. The path is saved under SEND_CSV_FILE so the next export removes this file.
         */
        @Override
        public void handleMessage(Message msg) {
            GuiUtils.dismissDialogFragment(mManager, "FRAGMENT_PROCESS_DIALOG");
            if(mCsvFile != null) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", mCsvFile));

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("application/csv");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(Intent.createChooser(shareIntent,
                        "Send email..."));
                SharePreferencesUtils.setValueToSharedPreferences(mContext, "SEND_CSV_FILE", mCsvFile.getAbsolutePath());
            }
        }

        /**
         * Must be called before the message is sent; later calls would not be seen by the already
         * handled message.
         */
        public void setCSVFile(File csvFile)
        {
            mCsvFile = csvFile;
        }
    }

    /**
     * @class CreateCSVThread
     * @brief Writes all measurement records to a CSV file in the background
     */
    private static class CreateCSVThread extends Thread {
        private Context mContext;
        private FragmentManager mManager;
        private CreateCSVHandler mCreateCSVHandler;

        public CreateCSVThread(Context context, FragmentManager manager, CreateCSVHandler createCSVHandler)
        {
            mContext = context;
            mManager = manager;
            mCreateCSVHandler = createCSVHandler;
        }

        /**
         * The message is sent even when no file was made, so the dialog is always closed; its what
         * value of -1 is not read by the handler.
         */
        @Override
        public void run() {
            File f = threadFunc();
            if (f != null) {
                // The file is set before the message is sent, so the handler reads it when the
                // message arrives. When writing fails, the message only closes the progress dialog.
                mCreateCSVHandler.setCSVFile(f);
            }
            mCreateCSVHandler.sendEmptyMessage(-1);
        }

        /**
         * Deletes the file from the previous export, then writes a UTF-8 file with a byte order
         * mark, one header line and one line per data row. Returns the file, or null on an
         * IOException.
         */
        private File threadFunc() {
            // An empty stored path, as on the first export, skips the delete.
            String pathName = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "SEND_CSV_FILE", ""));
            if(pathName.length()>0) {
                File sendCSVFile = new File(pathName);
                if(sendCSVFile.exists()) {
                    sendCSVFile.delete();
                }
            }

            File axesPath = mContext.getCacheDir();
            if(!axesPath.exists()) {
                axesPath.mkdirs();
            }

            // This is a fixed name with a leading space, so each export replaces the previous file
            // in the app's own cache directory, which the share reaches through the app's FileProvider.
            File csvFile = new File(axesPath, " GlucoRxHCT.csv");
            if (csvFile.exists()) {
                csvFile.delete();
            }
            try {
                List<String> csvHeader = getCSVHeader();
                List<String> csvData = getCSVData();
                BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile),"UTF8"));
                //add UTF8 BOM
                String excelUTF8 = "\ufeff";
                bfw.write(excelUTF8);

                // Header names are joined by commas with no trailing comma and no quoting; for the
                // eight headers, seven commas are written.
                int iHeaderCount =csvHeader.size();
                for (int i = 0; i < csvHeader.size(); i++) {
                    bfw.write(csvHeader.get(i) + (i != iHeaderCount -1 ? "," : ""));
                }
                bfw.newLine();
                // With no rows, the file holds only the byte order mark and the header line.
                if (csvData.size() > 0) {
                    for (String line : csvData) {
                        bfw.write(line);
                        bfw.newLine();
                    }
                }
                bfw.flush();
                bfw.close();
                return csvFile;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        /**
         * Every glucose unit setting other than mg/dL is treated as mmol/L; the cholesterol and
         * uric acid helpers below map their settings the same way.
         */
        private TDLinkEnum.GlucoseUnit getBgUnit() {
            return (MedicalRecordUtils.getGlucoseUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL))
                    ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        }
        private TDLinkEnum.GlucoseUnit getCholUnit() {
            return (MedicalRecordUtils.getCholUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL))
                    ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        }
        private TDLinkEnum.UaUnit getUaUnit() {
            return (MedicalRecordUtils.getUaUnitSetting(mContext).equals(TDLinkEnum.UaUnit.mgdL))
                    ? TDLinkEnum.UaUnit.mgdL : TDLinkEnum.UaUnit.µmolL;
        }

        /**
         * BG shares its branch with default, so any type not listed gets the glucose unit string.
         * KT and LACTATE always use mmol/L, and HB always uses g/dL.
         */
        private String getUnitStr(PCLinkLibraryEnum.MeasurementType type) {
            int res_unit;
            switch (type) {
                case BG:
                default:
                    res_unit = (MedicalRecordUtils.getGlucoseUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL)) ? R.string.mg_dl : R.string.mmol_l;
                    break;
                case KT:
                    res_unit = R.string.mmol_l;
                    break;
                case UA:
                    res_unit = (MedicalRecordUtils.getUaUnitSetting(mContext).equals(TDLinkEnum.UaUnit.mgdL)) ? R.string.mg_dl : R.string.µmol_l;
                    break;
                case CHOL:
                    res_unit = (MedicalRecordUtils.getCholUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL)) ? R.string.mg_dl : R.string.mmol_l;
                    break;
                case LACTATE:
                    res_unit = R.string.mmol_l;
                    break;
                case HB:
                    res_unit = R.string.g_dl;
                    break;
            }
            return mContext.getString(res_unit);
        }

        /**
         * The eight columns are in the same order as the fields each data row builds in
         * getCSVData.
         */
        private List<String> getCSVHeader() {
            List<String> output = new ArrayList<>();
            output.add(mContext.getResources().getString(R.string.export_date));
            output.add(mContext.getResources().getString(R.string.export_time));
            output.add(mContext.getResources().getString(R.string.export_type));
            output.add(mContext.getResources().getString(R.string.export_value));
            output.add(mContext.getResources().getString(R.string.export_unit));
            output.add(mContext.getResources().getString(R.string.hct));
            output.add(mContext.getResources().getString(R.string.export_type2));
            output.add(mContext.getResources().getString(R.string.note));
            return output;
        }
        /**
         * Builds one quoted CSV line per exported record from the database, using demo data when
         * the DEMO_MODE preference is true. A null result from the data service gives an empty
         * list.
         */
        private List<String> getCSVData(){
            List<String> output = new ArrayList<>();
            DbHelper mDbHelper = DbHelper.getDbHelper(mContext);
            SQLiteDatabase mDb = mDbHelper.openDb();
            boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "DEMO_MODE", false).toString());
            DataService mDataService = DataService.newInstance(mDb, isDemo);
            List<MedicalRecordVO> CSVData = mDataService.findMedicalRecordByMeasureType(null, isDemo);
            if (CSVData!=null){
                double value, hct;
                PCLinkLibraryEnum.MeasurementType type;
                for (int i = 0; i < CSVData.size(); i++) {
                    // -1 means no usable hematocrit for this row.
                    hct= -1;
                    MedicalRecordVO record = CSVData.get(i);
                    // Any record that is not a BGRecordVO is cast to ExtraBGRecordVO in the else
                    // branch.
                    boolean bBG = record instanceof BGRecordVO;
                    if(bBG) {
                        value = ((BGRecordVO) record).getGlucose();
                        type = ((BGRecordVO) record).getMeasurementType();

                        // a hematocrit record directly after a glucose record belongs to it
                        if (i + 1 < CSVData.size() && CSVData.get(i + 1) != null && CSVData.get(i + 1) instanceof ExtraBGRecordVO) {
                            ExtraBGRecordVO recordExBg = (ExtraBGRecordVO) CSVData.get(i + 1);
                            if (recordExBg.getMeasurementType() == PCLinkLibraryEnum.MeasurementType.HEMATOCRIT) {
                                // The hematocrit record is used up here, even if its value is
                                // rejected, so it never becomes a row of its own. For example,
                                // with BG at index 3 and HEMATOCRIT 42 at index 4, i becomes 4,
                                // the loop moves to 5, and the BG row carries 42.
                                i++;
                                // Only a positive value whose state is not Invalid is written;
                                // otherwise the hct column stays empty.
                                if (recordExBg.getValue() > 0 && recordExBg.getValueState() != PCLinkLibraryEnum.ValueState.Invalid) {
                                    hct = recordExBg.getValue();
                                }
                            }
                        }
                    }
                    else {
                        value = ((ExtraBGRecordVO) record).getValue();
                        type = ((ExtraBGRecordVO) record).getMeasurementType();

                        if (type == PCLinkLibraryEnum.MeasurementType.HEMATOCRIT || type == PCLinkLibraryEnum.MeasurementType.HB ||
                                type == PCLinkLibraryEnum.MeasurementType.LACTATE || type == PCLinkLibraryEnum.MeasurementType.UA || type == PCLinkLibraryEnum.MeasurementType.CHOL) {
                            // Separate records of these types are left out of the export; a
                            // separate hematocrit record only appears when it follows a glucose
                            // record.
                            continue;
                        }
                    }

                    // The unit is looked up from the type before the switch, so types that reach
                    // default still get a unit while their type and value stay empty.
                    String sValue = "", sHct = "", sType = "", sClass = "", sUnit = getUnitStr(type);
                    switch (type) {
                        case BG:
                            sType = mContext.getString(R.string.bg);
                            TDLinkEnum.GlucoseUnit bgUnit = getBgUnit();
                            // The stored glucose value is converted into the unit chosen in the
                            // settings before it is written.
                            sValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(value, bgUnit, mContext.getResources()));
                            // Only BG rows get the slot text, and only BG rows can carry a
                            // hematocrit value.
                            sClass = ((BGRecordVO) record).getSlot().toString();
                            if (hct != -1) {
                                sHct = MathUtils.convertValueToString(hct, "###");
                            }
                            break;
                        case KT:
                            sType = mContext.getString(R.string.ketone);
                            sValue = String.valueOf(MedicalRecordUtils.getKetoneValue(value, mContext.getResources()));
                            break;
                        default:
                            break;
                    }

                    String dateString = DateUtils.getDateString(mContext, mContext.getResources().getConfiguration().locale, record.getMeasureDate(), false, false);
                    String timeString = DateUtils.getTimeString(mContext, record.getMeasureDate());
                    // Each row has eight fields. Empty hct and class fields become a bare comma,
                    // and the note is quoted with its inner quotes doubled, or left empty when
                    // null. For example, a BG row with no hematocrit and no note ends with
                    // "mmol/L",,"slot", and an empty last field.
                    String m = new StringBuilder()
                            .append("\"").append(dateString).append("\",")
                            .append("\"").append(timeString).append("\",")
                            .append("\"").append(sType).append("\",")
                            .append("\"").append(sValue).append("\",")
                            .append("\"").append(sUnit).append("\",")
                            .append(sHct.length() > 0 ? (new StringBuilder().append("\"").append(sHct).append("\",").toString()) : ",")
                            .append(type == PCLinkLibraryEnum.MeasurementType.BG ?
                                    (new StringBuilder().append("\"").append(sClass).append("\",").toString()) : ",")
                            .append(record.getContent() != null ?
                                    (new StringBuilder().append("\"").append(record.getContent().replace("\"", "\"\"")).append("\"").toString()) : "").toString();
                    output.add(m);
                }
            }
            return output;
        }
	}

}
