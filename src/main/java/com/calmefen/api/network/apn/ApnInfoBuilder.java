/*
 * Collects APN settings through chained setters and turns them into an ApnInfo. Nested enums map
 * typed choices to their stored form: AuthType to an int code, MvnoType to a key string, ApnType
 * to a type name, and Protocol to the text written into the protocol fields. The string fields are
 * public and the ApnInfo constructor reads them directly. The chosen ApnTypes are kept in a set
 * and joined into the type field only when build runs.
 */
package com.calmefen.api.network.apn;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ApnInfoBuilder {
    // Authentication type enum
    public enum AuthType {
        /**
         * NONE stores -1, the same value as the field default, so a builder never given an auth
         * type and one set to NONE produce the same authType.
         */
        NONE(-1),
        PAP(1),
        CHAP(2),
        PAP_OR_CHAP(3);

        private final int value;

        AuthType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MvnoType {
        /**
         * setMvno does not read NONE's empty value or description; it writes the empty strings
         * itself.
         */
        NONE("", ""),
        SPN("spn", "Operator Name"),
        IMSI("imsi", "IMSI prefix pattern"),
        GID("gid", "Group ID");

        private final String value;
        private final String matchDescription;

        MvnoType(String value, String matchDescription) {
            this.value = value;
            this.matchDescription = matchDescription;
        }

        public String getValue() {
            return value;
        }

        public String getMatchDescription() {
            return matchDescription;
        }

    }

    public enum ApnType {
        DEFAULT("default"),
        MMS("mms"),
        SUPL("supl"),
        HIPRI("hipri"),
        FOTA("fota"),
        CBS("cbs"),
        XCAP("xcap");

        /**
         * A null or empty set yields "default". Otherwise the names are joined with commas in the
         * HashSet's iteration order, so {MMS, DEFAULT} can give either "default,mms" or
         * "mms,default".
         */
        private static String convertToString(Set<ApnType> types) {
            if (types == null || types.isEmpty()) {
                return "default";
            }
            return types.stream()
                    .map(ApnType::getValue)
                    .collect(Collectors.joining(","));
        }

        private final String value;

        ApnType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Protocol {
        IPv4,
        IPv6,
        IPv4_V6;
        /**
         * IPv4 falls through to the default branch and yields "IP", the same text the protocol
         * fields start with.
         */
        public String toString() {
            switch (this) {
                case IPv6: return "IPV6";
                case IPv4_V6: return "IPV4V6";
                default: return "IP";
            }
        }
    }

    public String name;
    public String apn;
    public String proxy;
    public String port;
    public String user;
    public String password;
    public String server;
    public String mmsc;
    public String mcc;
    public String mnc;
    public int authType = -1;
    /**
     * build overwrites this from the types set, so a value assigned to the field directly is lost
     * once build runs.
     */
    public String type = "default";
    public String protocol = "IP";
    public String roamingProtocol = "IP";
    public String mmsProxy;
    public String mmsPort;
    public String mvnoType;
    public String mvnoMatchData;
    /**
     * A set, so adding the same ApnType twice keeps only one entry.
     */
    private Set<ApnType> types = new HashSet<>();

    public ApnInfoBuilder setName(String name) {
        this.name = name; return this;
    }

    public ApnInfoBuilder setApn(String apn) {
        this.apn = apn; return this;
    }

    public ApnInfoBuilder setProxy(String proxy) {
        this.proxy = proxy; return this;
    }

    public ApnInfoBuilder setPort(String port) {
        this.port = port; return this;
    }

    public ApnInfoBuilder setUser(String user) {
        this.user = user; return this;
    }

    public ApnInfoBuilder setPassword(String password) {
        this.password = password; return this;
    }

    public ApnInfoBuilder setServer(String server) {
        this.server = server; return this;
    }

    public ApnInfoBuilder setMmsc(String mmsc) {
        this.mmsc = mmsc; return this;
    }

    public ApnInfoBuilder setMcc(String mcc) {
        this.mcc = mcc; return this;
    }

    public ApnInfoBuilder setMnc(String mnc) {
        this.mnc = mnc; return this;
    }

    public ApnInfoBuilder setAuthType(AuthType type) {
        this.authType = type.getValue();
        return this;
    }

    /**
     * Adds rather than replaces: each call puts one more type into the comma list that build
     * produces later.
     */
    public ApnInfoBuilder setType(ApnType type) {
        this.types.add(type);
        return this;
    }

    public ApnInfoBuilder setProtocol(Protocol protocol) {
        this.protocol = protocol.toString();
        return this;
    }

    public ApnInfoBuilder setRoamingProtocol(Protocol protocol) {
        this.roamingProtocol = protocol.toString();
        return this;
    }

    public ApnInfoBuilder setMmsProxy(String mmsProxy) {
        this.mmsProxy = mmsProxy; return this;
    }

    public ApnInfoBuilder setMmsPort(String mmsPort) {
        this.mmsPort = mmsPort;  return this;
    }

    /**
     * For NONE, matchData is ignored and both fields become empty strings. For any other type,
     * matchData is stored as given, so GID with "A1" stores "gid" and "A1".
     */
    public ApnInfoBuilder setMvno(MvnoType type, String matchData) {
        if(type == MvnoType.NONE) {
            this.mvnoType = "";
            this.mvnoMatchData = "";
        } else {
            this.mvnoType = type.getValue();
            this.mvnoMatchData = matchData;
        }
        return this;
    }

    /**
     * Each call rebuilds type from the current set, so calling build again after more setType
     * calls returns a new ApnInfo with the longer list, while instances already built keep their
     * old value.
     */
    public ApnInfo build() {
        this.type = ApnType.convertToString(this.types);
        return new ApnInfo(this);
    }
}
