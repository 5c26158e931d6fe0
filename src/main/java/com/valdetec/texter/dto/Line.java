package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.io.Serializable;

/**
 * Stored as a row of the "lines" table; each annotated field maps to the column named in its
 * annotation.
 */
@DatabaseUtil.DatabaseTable(name = "lines")
public class Line implements Serializable {

    private static final long serialVersionUID = -6316422932111352244L;
    /**
     * Table description built from this class's annotations when the class loads.
     */
    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(Line.class);

    @DatabaseUtil.DatabaseColumn(column = "line_id", type = "LONG")
    private long lineId;
    @DatabaseUtil.DatabaseColumn(column = "phone_number", type = "VARCHAR(500)")
    private String phoneNumber;
    @DatabaseUtil.DatabaseColumn(column = "display_name", type = "VARCHAR(500)")
    private String displayName;

    /**
     * Leaves lineId at 0 and both strings null.
     */
    public Line() {

    }

    /**
     * Public constructor used to create Line with phoneNumber, and displayName.
     * 
     * @param phoneNumber
     * @param displayName
     */
    public Line(String phoneNumber, String displayName) {
        // lineId is not set here and stays 0.
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
    }

    /**
     * Public constructor.
     * 
     * @param lineId
     * @param phoneNumber
     * @param displayName
     */
    public Line(long lineId, String phoneNumber, String displayName) {
        this.lineId = lineId;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
    }

    /**
     * Getter for lineId.
     * 
     * @return long
     */
    public long getLineId() {
        return lineId;
    }

    /**
     * Getter for phoneNumber.
     * 
     * @return String
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Getter for displayName.
     * 
     * @return String
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Setter for lineId.
     * 
     * @param lineId
     */
    public void setLineId(long lineId) {
        this.lineId = lineId;
    }

    /**
     * Setter for phoneNumber.
     * 
     * @param phoneNumber
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Setter for displayName.
     * 
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Override for toString
     */
    @Override
    public String toString() {
        final String LINE = "\n";
        // Each part goes on its own line; a null name or number prints as "null".
        return "==> Line details:" + LINE + "Display Name: " + displayName + LINE + "Phone Number: " + phoneNumber + LINE + "LineId: " + lineId;
    }

}
