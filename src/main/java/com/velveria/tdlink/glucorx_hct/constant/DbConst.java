/*
 * Holds the fixed SQL text for the app's local SQLite database: the file name, the schema version,
 * CREATE statements for seven tables, default rows for the setting table, and update and insert
 * scripts named for versions 2 and 3. It also holds four arrays, aligned by index, that describe
 * tele health sites. Every member is a static final constant. Strings that embed
 * PreferenceDefaultValue values are built once, when the class initializes. Settings are keyed by
 * conf_name, and conf_value_type selects which value column holds each setting's value.
 */
package com.velveria.tdlink.glucorx_hct.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Has no instance state; every member is read statically.
 */
public class DbConst {
	public static final String DATABASE_NAME = "GlocoRxHct.db";
	
	/**
	 * Current schema version; the upgrade scripts below are named for versions 2 and 3, the steps
	 * up to this number.
	 */
	public static final int DATABASE_VERSION = 3;
	
	/**
	 * Seven statements, one per array element, each CREATE TABLE IF NOT EXISTS, so running them
	 * against a database that already has a table leaves that table and its columns as they are
	 * instead of failing. Every table has an AUTOINCREMENT _id primary key. In medical_record,
	 * value_1 to value_4 are NOT NULL with default 0, while value_5 to value_8 may hold NULL.
	 * medical_record_note.medical_record_id has no FOREIGN KEY clause, so SQLite does not check
	 * that the record exists. device_mac is UNIQUE in both meter profile tables, which allows one
	 * row per address. tele_health_system_url.encryption defaults to 1.
	 */
	public static final String[] CREATE_TABLES_SQL = new String [] {
		/* ====================================
		 * Medical record table
		 * -----------------------------------
		 * (0) id: Primary key
		 * (1) m_type: MeasureType
		 * (2) m_datetime: Date and time
		 * (3) value_n: n number value
		 * (4) type1: Type 1
		 * (5) type2: Type 2
		 * (6) measure_slot: Measure slot
		 * (7) meter_profile_id: Meter profile primary key
		 * (8) raw_data: 
		 * (9) rec_status, rec_status2: Record status
		 * (10) data_sys_id: 
		 * (11) gid: 
		 * (12) pid: 
	     * (13) isdemo: is the demo data or not
	     * (14) extension_id: Extension id, default 1
	     * (15) content:
		 * ==================================== */
		" CREATE TABLE IF NOT EXISTS medical_record (" +
		" _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
		" m_type INTEGER          NOT NULL DEFAULT 0," +
		" m_datetime INTEGER          NOT NULL," +
		" value_1 REAL             NOT NULL DEFAULT 0," +
		" value_2 REAL             NOT NULL DEFAULT 0," +
		" value_3 REAL             NOT NULL DEFAULT 0," +
		" value_4 REAL             NOT NULL DEFAULT 0," +
		" value_5 REAL             DEFAULT 0," +
		" value_6 REAL             DEFAULT 0," +
		" value_7 REAL             DEFAULT 0," +
		" value_8 REAL             DEFAULT 0," +
		" type1 INTEGER          NOT NULL," +
		" type2 INTEGER          NOT NULL," +
		" measure_slot INTEGER," +
		" meter_profile_id INTEGER          NOT NULL," +
		" raw_data TEXT," +
		" rec_status INTEGER          NOT NULL DEFAULT 0," +
		" rec_status2 INTEGER          NOT NULL DEFAULT 0," +
		" data_sys_id TEXT," +
		" gid TEXT," +
		" pid TEXT," +
		" isdemo INTEGER          NOT NULL DEFAULT 0," +
		" extension_id INTEGER          NOT NULL DEFAULT 1," +
        " content TEXT);",
	
		/* ====================================
		 * Hba1c table
		 * -----------------------------------
		 * (0) id: Primary key
		 * (1) m_datetime: Date and time
		 * (2) value: Hba1c value
		 * (3) isdemo: is demo data or not
		 * ==================================== */
		" CREATE TABLE IF NOT EXISTS hba1c (" +
		" _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
		" m_datetime INTEGER          NOT NULL," +
		" value REAL             NOT NULL DEFAULT 0," +
		"isdemo INTEGER          NOT NULL DEFAULT 0);",
		
		/* ====================================
		 * Setting table
		 * -----------------------------------
		 * (0) id: Primary key
		 * (1) conf_name: Configure name
		 * (2) conf_value_type: Configure value type
		 * (3) conf_int_value, conf_str_value, conf_ft_value, conf_byte_value: Configure value
		 * ==================================== */
		" CREATE TABLE IF NOT EXISTS setting (" +
		" _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
		" conf_name TEXT             NOT NULL UNIQUE," +
		" conf_value_type INTEGER          NOT NULL," +
		" conf_int_value INTEGER," +
		" conf_str_value TEXT," +
		" conf_ft_value REAL," +
		" conf_byte_value BLOB );" +
		"	",
		
		/* ====================================
		 * Medical record note table
		 * -----------------------------------
		 * (0) id: Primary key
		 * (1) medical_record_id: Reference medical record id
		 * (2) category: Category
		 * (3) isdemo: is demo data or not
		 * (4) content: Text value
		 * ==================================== */
		" CREATE TABLE IF NOT EXISTS medical_record_note (" +
		" _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
		" medical_record_id INTEGER          NOT NULL," +
		" category INTEGER          NOT NULL," +
		" isdemo INTEGER          NOT NULL DEFAULT 0," +
		" content TEXT             NOT NULL );" +
		"	",

		/* ====================================
		 * Meter profile table
		 * -----------------------------------
		 * (0) id: Primary key
		 * (1) device_type: Device type
		 * (2) device_id: Device id
		 * (3) device_mac: Device mac address
		 * (4) last_import: Last import data time
		 * ==================================== */
		" CREATE TABLE IF NOT EXISTS meter_profile (" +
		" _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
		" device_type TEXT             NOT NULL," +
		" device_id TEXT             NOT NULL," +
		" device_mac TEXT             NOT NULL UNIQUE," +
		" last_import BLOB );" +
		"	",
		
				
		/* ====================================
		 * demo_meter_profile table
		 * -----------------------------------
		 * (0) id: Primary key
		 * (1) device_type: Device type
		 * (2) device_id: Device id
		 * (3) device_mac: Device mac address
		 * (4) last_import: Last import data time
		 * ==================================== */
		" CREATE TABLE IF NOT EXISTS demo_meter_profile (" +
		" _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
		" device_type TEXT             NOT NULL," +
		" device_id TEXT             NOT NULL," +
		" device_mac TEXT             NOT NULL UNIQUE," +
		" last_import BLOB );" +
		"	",

		/* ====================================
		 * Tele health system url table
		 * -----------------------------------
		 * (0) id: Primary key
		 * (1) site_name: Tele health site name
		 * (2) url: Tele health system url
		 * (3) encryption: Tele health system encryption method. 0 or 1
		 * (4) encryption_key: Tele health system key value
		 * ==================================== */
		" CREATE TABLE IF NOT EXISTS tele_health_system_url (" +
		" _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
		" site_name TEXT             NOT NULL," +
		" url TEXT             NOT NULL," +
		" encryption INTEGER          NOT NULL DEFAULT 1," + 
		" encryption_key BLOB );" +
		"	"
	};
    
	/**
	 * One string holding many INSERT statements, each ended by a semicolon; a runner that stopped
	 * after the first statement would insert only the HEIGHT row. Every row keeps one pairing:
	 * conf_value_type 0 with conf_int_value, 1 with conf_str_value, and 2 with conf_ft_value.
	 * Values are written as quoted text, and SQLite's column affinity stores '170' in the INTEGER
	 * column as the integer 170. Because conf_name is UNIQUE, running this on a table that already
	 * holds any of these names raises a constraint error for that row.
	 */
	public static final String DEFAULT_SETTING_SQL = " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '170');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('GENDER_TYPE', 1, '0');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('GLUCOSE_UNIT', 1, '1');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('HBA1C_UNIT', 1, '0');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('CHOL_UNIT', 1, '0');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('UA_UNIT', 1, '1');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('INIT_EMAIL', 1, '');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('INIT_PHONE', 1, '');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('INIT_FIRSTNAME', 1, '');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
            + " VALUES('INIT_LASTNAME', 1, '');"
            + " INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  "
            + " VALUES('HBA1C_HIGH', 2, '" + PreferenceDefaultValue.HBA1C_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_ft_value) "
            	+ " VALUES('KT_HIGH', 2, '" + PreferenceDefaultValue.KT_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_ft_value) "
            	+ " VALUES('KT_LOW', 2, '" + PreferenceDefaultValue.KT_LOW + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_ft_value) "
            	+ " VALUES('HB_LOW', 2, '" + PreferenceDefaultValue.HB_LOW + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_ft_value) "
            	+ " VALUES('HB_HIGH', 2, '" + PreferenceDefaultValue.HB_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_ft_value) "
            	+ " VALUES('LACTATE_HIGH', 2, '" + PreferenceDefaultValue.LACTATE_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_ft_value) "
            	+ " VALUES('CHOL_HIGH', 2, '" + PreferenceDefaultValue.CHOL_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_ft_value) "
            	+ " VALUES('UA_HIGH', 2, '" + PreferenceDefaultValue.UA_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('AC_TARGET_LOW', 0, '" + PreferenceDefaultValue.AC_TARGET_LOW + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('AC_TARGET_HIGH', 0, '" + PreferenceDefaultValue.AC_TARGET_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('PC_TARGET_LOW', 0, '" + PreferenceDefaultValue.PC_TARGET_LOW + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('PC_TARGET_HIGH', 0, '" + PreferenceDefaultValue.PC_TARGET_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
	            	+ ", conf_value_type, conf_int_value) "
	            + " VALUES('GEN_TARGET_LOW', 0, '" + PreferenceDefaultValue.GEN_TARGET_LOW + "');"
	        + " INSERT INTO setting ( conf_name"
	            	+ ", conf_value_type, conf_int_value) "
	            + " VALUES('GEN_TARGET_HIGH', 0, '" + PreferenceDefaultValue.GEN_TARGET_HIGH + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('AC_LOW_POS', 0, '" + PreferenceDefaultValue.AC_LOW_POS + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('AC_HIGH_POS', 0, '" + PreferenceDefaultValue.AC_HIGH_POS + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('PC_LOW_POS', 0, '" + PreferenceDefaultValue.PC_LOW_POS + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('PC_HIGH_POS', 0, '" + PreferenceDefaultValue.PC_HIGH_POS + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('GEN_LOW_POS', 0, '" + PreferenceDefaultValue.GEN_LOW_POS + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_int_value) "
            	+ " VALUES('GEN_HIGH_POS', 0, '" + PreferenceDefaultValue.GEN_HIGH_POS + "');"
            + " INSERT INTO setting ( conf_name"
            		+ ", conf_value_type, conf_str_value) "
            	+ " VALUES('SHEALTH_SW', 1, '" + "0" + "');"
            + " INSERT INTO setting ( conf_name"
        		+ ", conf_value_type, conf_str_value) "
            	+ " VALUES('SHEALTH_AUTO_SW', 1, '" + "0" + "');";
    
	/**
	 * Resets AC_TARGET_LOW to the current default, replacing any value stored in that row. If no
	 * row has this conf_name, the UPDATE changes nothing and raises no error.
	 */
	public static final String UPGRADE_V2_SQL_SCRIPTS = " UPDATE setting SET conf_int_value=" 
    		+ "'" + PreferenceDefaultValue.AC_TARGET_LOW.toString() + "' WHERE conf_name='AC_TARGET_LOW';";
    /**
     * Performs the same reset for AC_TARGET_HIGH. Each V2 script is a separate string holding one
     * statement, covering the low and high targets of the AC, PC and GEN pairs.
     */
    public static final String UPGRADE_V2_SQL_SCRIPTS2 = " UPDATE setting SET conf_int_value=" 
    		+ "'" + PreferenceDefaultValue.AC_TARGET_HIGH.toString() + "' WHERE conf_name='AC_TARGET_HIGH';";
    /**
     * Resets PC_TARGET_LOW through conf_int_value, the column DEFAULT_SETTING_SQL pairs with type
     * 0.
     */
    public static final String UPGRADE_V2_SQL_SCRIPTS3 = " UPDATE setting SET conf_int_value=" 
    		+ "'" + PreferenceDefaultValue.PC_TARGET_LOW.toString() + "' WHERE conf_name='PC_TARGET_LOW';";
    /**
     * Resets PC_TARGET_HIGH the same way; the value comes from toString() on the default, placed
     * in single quotes.
     */
    public static final String UPGRADE_V2_SQL_SCRIPTS4 = " UPDATE setting SET conf_int_value=" 
    		+ "'" + PreferenceDefaultValue.PC_TARGET_HIGH.toString() + "' WHERE conf_name='PC_TARGET_HIGH';";
    /**
     * Resets GEN_TARGET_LOW to its current default.
     */
    public static final String UPGRADE_V2_SQL_SCRIPTS5 = " UPDATE setting SET conf_int_value=" 
    		+ "'" + PreferenceDefaultValue.GEN_TARGET_LOW.toString() + "' WHERE conf_name='GEN_TARGET_LOW';";
    /**
     * Resets GEN_TARGET_HIGH, the last of the six V2 resets.
     */
    public static final String UPGRADE_V2_SQL_SCRIPTS6 = " UPDATE setting SET conf_int_value=" 
    		+ "'" + PreferenceDefaultValue.GEN_TARGET_HIGH.toString() + "' WHERE conf_name='GEN_TARGET_HIGH';";
	
    /**
     * Adds the KT_LOW row as type 2 with a float value. DEFAULT_SETTING_SQL inserts KT_LOW too,
     * and conf_name is UNIQUE, so this insert succeeds only where the setting table does not yet
     * hold that name.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS = " INSERT INTO setting ( conf_name"
		+ ", conf_value_type, conf_ft_value) "
		+ " VALUES('KT_LOW', 2, '" + PreferenceDefaultValue.KT_LOW + "');";
    /**
     * Overwrites the stored KT_HIGH float through conf_ft_value, matching the type 2 pairing in
     * the defaults.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS2 = " UPDATE setting SET conf_ft_value=" 
    		+ "'" + PreferenceDefaultValue.KT_HIGH.toString() + "' WHERE conf_name='KT_HIGH';";
	
    /**
     * Begins six inserts that add the low and high position rows for AC, PC and GEN as type 0
     * integers. Each one meets the UNIQUE rule on conf_name if its name already exists.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS3 = " INSERT INTO setting ( conf_name"
		+ ", conf_value_type, conf_int_value) "
		+ " VALUES('AC_LOW_POS', 0, '" + PreferenceDefaultValue.AC_LOW_POS + "');";
    /**
     * Adds AC_HIGH_POS, the partner of the AC_LOW_POS row above.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS4 = " INSERT INTO setting ( conf_name"
		+ ", conf_value_type, conf_int_value) "
		+ " VALUES('AC_HIGH_POS', 0, '" + PreferenceDefaultValue.AC_HIGH_POS + "');";
    /**
     * Adds PC_LOW_POS with its integer default.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS5 = " INSERT INTO setting ( conf_name"
		+ ", conf_value_type, conf_int_value) "
		+ " VALUES('PC_LOW_POS', 0, '" + PreferenceDefaultValue.PC_LOW_POS + "');";
    /**
     * Adds PC_HIGH_POS with its integer default.
     */
    public static final String UPGRADE_V3_SQL_SCRIPTS6 = " INSERT INTO setting ( conf_name"
		+ ", conf_value_type, conf_int_value) "
		+ " VALUES('PC_HIGH_POS', 0, '" + PreferenceDefaultValue.PC_HIGH_POS + "');";
	/**
	 * Adds GEN_LOW_POS; like the others, its value is fixed when the class initializes.
	 */
	public static final String UPGRADE_V3_SQL_SCRIPTS7 = " INSERT INTO setting ( conf_name"
		+ ", conf_value_type, conf_int_value) "
		+ " VALUES('GEN_LOW_POS', 0, '" + PreferenceDefaultValue.GEN_LOW_POS + "');";
	/**
	 * Adds GEN_HIGH_POS, the last of the V3 statements.
	 */
	public static final String UPGRADE_V3_SQL_SCRIPTS8 = " INSERT INTO setting ( conf_name"
		+ ", conf_value_type, conf_int_value) "
		+ " VALUES('GEN_HIGH_POS', 0, '" + PreferenceDefaultValue.GEN_HIGH_POS + "');";
	
    //Tele health system key
    public static final List<byte[]> TELE_HEALTH_ENCRYPTION_KEYS = Arrays.asList(
            new byte[16],
            new byte[16],
            null,
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            null,
            null,
            new byte[16],
            null,
            null,
            null,
            null,
            new byte[16],
            null);
    /**
     * Holds 0 or 1 for each of the 16 sites and matches the key list above index by index: every 1
     * sits where the list has a 16-byte array, and every 0 where it has null. For example, index 2
     * is 0 with a null key, and index 3 is 1 with a key. Changing one side without the other
     * breaks that pairing.
     */
    public static final int[] TELE_HEALTH_ENCRYPTIONS = new int[]{
        1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0
    };
    /**
     * Sixteen display names in the same order as TELE_HEALTH_URLS, TELE_HEALTH_ENCRYPTIONS and the
     * key list, so entry i of each array describes the same site. Adding or removing a site means
     * editing all four arrays at the same position.
     */
    public static final String[] TELE_HEALTH_SITE_NAMES = new String[]{
        "Northwind US",
        "Northwind Suisse",
        "Northwind China",
        "Northwind China 2",
        "Northwind Hong Kong",
        "test_site",
        "Northwind Taiwan",
        "Northwind Taiwan 2",
        "Northwind Taiwan 3",
        "Northwind Taiwan 4",
        "Northwind Taiwan 5",
        "Northwind Taiwan 6",
        "Northwind Taiwan 7",
        "Northwind UAE",
        "Sample Plan",
        "Acme demo site"};
    /**
     * Sixteen gateway addresses, aligned by index with the site names. The same address appears at
     * more than one index, so an address alone does not identify a site.
     */
    public static final String[] TELE_HEALTH_URLS = new String[]{
        "https://telehealth-us.example/DeliverData/GatewayAPI.aspx",
        "https://telehealth-ch.example/DeliverData/GatewayAPI.aspx",
        "https://203.0.113.10/DeliverData/GatewayAPI.aspx",
        "https://care-cn.example/DeliverData/GetGatewayData.aspx",
        "https://telehealth-tw.example/DeliverData/GatewayAPI.aspx",	
        "https://203.0.113.20/Test/DeliverData/GatewayAPI.aspx",
        "https://telehealth-tw.example/DeliverData/GatewayAPI.aspx",
        "https://www.meter-vendor.example/DeliverData/GetGatewayData.aspx",	
        "https://www.meter-vendor.example/partner/DeliverData/GetGatewayData.aspx",
        "https://partner-a.example:82/DeliverData/GetGatewayData.aspx",  
        "https://gw.partner-b.example/PartnerB/DeliverData/GetGatewayData.aspx",
        "https://203.0.113.30/DeliverData/GetGatewayData.aspx",
        "https://203.0.113.40/DeliverData/GetGatewayData.aspx",
        "https://telehealth-ae.example/DeliverData/GatewayAPI.aspx",
        "https://telehealth-plan.example/DeliverData/GatewayAPI.aspx",
        "https://203.0.113.20/demo/DeliverData/GatewayAPI.aspx"};
}
