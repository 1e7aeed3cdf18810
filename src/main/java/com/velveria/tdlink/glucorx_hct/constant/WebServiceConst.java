/*
 * Holds the login pairs, namespaces, endpoint paths and function codes for three web service
 * groups, named STUDIO_A, HONG_KONG and 99jko. Each group has its own account, password, namespace
 * and path. STUDIO_A and HONG_KONG share one namespace, and all three share the same path.
 */
package com.velveria.tdlink.glucorx_hct.constant;

public class WebServiceConst {
    public static final String AP_ACCOUNT = "ap_user";
    public static final String AP_PASSWORD = "AP_PASSWORD_PLACEHOLDER";
    public static final String GROUP_ACCOUNT_STUDIO_A = "group_user_a";
    public static final String GROUP_PASSWORD_STUDIO_A = "GROUP_PASSWORD_A_PLACEHOLDER";
    public static final String GROUP_ACCOUNT_HONG_KONG = "group_user_b";
    public static final String GROUP_PASSWORD_HONG_KONG = "GROUP_PASSWORD_B_PLACEHOLDER";
    public static final String GROUP_ACCOUNT_99jko = "group_user_c";
    public static final String GROUP_PASSWORD_99jko = "GROUP_PASSWORD_C_PLACEHOLDER";

    public static final String NAMESPACE_STUDIO_A = "http://www.service-a.example/";
    public static final String NAMESPACE_HONG_KONG = "http://www.service-a.example/";
    public static final String NAMESPACE_99jko = "http://www.service-b.example/";

    public static final String METHOD_DATA_INTER_CHANGE = "DataInterchange";
    public static final String ID_DATA_INTER_CHANGE = "ID_DATA_INTER_CHANGE";
    /**
     * Each path begins with a slash and carries no host, so it has to be joined to a base address
     * without adding a second separator.
     */
    public static final String URL_EXTRA_STUDIO_A = "/WebService/WS_DataInterchangeService.asmx";
    public static final String URL_EXTRA_HONG_KONG = "/WebService/WS_DataInterchangeService.asmx";
    public static final String URL_EXTRA_99jko = "/WebService/WS_DataInterchangeService.asmx";

    /**
     * Function codes are fixed strings, so their letter and zero-padded digits must be kept
     * exactly as written.
     */
    public static final String NEW_ACCOUNT_FUNC = "A0001";
    public static final String ADD_METER_FUNC = "A0002";
    public static final String CAREGIVER_FUNC = "A0005";
    public static final String CAREGIVER_01 = "Caregiver01";

}
