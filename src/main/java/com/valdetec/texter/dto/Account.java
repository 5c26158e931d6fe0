/*
 * Holds one stored account: its device, operator and user ids, the API and portal base URLs,
 * region, session key, phone number, display name and flags. Fields carrying a DatabaseColumn
 * annotation are mapped to columns of the same name through DatabaseUtil, while the four token,
 * line and operator fields have no annotation and are plain properties. The nested Type enum turns
 * the stored int back into a value through fromValue, and the getters and setters only read and
 * write fields.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.io.Serializable;

/**
 * Row of the "account" table. Booleans are stored as 1 or 0 and the type as its value; the unique
 * index on device_id, operator_id and type is added by DbSchema.
 */
@DatabaseUtil.DatabaseTable(name = "account")
public class Account implements Serializable {

    /**
     * Changing this number makes instances serialized under the old number fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = 2398140752385516614L;

    /**
     * Built once from the class when Account is first loaded; it is public and not final, so any
     * reassignment is seen by every user of Account.db.
     */
    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(Account.class);

    /**
     * ADMIN is 0, so a stored 0 reads back as the default type AccountComponent assigns.
     */
    public enum Type {
        ADMIN(0),
        OPERATOR(1);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null for a null or unknown value.
         */
        public static Type fromValue(Integer value) {
            // Needed because unboxing a null Integer in the int overload would throw a
            // NullPointerException.
            if (value == null) {
                return null;
            }
            return fromValue(value.intValue());
        }

        /**
         * Scans values() in declaration order, so 0 gives ADMIN, 1 gives OPERATOR and any other
         * int, such as 2 or -1, gives null.
         */
        public static Type fromValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Boxed, so a newly built Account has a null id until setId is called, unlike the primitive
     * ids, which start at 0.
     */
    @DatabaseUtil.DatabaseColumn(column = "_id", type = "INTEGER PRIMARY KEY AUTOINCREMENT")
    private Integer id;

    @DatabaseUtil.DatabaseColumn(column = "device_id", type = "LONG")
    private long deviceId;

    @DatabaseUtil.DatabaseColumn(column = "operator_id", type = "LONG")
    private long operatorId;

    /**
     * Can hold null, which is what fromValue returns for a stored number that matches no constant.
     */
    @DatabaseUtil.DatabaseColumn(column = "type", type = "INT")
    private Type type;

    /**
     * A new Account starts inactive (false) until setActive is called.
     */
    @DatabaseUtil.DatabaseColumn(column = "active", type = "INT")
    private boolean active;

    @DatabaseUtil.DatabaseColumn(column = "api_base_url", type = "VARCHAR(500)")
    private String apiBaseUrl;

    @DatabaseUtil.DatabaseColumn(column = "portal_base_url", type = "VARCHAR(500)")
    private String portalBaseUrl;

    @DatabaseUtil.DatabaseColumn(column = "region_code", type = "VARCHAR(10)")
    private String regionCode;

    @DatabaseUtil.DatabaseColumn(column = "session_key", type = "VARCHAR(500)")
    private String sessionKey;

    @DatabaseUtil.DatabaseColumn(column = "user_id", type = "LONG")
    private long userId;

    @DatabaseUtil.DatabaseColumn(column = "phone_number", type = "VARCHAR(500)")
    private String phoneNumber;

    @DatabaseUtil.DatabaseColumn(column = "d_name", type = "VARCHAR(500)")
    private String displayName;

    /**
     * The column string is the exact name this field maps to, so changing it points the field at a
     * different column.
     */
    @DatabaseUtil.DatabaseColumn(column = "mms_endabled", type = "INT")
    private boolean mmsEnabled;

    /**
     * auth0_token, refresh_token, default_line and operator_enabled are added to the table by
     * DbSchema.upgrade24, which runs after the upgrades that create the table from this class, so
     * they carry no column annotation here.
     */
    private String auth0Token;

    private String refreshToken;

    private Long defaultLine;

    private boolean operatorEnabled;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public String getPortalBaseUrl() {
        return portalBaseUrl;
    }

    public void setPortalBaseUrl(String portalBaseUrl) {
        this.portalBaseUrl = portalBaseUrl;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean ismmsEnabled() {
        return mmsEnabled;
    }

    public void setmmsEnabled(boolean mmsEnabled) {
        this.mmsEnabled = mmsEnabled;
    }

    public String getAuth0Token() {
        return auth0Token;
    }

    public void setAuth0Token(String auth0Token) {
        this.auth0Token = auth0Token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Boxed so that "no default line" can be held as null rather than as 0.
     */
    public Long getDefaultLine() {
        return defaultLine;
    }

    public void setDefaultLine(Long defaultLine) {
        this.defaultLine = defaultLine;
    }

    public boolean isOperatorEnabled() {
        return operatorEnabled;
    }

    public void setOperatorEnabled(boolean operatorEnabled) {
        this.operatorEnabled = operatorEnabled;
    }
}
