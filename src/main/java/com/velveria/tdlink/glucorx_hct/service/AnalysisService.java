/*
 * Reads stored measurement records through MedicalRecordDao, turns them into view objects, and
 * builds summary statistics from them for charts. findGlucoseMedicalRecords is the shared entry
 * point: it loads records in a day-aligned date window and wraps each one as either a BGRecordVO
 * or an ExtraBGRecordVO. findBGStatisticsChartInformation and findElseBgInfo walk that list and
 * fill one BGStatisticsChartVO per bucket through defineTargetRange. That call updates the
 * bucket's highest, lowest, low, normal, high and total counts. Each bucket's average is then set
 * with calAvg to one decimal. The remaining finders map DAO results through convertToVO and
 * convertToMedicalRecordVO, and the count methods pass null filters to the DAO.
 */
package com.velveria.tdlink.glucorx_hct.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.constant.PreferenceDefaultValue;
import com.velveria.tdlink.glucorx_hct.constant.TDLinkEnum;
import com.velveria.tdlink.glucorx_hct.dao.MedicalRecordDao;
import com.velveria.tdlink.glucorx_hct.fragment.HealthTargetFragment;
import com.velveria.tdlink.glucorx_hct.model.MedicalRecord;
import com.velveria.tdlink.glucorx_hct.util.DateUtils;
import com.velveria.tdlink.glucorx_hct.util.MedicalRecordUtils;
import com.velveria.tdlink.glucorx_hct.util.SharePreferencesUtils;
import com.velveria.tdlink.glucorx_hct.vo.BGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.BGStatisticsChartVO;
import com.velveria.tdlink.glucorx_hct.vo.ExtraBGRecordVO;
import com.velveria.tdlink.glucorx_hct.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AnalysisService {

    /**
     * Shared instance handed out by newInstance; it is created on the first call only.
     */
    private static AnalysisService sAnalysisService;

    /**
     * DAO that every finder and count method in this class queries.
     */
    private MedicalRecordDao mMedicalRecordDao;

    /**
     * Built in the constructor from the same database and demo flag as the DAO.
     */
    private DataService mDataService;

    /**
     * Synchronized so concurrent first calls create only one instance. The db and isDemo of the
     * first call are kept, and the arguments of later calls are ignored.
     */
    public synchronized static AnalysisService newInstance(SQLiteDatabase db, boolean isDemo) {
        if (sAnalysisService == null) {
            sAnalysisService = new AnalysisService(db, isDemo);
        }
        return sAnalysisService;
    }

    public AnalysisService(SQLiteDatabase db, boolean isDemo) {
        mMedicalRecordDao = new MedicalRecordDao(db);
        mDataService = new DataService(db, isDemo);
    }

    /**
     * Loads records between the start of startDate's day and the end of endDate's day, and
     * converts each to a view object. A null date becomes an empty string in the DAO query. The
     * measurement-type filter is always the empty string.
     */
    public List<MedicalRecordVO> findGlucoseMedicalRecords(Date startDate, Date endDate, boolean isDemo) {
        String measureStartDate;
        String measureEndDate;
        if (startDate == null) {
            measureStartDate = "";
        } else {
            measureStartDate = DateUtils.getDayBeginToStringObj(startDate);
        }
        if (endDate == null) {
            measureEndDate = "";
        } else {
            measureEndDate = DateUtils.getDayEndToStringObj(endDate);
        }

        // The empty first argument is the measurement-type filter; the date strings come from the
        // day-begin and day-end helpers above.
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate("",
            measureStartDate, measureEndDate, isDemo);
        List<MedicalRecordVO> recordVOs = new ArrayList<>();
        for (MedicalRecord medicalRecord : medicalRecords) {
            MedicalRecordVO recordVo;
            // Records whose type equals the BG enum value become BGRecordVO; every other type
            // becomes ExtraBGRecordVO. Both statistics methods rely on this split when they cast.
            if (medicalRecord.getMeasurementType() == PCLinkLibraryEnum.MeasurementType.BG.getValue()) {
                // The slot comes from value4 truncated to int, and glucose comes from value1.
                recordVo = new BGRecordVO();
                recordVo.setMedicalRecordId(medicalRecord.getId());
                recordVo.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                ((BGRecordVO) recordVo).setGlucose(medicalRecord.getValue1());
                ((BGRecordVO) recordVo).setSlot(MedicalRecordUtils.getBloodGlucoseType((int) medicalRecord.getValue4()));
                ((BGRecordVO) recordVo).setMeasurementType(MedicalRecordUtils.getMType(medicalRecord.getMeasurementType()));
                ((BGRecordVO) recordVo).setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
                ((BGRecordVO) recordVo).setType2(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType2()));
                recordVOs.add(recordVo);
            } else {
                // Non-BG records keep their raw value1 plus low, high and valueState. The
                // hematocrit branch of findElseBgInfo needs valueState to drop invalid readings.
                recordVo = new ExtraBGRecordVO();
                recordVo.setMedicalRecordId(medicalRecord.getId());
                recordVo.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                ((ExtraBGRecordVO) recordVo).setValue(medicalRecord.getValue1());
                ((ExtraBGRecordVO) recordVo).setMeasurementType(MedicalRecordUtils.getMType(medicalRecord.getMeasurementType()));
                ((ExtraBGRecordVO) recordVo).setType1(MedicalRecordUtils.getBloodGlucoseType(medicalRecord.getType1()));
                ((ExtraBGRecordVO) recordVo).setLow(medicalRecord.getLow());
                ((ExtraBGRecordVO) recordVo).setHigh(medicalRecord.getHigh());
                ((ExtraBGRecordVO) recordVo).setValueState(medicalRecord.getValueState());
                recordVOs.add(recordVo);
            }

        }
        return recordVOs;
    }

    /**
     * Find BG statistics chart info.
     * @param startDate startDate
     * @param endDate endDate
     * @param context context
     * @param isDemo isDemo
     * @return The bg record HashMap.
     */
    public HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> findBGStatisticsChartInformation(Date startDate, Date endDate
        , Context context, boolean isDemo) {
        // Returns null, not an empty map, when the window has no records at all. Once any record
        // exists, all four buckets are returned even if they stay empty.
        List<MedicalRecordVO> vos = findGlucoseMedicalRecords(startDate, endDate, isDemo);

        if (vos.size() != 0) {
            // The six target bounds are read once per call. defineTargetRangeForBg compares each
            // glucose after it passes through convertMgdlToMmol, so these bounds must be in the
            // unit that helper returns.
            float acLow = HealthTargetFragment.getValueByPref(context, "AC_LOW_POS", PreferenceDefaultValue.AC_LOW_POS);
            float acHigh = HealthTargetFragment.getValueByPref(context, "AC_HIGH_POS", PreferenceDefaultValue.AC_HIGH_POS);
            float pcLow = HealthTargetFragment.getValueByPref(context, "PC_LOW_POS", PreferenceDefaultValue.PC_LOW_POS);
            float pcHigh = HealthTargetFragment.getValueByPref(context, "PC_HIGH_POS", PreferenceDefaultValue.PC_HIGH_POS);
            float genLow = HealthTargetFragment.getValueByPref(context, "GEN_LOW_POS", PreferenceDefaultValue.GEN_LOW_POS);
            float genHigh = HealthTargetFragment.getValueByPref(context, "GEN_HIGH_POS", PreferenceDefaultValue.GEN_HIGH_POS);

            BGStatisticsChartVO allBGBgStatisticsChartVO = new BGStatisticsChartVO();
            BGStatisticsChartVO genBGBgStatisticsChartVO = new BGStatisticsChartVO();
            BGStatisticsChartVO acBGBgStatisticsChartVO = new BGStatisticsChartVO();
            BGStatisticsChartVO pcBGBgStatisticsChartVO = new BGStatisticsChartVO();

            // The running sums are kept apart from the VO counters because calAvg needs a sum and
            // a count. The All sum collects the same values as the three slot sums.
            double acTotalValue = 0;
            double pcTotalValue = 0;
            double genTotalValue = 0;
            double allTotalValue = 0;

            for (MedicalRecordVO vo : vos) {
                PCLinkLibraryEnum.MeasurementType voType;
                // Both VO classes expose the measurement type, so the cast is chosen by the
                // runtime class before filtering on BG.
                if (vo instanceof BGRecordVO) {
                    voType = ((BGRecordVO) vo).getMeasurementType();
                } else {
                    voType = ((ExtraBGRecordVO) vo).getMeasurementType();
                }
                // This statistic is used for only BG data.
                if (voType == PCLinkLibraryEnum.MeasurementType.BG) {
                    // If the BG's value is means invalidate or error, please just pass.
                    if (((BGRecordVO) vo).getGlucose() < 20 || ((BGRecordVO) vo).getGlucose() > 600) {
                        continue;
                    }

                    // Only General, AC and PC readings are counted. QC and any other slot fall
                    // through without touching any bucket, so they are also left out of All.
                    switch (((BGRecordVO) vo).getSlot()) {
                        case General:
                            allTotalValue = allTotalValue + ((BGRecordVO) vo).getGlucose();
                            genTotalValue = genTotalValue + ((BGRecordVO) vo).getGlucose();
                            defineTargetRangeForBg(genLow, genHigh, ((BGRecordVO) vo).getGlucose(), genBGBgStatisticsChartVO);
                            break;
                        case AC:
                            allTotalValue = allTotalValue + ((BGRecordVO) vo).getGlucose();
                            acTotalValue = acTotalValue + ((BGRecordVO) vo).getGlucose();
                            defineTargetRangeForBg(acLow, acHigh, ((BGRecordVO) vo).getGlucose(), acBGBgStatisticsChartVO);
                            break;
                        case PC:
                            allTotalValue = allTotalValue + ((BGRecordVO) vo).getGlucose();
                            pcTotalValue = pcTotalValue + ((BGRecordVO) vo).getGlucose();
                            defineTargetRangeForBg(pcLow, pcHigh, ((BGRecordVO) vo).getGlucose(), pcBGBgStatisticsChartVO);
                            break;
                        case QC:
                            break;
                        default:
                            break;
                    }
                } else {
                    // Skip other data, because not a BG
                    continue;
                }
            }
            // All is rebuilt by adding the three slot buckets, not by its own defineTargetRange
            // calls. For that reason its highest and lowest are never set. Example: AC with total
            // 2 and normal 2, plus PC with total 1 and high 1, gives All total 3, normal 2, high
            // 1.
            int allTotalCount = (int) (acBGBgStatisticsChartVO.getTotalCount() + pcBGBgStatisticsChartVO.getTotalCount() +
                genBGBgStatisticsChartVO.getTotalCount());
            int allLowCount = (int) (acBGBgStatisticsChartVO.getLowCount() + pcBGBgStatisticsChartVO.getLowCount() +
                genBGBgStatisticsChartVO.getLowCount());
            int allNormalCount = (int) (acBGBgStatisticsChartVO.getNormalCount() + pcBGBgStatisticsChartVO.getNormalCount() +
                genBGBgStatisticsChartVO.getNormalCount());
            int allHighCount = (int) (acBGBgStatisticsChartVO.getHighCount() + pcBGBgStatisticsChartVO.getHighCount() +
                genBGBgStatisticsChartVO.getHighCount());

            allBGBgStatisticsChartVO.setTotalCount(allTotalCount);
            allBGBgStatisticsChartVO.setLowCount(allLowCount);
            allBGBgStatisticsChartVO.setNormalCount(allNormalCount);
            allBGBgStatisticsChartVO.setHighCount(allHighCount);

            // The count is checked so calAvg never divides by zero; empty buckets get an average
            // of 0. Example: AC glucose 100 and 125 gives 225 / 2 = 112.5.
            acBGBgStatisticsChartVO.setAvg(acBGBgStatisticsChartVO.getTotalCount() > 0
                ? calAvg(acTotalValue, acBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
            pcBGBgStatisticsChartVO.setAvg(pcBGBgStatisticsChartVO.getTotalCount() > 0
                ? calAvg(pcTotalValue, pcBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
            genBGBgStatisticsChartVO.setAvg(genBGBgStatisticsChartVO.getTotalCount() > 0
                ? calAvg(genTotalValue, genBGBgStatisticsChartVO.getTotalCount(), 1) : 0);
            // The overall average is the mean of every counted reading, not the mean of the three
            // slot averages. Example: AC 100 and 120 with PC 200 gives 420 / 3 = 140.0.
            allBGBgStatisticsChartVO.setAvg(allTotalCount > 0
                ? calAvg(allTotalValue, allTotalCount, 1) : 0);

            // The keys are TDLinkEnum.SlotType values (Gen, AC, PC, All), while the switch above
            // matched BloodGlucoseType values.
            HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> statisticsMap = new HashMap<>();
            statisticsMap.put(TDLinkEnum.SlotType.AC, acBGBgStatisticsChartVO);
            statisticsMap.put(TDLinkEnum.SlotType.PC, pcBGBgStatisticsChartVO);
            statisticsMap.put(TDLinkEnum.SlotType.Gen, genBGBgStatisticsChartVO);
            statisticsMap.put(TDLinkEnum.SlotType.All, allBGBgStatisticsChartVO);

            return statisticsMap;
        } else {
            return null;
        }
    }

    /**
     * Find else BG info.
     * @param startDate startDate
     * @param endDate endDate
     * @param context context
     * @return The BGStatisticsChartVO HashMap
     */
    public HashMap<PCLinkLibraryEnum.MeasurementType, BGStatisticsChartVO> findElseBgInfo(Date startDate, Date endDate
        , Context context, boolean isDemo) {
        // Uses the same record list as the BG statistics, but only ExtraBGRecordVO entries are
        // counted. Returns null when the window holds no records of any type.
        List<MedicalRecordVO> vos = findGlucoseMedicalRecords(startDate, endDate, isDemo);
        if (vos.size() != 0) {
            BGStatisticsChartVO hctVo = new BGStatisticsChartVO();
            BGStatisticsChartVO ktVo = new BGStatisticsChartVO();
            BGStatisticsChartVO hbVo = new BGStatisticsChartVO();
            BGStatisticsChartVO lactateVo = new BGStatisticsChartVO();
            BGStatisticsChartVO uaVo = new BGStatisticsChartVO();
            BGStatisticsChartVO cholVo = new BGStatisticsChartVO();

            // Each running sum is in the unit the branch adds. Lactate and ketone add their
            // converted values, so their averages come out in the converted unit.
            double hctTotal = 0;
            double ktTotal = 0;
            double hbTotal = 0;
            double lactateTotal = 0;
            double uaTotal = 0;
            double cholTotal = 0;


            for (MedicalRecordVO vo : vos) {
                PCLinkLibraryEnum.MeasurementType voType;
                // BG readings are skipped here because they are summarised by
                // findBGStatisticsChartInformation.
                if (!(vo instanceof BGRecordVO)) {
                    voType = ((ExtraBGRecordVO) vo).getMeasurementType();
                    switch (voType) {
                        case UA:
                            double valueUa = ((ExtraBGRecordVO) vo).getValue();
                            // Uric acid outside 3 to 20 inclusive is dropped before counting. It
                            // has only a high bound, and -1 turns off the low check.
                            if (valueUa < 3 || valueUa > 20) {
                                continue;
                            }
                            if (((ExtraBGRecordVO) vo).getValue() > 0) {
                                uaTotal = uaTotal + ((ExtraBGRecordVO) vo).getValue();
                                // The bound is read from shared preferences on every counted
                                // record.
                                float valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(context, "UA_HIGH", PreferenceDefaultValue.UA_HIGH);
                                defineTargetRange(-1, valueHighF, ((ExtraBGRecordVO) vo).getValue(), uaVo);
                            }
                            break;
                        case CHOL:
                            if (((ExtraBGRecordVO) vo).getValue() > 0) {
                                double tmpVal = ((ExtraBGRecordVO) vo).getValue();
                                // Cholesterol outside 100 to 500 is dropped. Non-positive values
                                // are already excluded by the check above. It is compared against
                                // a high bound only.
                                if (tmpVal < 100 || tmpVal > 500) {
                                    continue;
                                }
                                cholTotal = cholTotal + ((ExtraBGRecordVO) vo).getValue();
                                float valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(context, "CHOL_HIGH", PreferenceDefaultValue.CHOL_HIGH);
                                defineTargetRange(-1, valueHighF, ((ExtraBGRecordVO) vo).getValue(), cholVo);
                            }
                            break;
                        case HB:
                            // Hemoglobin has no plausibility range; any positive value counts and
                            // is compared against both the low and high preference bounds.
                            if (((ExtraBGRecordVO) vo).getValue() > 0) {
                                hbTotal = hbTotal + ((ExtraBGRecordVO) vo).getValue();
                                float valueLowF = (float) SharePreferencesUtils.getValueFromSharedPreferences(context, "HB_LOW", PreferenceDefaultValue.HB_LOW);
                                float valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(context, "HB_HIGH", PreferenceDefaultValue.HB_HIGH);
                                defineTargetRange(valueLowF, valueHighF, ((ExtraBGRecordVO) vo).getValue(), hbVo);
                            }
                            break;
                        case LACTATE:
                            if (((ExtraBGRecordVO) vo).getValue() > 0) {
                                // Lactate is converted before both the range check and the target
                                // comparison. Highest, lowest and the average therefore also use
                                // the converted value.
                                double tmpVal = MedicalRecordUtils.convertLacMgdlToMmol(((ExtraBGRecordVO) vo).getValue());
                                //If the lactate's value is means invalidate or error, please just pass.
                                if (tmpVal < 0.3f || tmpVal > 23) {
                                    continue;
                                }

                                lactateTotal = lactateTotal + tmpVal;
                                float valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(context, "LACTATE_HIGH", PreferenceDefaultValue.LACTATE_HIGH);
                                defineTargetRange(-1, valueHighF, tmpVal, lactateVo);
                            }
                            break;
                        case KT:
                            double value = ((ExtraBGRecordVO) vo).getValue();
                            // If the ketone's value is means invalidate or error, please just pass.
                            double value2 = MedicalRecordUtils.convertKetoneMgdlToMmol(value);
                            // The bounds include both ends, so converted values of exactly 0.1 or
                            // 8 are counted.
                            if (value2 < 0.1f || value2 > 8) {
                                continue;
                            }
                            ktTotal = ktTotal + value2;
                            float valueLowF = (float) SharePreferencesUtils.getValueFromSharedPreferences(context, "KT_LOW", PreferenceDefaultValue.KT_LOW);
                            float valueHighF = (float) SharePreferencesUtils.getValueFromSharedPreferences(context, "KT_HIGH", PreferenceDefaultValue.KT_HIGH);
                            defineTargetRange(valueLowF, valueHighF, value2, ktVo);
                            break;
                        case HEMATOCRIT:
                            // Hematocrit readings with an Invalid value state are dropped before
                            // any counter changes.
                            if (((ExtraBGRecordVO) vo).getValueState() == PCLinkLibraryEnum.ValueState.Invalid) {
                                continue;
                            }
                            // A lowest of 0 means no reading has been counted yet, so the first
                            // valid value seeds both highest and lowest. defineTargetRange below
                            // applies the same update again.
                            if (hctVo.getLowest() == 0) {
                                hctVo.setHighest(((ExtraBGRecordVO) vo).getValue());
                                hctVo.setLowest(((ExtraBGRecordVO) vo).getValue());
                            } else if (((ExtraBGRecordVO) vo).getValue() > hctVo.getHighest()) {
                                hctVo.setHighest(((ExtraBGRecordVO) vo).getValue());
                            } else if (((ExtraBGRecordVO) vo).getValue() < hctVo.getLowest()) {
                                hctVo.setLowest(((ExtraBGRecordVO) vo).getValue());
                            }
                            hctTotal = hctTotal + ((ExtraBGRecordVO) vo).getValue();
                            // Both bounds are -1, so every hematocrit reading counts as normal.
                            // Only total, normal, highest, lowest and the average carry
                            // information for it.
                            defineTargetRange(-1, -1, ((ExtraBGRecordVO) vo).getValue(), hctVo);
                            break;
                        default:
                            break;
                    }
                } else {
                    // BG records were handled by the other statistics method and are skipped here.
                    continue;
                }
            }

            // Each average is guarded against a zero count and rounded to one decimal. Example: KT
            // values 0.4 and 0.5 give 0.9 / 2 = 0.45, and Math.round(4.5) = 5, which yields 0.5.
            hctVo.setAvg(hctVo.getTotalCount() > 0 ? calAvg(hctTotal, hctVo.getTotalCount(), 1) : 0);
            ktVo.setAvg(ktVo.getTotalCount() > 0 ? calAvg(ktTotal, ktVo.getTotalCount(), 1) : 0);
            hbVo.setAvg(hbVo.getTotalCount() > 0 ? calAvg(hbTotal, hbVo.getTotalCount(), 1) : 0);
            lactateVo.setAvg(lactateVo.getTotalCount() > 0 ? calAvg(lactateTotal, lactateVo.getTotalCount(), 1) : 0);
            uaVo.setAvg(uaVo.getTotalCount() > 0 ? calAvg(uaTotal, uaVo.getTotalCount(), 1) : 0);
            cholVo.setAvg(cholVo.getTotalCount() > 0 ? calAvg(cholTotal, cholVo.getTotalCount(), 1) : 0);

            // All six types are always present in the map, even those with a zero count and a zero
            // average.
            HashMap<PCLinkLibraryEnum.MeasurementType, BGStatisticsChartVO> maps = new HashMap<>();
            maps.put(PCLinkLibraryEnum.MeasurementType.HEMATOCRIT, hctVo);
            maps.put(PCLinkLibraryEnum.MeasurementType.KT, ktVo);
            maps.put(PCLinkLibraryEnum.MeasurementType.HB, hbVo);
            maps.put(PCLinkLibraryEnum.MeasurementType.LACTATE, lactateVo);
            maps.put(PCLinkLibraryEnum.MeasurementType.UA, uaVo);
            maps.put(PCLinkLibraryEnum.MeasurementType.CHOL, cholVo);

            return maps;
        } else {
            return null;
        }
    }

    /**
     * Calculate average.
     * @param num1
     * @param num2
     * @param digit The round digit; values above 0 round with a factor of digit * 10, and 0 rounds to an integer.
     * @return The average
     */
    private double calAvg(double num1, double num2, int digit) {
        double rtnValue;

        // The caller must pass num2 above zero; both statistics methods check the count before
        // calling.
        rtnValue = num1 / num2;

        // With digit 1 the factor is 10, so the result keeps one decimal. Example: 100 / 3 =
        // 33.333, Math.round(333.33) = 333, and 333 / 10 = 33.3. Math.round rounds halves upward.
        if (digit > 0) {
            rtnValue = Math.round(rtnValue * (digit * 10));
            rtnValue = rtnValue / (digit * 10);
        } else {
            // Any digit of 0 or below rounds to a whole number.
            rtnValue = Math.round(rtnValue);
        }

        return rtnValue;
    }

    /**
     * Define target range for data operation.
     * @param lowValue The lower value
     * @param highValue The higher value
     * @param value The target value
     */
    private void defineTargetRangeForBg(double lowValue, double highValue, double value, BGStatisticsChartVO
        bgStatisticsChartVO) {
        // Marks the value as BG so it is converted before the bound comparison.
        defineTargetRange(true, lowValue, highValue, value, bgStatisticsChartVO);
    }

    /**
     * Define target range for data operation.
     * @param lowValue The lower value
     * @param highValue The higher value
     * @param value The target value
     */
    private void defineTargetRange(double lowValue, double highValue, double value, BGStatisticsChartVO
        bgStatisticsChartVO) {
        // Non-BG values are compared as given. Callers pass -1 for any bound they do not use.
        defineTargetRange(false, lowValue, highValue, value, bgStatisticsChartVO);
    }

    /**
     * Define target range for data operation.
     * @param lowValue The lower value
     * @param highValue The higher value
     * @param value The target value
     * @param isBg If this value is BG.
     */
    private void defineTargetRange(boolean isBg, double lowValue, double highValue, double value, BGStatisticsChartVO
        bgStatisticsChartVO) {
        // Only the low/normal/high classification uses the converted value; highest and lowest
        // keep the value as passed in.
        double compareValue = value;
        if (isBg) {
            compareValue = MedicalRecordUtils.convertMgdlToMmol(value);
        }
        // A stored 0 counts as unset, so the first call always seeds highest and lowest. All
        // comparisons are done in float, matching the stored precision.
        if (bgStatisticsChartVO.getHighest() == 0 || (float) value > (float) bgStatisticsChartVO.getHighest()) {
            bgStatisticsChartVO.setHighest((float) value);
        }
        if (bgStatisticsChartVO.getLowest() == 0 || (float) value < (float) bgStatisticsChartVO.getLowest()) {
            bgStatisticsChartVO.setLowest((float) value);
        }
        // A bound of -1 turns off that side. The low check runs first, so a value can only ever
        // count as low or high, never both. A value exactly on a bound counts as normal. Example:
        // with bounds 4.0 and 7.0, 7.0 is normal and 7.1 is high.
        if (lowValue != -1 && (float) compareValue < (float) lowValue) {
            bgStatisticsChartVO.setLowCount(bgStatisticsChartVO.getLowCount() + 1);
        } else if (highValue != -1 && (float) compareValue > (float) highValue) {
            bgStatisticsChartVO.setHighCount(bgStatisticsChartVO.getHighCount() + 1);
        } else {
            bgStatisticsChartVO.setNormalCount(bgStatisticsChartVO.getNormalCount() + 1);
        }
        // The total rises on every call, so it always equals low plus normal plus high for that
        // bucket.
        bgStatisticsChartVO.setTotalCount(bgStatisticsChartVO.getTotalCount() + 1);
    }

    /**
     * A null type is passed to the DAO as a null filter instead of being turned into a string.
     * Records whose type is not 1 appear in the result as null entries, because of
     * convertToMedicalRecordVO.
     */
    public List<MedicalRecordVO> findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type, boolean isDemo) {
        String measureType = type == null ? null : String.valueOf(type.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findLastestMedicalRecordByMeasureType(measureType, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * Same conversion rules as the latest-record finder above, applied to the DAO's full list for
     * the type.
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType type, boolean isDemo) {
        String measureType = type == null ? null : String.valueOf(type.getValue());
        List<MedicalRecord> medicalRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(measureType, isDemo);
        List<MedicalRecordVO> medicalRecordVOs = convertToVO(medicalRecords);
        return medicalRecordVOs;
    }

    /**
     * The id is passed to the DAO as a string. The result is null when the record's measurement
     * type is not 1.
     */
    public MedicalRecordVO findMedicalRecordByMedicalRecordId(int id, boolean isDemo) {
        MedicalRecord medicalRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(String.valueOf(id), isDemo);
        MedicalRecordVO medicalRecordVO = convertToMedicalRecordVO(medicalRecord);
        return medicalRecordVO;
    }

    /**
     * Null type and null dates are passed through to the DAO's count query.
     */
    public int findMedicalRecordCount(boolean isDemo) {
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    /**
     * A null type is passed as a null filter, so it is handled the same way as
     * findMedicalRecordCount.
     */
    public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType type, boolean isDemo) {
        String measureType = type == null ? null : String.valueOf(type.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, null, null, isDemo);
    }

    /**
     * Maps 0 to 3 onto General, AC, PC and QC. Any other value falls back to General, so this
     * never returns null.
     */
    private PCLinkLibraryEnum.BloodGlucoseType convertBGSlot(int slotValue) {
        PCLinkLibraryEnum.BloodGlucoseType slot = PCLinkLibraryEnum.BloodGlucoseType.General;
        switch (slotValue) {
            case 0:
                slot = PCLinkLibraryEnum.BloodGlucoseType.General;
                break;
            case 1:
                slot = PCLinkLibraryEnum.BloodGlucoseType.AC;
                break;
            case 2:
                slot = PCLinkLibraryEnum.BloodGlucoseType.PC;
                break;
            case 3:
                slot = PCLinkLibraryEnum.BloodGlucoseType.QC;
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * Only measurement type 1 is converted, into a BGRecordVO carrying the status, system id,
     * extension id and content. Every other type returns null.
     */
    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
        MedicalRecordVO medicalRecordVO = null;
        switch (medicalRecord.getMeasurementType()) {
            case 1:
                medicalRecordVO = new BGRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                medicalRecordVO.setExtensionId(medicalRecord.getExtensionId());
                medicalRecordVO.setContent(medicalRecord.getContent());
                ((BGRecordVO) medicalRecordVO).setGlucose(medicalRecord.getValue1());
                ((BGRecordVO) medicalRecordVO).setSlot(convertBGSlot((int) medicalRecord.getValue4()));
                break;
            default:
                break;
        }
        return medicalRecordVO;
    }

    /**
     * Keeps the DAO's order and size; an unconverted record becomes a null element and is not
     * dropped.
     */
    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
        List<MedicalRecordVO> medicalRecordVOs = new ArrayList<>();
        for (MedicalRecord medicalRecord : medicalRecords) {
            medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
        }
        return medicalRecordVOs;
    }

}
