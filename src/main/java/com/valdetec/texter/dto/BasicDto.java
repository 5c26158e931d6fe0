/*
 * Base record holding two keys: _id, an autoincrement primary key column, and id, a separate
 * non-null long column.
 */
package com.valdetec.texter.dto;

import android.provider.BaseColumns;

import com.valdetec.texter.util.DatabaseUtil;

import java.io.Serializable;

public abstract class BasicDto implements BaseColumns, Serializable {
	public static final int UNDEFINED_ID = -1;

	@DatabaseUtil.DatabaseColumn(column = BaseColumns._ID, type = "INTEGER PRIMARY KEY AUTOINCREMENT")
	public int _id;

	/**
	 * Starts at UNDEFINED_ID, -1, until setId assigns another value.
	 */
	@DatabaseUtil.DatabaseColumn(column = "id", type = "LONG NOT NULL")
	private long id = UNDEFINED_ID;

	public BasicDto() {
		super();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "BasicDto{" +
				"_id=" + _id +
				", id=" + id +
				'}';
	}
}
