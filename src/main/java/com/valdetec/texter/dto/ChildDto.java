/*
 * Adds a non-null device_id long column to the base record, which Contact and Conversation extend.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

public class ChildDto extends BasicDto {
    @DatabaseUtil.DatabaseColumn(column = "device_id", type = "LONG NOT NULL")
    public long deviceId;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }
}
