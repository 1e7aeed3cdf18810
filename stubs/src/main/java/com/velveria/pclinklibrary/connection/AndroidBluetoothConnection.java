package com.velveria.pclinklibrary.connection;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the meter maker's AndroidBluetoothConnection (pclinklibrary), the link to a meter
 * over Bluetooth. No radio is used: the meter answers when the system property
 * "pclink.meter.records" names a readable file of its stored readings, one a line,
 * "yyyy-MM-dd HH:mm,TYPE,value" with TYPE BG or KT (mg/dL) or HCT (%). Without that file
 * the meter doesn't answer.
 */
public class AndroidBluetoothConnection {
	public static final String RECORDS_PROPERTY = "pclink.meter.records";

	private File mRecordsFile;

	public void connect(String macAddress) throws IOException {
		String path = System.getProperty(RECORDS_PROPERTY);
		if (path == null || !new File(path).canRead()) {
			throw new IOException("The meter " + macAddress + " does not answer");
		}
		mRecordsFile = new File(path);
	}

	/** The meter's stored readings, oldest first as the file lists them. */
	public List<AbstractRecord> getAllRecords() throws IOException {
		List<AbstractRecord> records = new ArrayList<AbstractRecord>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		BufferedReader reader = new BufferedReader(new FileReader(mRecordsFile));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] fields = line.trim().split(",");
				if (fields.length < 3) {
					continue;
				}
				List<int[]> frames = new ArrayList<int[]>();
				PCLinkLibraryEnum.User user = PCLinkLibraryEnum.User.CurrentUser;
				PCLinkLibraryEnum.BloodGlucoseType general = PCLinkLibraryEnum.BloodGlucoseType.General;
				Date time = format.parse(fields[0]);
				if (fields[1].equals("BG")) {
					records.add(new BloodGlucoseRecord(frames, time, user, true, Integer.parseInt(fields[2]), 0, general, general, 0));
				} else if (fields[1].equals("HCT")) {
					records.add(new HCTRecord(frames, time, user, true, Integer.parseInt(fields[2]), 0, general, 0));
				} else if (fields[1].equals("KT")) {
					records.add(new KTRecord(frames, time, user, true, Float.parseFloat(fields[2]), 0, general, 0));
				}
			}
		} catch (ParseException e) {
			throw new IOException("Unreadable reading on the meter", e);
		} finally {
			reader.close();
		}
		return records;
	}

	public void disconnect() {
		mRecordsFile = null;
	}
}
