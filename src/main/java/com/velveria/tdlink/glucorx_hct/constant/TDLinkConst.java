package com.velveria.tdlink.glucorx_hct.constant;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Arrays;
import java.util.List;

import static com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType.AC;
import static com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType.General;
import static com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType.PC;

public class TDLinkConst {

	/**
	 * Scales of the BG trend chart's y axis in mg/dL, top label first and 0 last, from the
	 * smallest top up: the first whose top fits the highest average is used.
	 */
	public static final List<String[]> TrendChartYAxis = Arrays.asList(
		new String[]{"300", "250", "200", "150", "100", "50", "0"},
		new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"},
		new String[]{"600", "500", "400", "300", "200", "100", "0"});

	/*
	 * Demo glucose readings over a 30-day cycle. The four arrays are parallel: entry i is read on
	 * cycle day DEMO_BG_DAYS[i] (1..30, ascending) at DEMO_BG_TIMES[i] ("HH:mm:ss"), with
	 * DEMO_BG_VALUES[i] mg/dL in slot DEMO_BG_SLOTS[i].
	 */
	public static final int[] DEMO_BG_DAYS = new int[]{
		1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7,
		7, 8, 8, 9, 9, 9, 10, 10, 11, 11, 12, 12, 12, 13, 13,
		14, 14, 15, 15, 15, 16, 16, 17, 17, 18, 18, 18, 19, 19, 20,
		20, 21, 21, 21, 22, 22, 23, 23, 24, 24, 24, 25, 25, 26, 26,
		27, 27, 27, 28, 28, 29, 29, 30, 30, 30,
	};

	public static final int[] DEMO_BG_VALUES = new int[]{
		116, 164, 77, 85, 141, 167, 169, 177, 108, 204, 116, 187, 79, 153, 113,
		206, 109, 157, 77, 166, 131, 147, 170, 89, 258, 177, 170, 135, 83, 209,
		214, 168, 102, 147, 115, 83, 163, 199, 197, 199, 172, 178, 115, 103, 176,
		83, 114, 140, 115, 129, 80, 208, 130, 83, 147, 124, 205, 169, 134, 119,
		130, 145, 141, 94, 142, 165, 168, 123, 186, 100,
	};

	public static final String[] DEMO_BG_TIMES = new String[]{
		"07:35:00", "21:21:00", "07:31:00", "18:01:00", "07:39:00", "10:10:00", "21:26:00", "10:18:00",
		"21:29:00", "13:47:00", "18:08:00", "10:13:00", "18:09:00", "21:24:00", "07:35:00", "13:47:00",
		"07:37:00", "21:27:00", "07:36:00", "10:15:00", "21:25:00", "13:42:00", "21:26:00", "07:36:00",
		"10:15:00", "10:12:00", "13:44:00", "18:04:00", "18:06:00", "21:26:00", "07:33:00", "21:25:00",
		"07:35:00", "18:01:00", "21:23:00", "07:37:00", "10:17:00", "10:18:00", "13:40:00", "10:14:00",
		"13:48:00", "21:22:00", "18:03:00", "21:23:00", "13:43:00", "18:09:00", "07:33:00", "10:15:00",
		"21:29:00", "07:33:00", "18:06:00", "10:12:00", "18:02:00", "07:35:00", "13:48:00", "21:22:00",
		"10:10:00", "21:24:00", "18:07:00", "21:29:00", "07:30:00", "10:17:00", "21:20:00", "07:38:00",
		"10:18:00", "10:10:00", "21:25:00", "07:38:00", "10:13:00", "18:04:00",
	};

	public static final PCLinkLibraryEnum.BloodGlucoseType[] DEMO_BG_SLOTS = new PCLinkLibraryEnum.BloodGlucoseType[]{
		AC, General, AC, AC, AC, PC, General, PC, General, PC, AC, PC, AC, General, AC,
		PC, AC, General, AC, PC, General, PC, General, AC, PC, PC, PC, AC, AC, General,
		AC, General, AC, AC, General, AC, PC, PC, PC, PC, PC, General, AC, General, PC,
		AC, AC, PC, General, AC, AC, PC, AC, AC, PC, General, PC, General, AC, General,
		AC, PC, General, AC, PC, PC, General, AC, PC, AC,
	};
}
