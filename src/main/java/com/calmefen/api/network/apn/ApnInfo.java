/*
 * Holds one APN record as strings plus an int id and an int auth type, created either from a
 * Bundle by fromBundle or from an ApnInfoBuilder. The two paths fill the fields differently.
 * fromBundle reads every key, including the id, and replaces missing or empty strings with the
 * literal text "NULL". The builder constructor copies the builder's public fields as they are and
 * leaves id at 0. Setters are private, so after creation outside code can only read the values,
 * and toString prints every field on its own line.
 */
package com.calmefen.api.network.apn;

import android.os.Bundle;

public class ApnInfo {

    /**
     * These are the Bundle keys that fromBundle reads; each one fills the field of the same
     * meaning.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_APN = "apn";
    public static final String KEY_PROXY = "proxy";
    public static final String KEY_PORT = "port";
    public static final String KEY_USER = "user";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SERVER = "server";
    public static final String KEY_MMSC = "mmsc";
    public static final String KEY_MCC = "mcc";
    public static final String KEY_MNC = "mnc";
    public static final String KEY_AUTH_TYPE = "authtype";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_ROAMING_PROTOCOL = "roaming_protocol";
    public static final String KEY_MMS_PROXY = "mmsproxy";
    public static final String KEY_MMS_PORT = "mmsport";
    public static final String KEY_MVNO_TYPE = "mvno_type";
    public static final String KEY_MVNO_MATCH_DATA = "mvno_match_data";


    /**
     * Stays at the default 0 when built from an ApnInfoBuilder, since the builder has no id;
     * fromBundle stores -1 when the key is absent.
     */
    private int id;
    private String name;
    private String apn;
    private String proxy;
    private String port;
    private String user;
    private String password;
    private String server;
    private String mmsc;
    private String mcc;
    private String mnc;
    /**
     * Numeric code as produced by ApnInfoBuilder.AuthType, where -1 means NONE; fromBundle also
     * uses -1 when the key is missing.
     */
    private int authType;
    /**
     * Comma-separated list of APN type names, in the form ApnInfoBuilder.build produces.
     */
    private String type;
    private String protocol;
    private String roamingProtocol;
    private String mmsProxy;
    private String mmsPort;
    private String mvnoType;
    private String mvnoMatchData;

    public int getId() { return id; }
    public String getName() { return name; }
    /**
     * Private, so only code inside this class, in practice fromBundle, can fill an instance field
     * by field.
     */
    private void setId(int id) { this.id = id; }
    private void setName(String name) { this.name = name; }
    public String getApn() { return apn; }
    private void setApn(String apn) { this.apn = apn; }
    public String getProxy() { return proxy; }
    private void setProxy(String proxy) { this.proxy = proxy; }
    public String getPort() { return port; }
    private void setPort(String port) { this.port = port; }
    public String getUser() { return user; }
    private void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    private void setPassword(String password) { this.password = password; }
    public String getServer() { return server; }
    private void setServer(String server) { this.server = server; }
    public String getMmsc() { return mmsc; }
    private void setMmsc(String mmsc) { this.mmsc = mmsc; }
    public String getMcc() { return mcc; }
    private void setMcc(String mcc) { this.mcc = mcc; }
    public String getMnc() { return mnc; }
    private void setMnc(String mnc) { this.mnc = mnc; }
    public int getAuthType() { return authType; }
    private void setAuthType(int authType) { this.authType = authType; }
    public String getType() { return type; }
    private void setType(String type) { this.type = type; }
    public String getProtocol() { return protocol; }
    private void setProtocol(String protocol) { this.protocol = protocol; }
    public String getMmsProxy() { return mmsProxy; }
    private void setMmsProxy(String mmsProxy) { this.mmsProxy = mmsProxy; }
    public String getMmsPort() { return mmsPort; }
    private void setMmsPort(String mmsPort) { this.mmsPort = mmsPort; }
    public String getRoamingProtocol() { return roamingProtocol; }
    private void setRoamingProtocol(String roamingProtocol) { this.roamingProtocol = roamingProtocol; }
    public String getMvnoType() { return mvnoType; }
    private void setMvnoType(String mvnoType) { this.mvnoType = mvnoType; }
    public String getMvnoMatchData() { return mvnoMatchData; }
    private void setMvnoMatchData(String mvnoMatchData) { this.mvnoMatchData = mvnoMatchData; }

    /**
     * Used only by fromBundle, which then fills the fields through the private setters.
     */
    private ApnInfo() {}

    /**
     * Copies the builder's public fields directly with no checks or defaults, so null strings stay
     * null, unlike the fromBundle path. type takes whatever builder.type holds at this moment,
     * because the types collected by setType are joined into it only when build runs.
     */
    public ApnInfo(ApnInfoBuilder builder) {
        this.name = builder.name;
        this.apn = builder.apn;
        this.proxy = builder.proxy;
        this.port = builder.port;
        this.user = builder.user;
        this.password = builder.password;
        this.server = builder.server;
        this.mmsc = builder.mmsc;
        this.mcc = builder.mcc;
        this.mnc = builder.mnc;
        this.authType = builder.authType;
        this.type = builder.type;
        this.protocol = builder.protocol;
        this.roamingProtocol = builder.roamingProtocol;
        this.mmsProxy = builder.mmsProxy;
        this.mmsPort = builder.mmsPort;
        this.mvnoType = builder.mvnoType;
        this.mvnoMatchData = builder.mvnoMatchData;
    }

    /**
     * Int fields fall back to -1 when their key is absent. For example, a Bundle with only
     * apn="internet" gives id -1, authType -1, apn "internet", and "NULL" in every other string
     * field.
     */
    public static ApnInfo fromBundle(Bundle bundle) {
        ApnInfo apnInfo = new ApnInfo();

        apnInfo.setId(bundle.getInt(KEY_ID, -1));
        apnInfo.setName(getStringOrNull(bundle, KEY_NAME));
        apnInfo.setApn(getStringOrNull(bundle, KEY_APN));
        apnInfo.setProxy(getStringOrNull(bundle, KEY_PROXY));
        apnInfo.setPort(getStringOrNull(bundle, KEY_PORT));
        apnInfo.setUser(getStringOrNull(bundle, KEY_USER));
        apnInfo.setPassword(getStringOrNull(bundle, KEY_PASSWORD));
        apnInfo.setServer(getStringOrNull(bundle, KEY_SERVER));
        apnInfo.setMmsc(getStringOrNull(bundle, KEY_MMSC));
        apnInfo.setMcc(getStringOrNull(bundle, KEY_MCC));
        apnInfo.setMnc(getStringOrNull(bundle, KEY_MNC));
        apnInfo.setAuthType(bundle.getInt(KEY_AUTH_TYPE, -1));
        apnInfo.setType(getStringOrNull(bundle, KEY_TYPE));
        apnInfo.setProtocol(getStringOrNull(bundle, KEY_PROTOCOL));
        apnInfo.setMmsProxy(getStringOrNull(bundle, KEY_MMS_PROXY));
        apnInfo.setMmsPort(getStringOrNull(bundle, KEY_MMS_PORT));
        apnInfo.setRoamingProtocol(getStringOrNull(bundle, KEY_ROAMING_PROTOCOL));
        apnInfo.setMvnoType(getStringOrNull(bundle, KEY_MVNO_TYPE));
        apnInfo.setMvnoMatchData(getStringOrNull(bundle, KEY_MVNO_MATCH_DATA));

        return apnInfo;
    }

    /**
     * Returns the four-letter text "NULL", not a null reference, for a missing key or an empty
     * string, so getters on a fromBundle result never return null or "".
     */
    private static String getStringOrNull(Bundle bundle, String key) {
        String value = bundle.getString(key);
        return (value == null || value.isEmpty()) ? "NULL" : value;
    }

    @Override
    public String toString() {
        // Instances made by the builder can hold real nulls, which print as 'null', whereas
        // instances from fromBundle print 'NULL' for the same gaps; authType is the one field
        // printed without quotes.
        return "ApnInfo {\n" +
                "  id='" + id + "'\n" +
                "  name='" + name + "'\n" +
                "  apn='" + apn + "'\n" +
                "  mcc='" + mcc + "'\n" +
                "  mnc='" + mnc + "'\n" +
                "  proxy='" + proxy + "'\n" +
                "  port='" + port + "'\n" +
                "  type='" + type + "'\n" +
                "  user='" + user + "'\n" +
                "  password='" + password + "'\n" +
                "  authType=" + authType + "\n" +
                "  server='" + server + "'\n" +
                "  mmsc='" + mmsc + "'\n" +
                "  mmsProxy='" + mmsProxy + "'\n" +
                "  mmsPort='" + mmsPort + "'\n" +
                "  protocol='" + protocol + "'\n" +
                "  roamingProtocol='" + roamingProtocol + "'\n" +
                "  mvnoType='" + mvnoType + "'\n" +
                "  mvnoMatchData='" + mvnoMatchData + "'\n" +
                '}';
    }
}
