/*
 * Stores and reads Line rows through the inherited list and save, converting between cursor rows
 * and Line objects with its own mapper, which covers only line_id, phone_number and display_name.
 * Saves and getByLineId match on line_id, while get matches on the id column.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Line;
import com.valdetec.texter.util.DatabaseUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class LinesLocalController extends
		AbstractSynchronizedLocalController<Line> {

	public LinesLocalController(Context context) {
		super(context);
	}
	
	/**
	 * The selection is on line_id, so the match uses the line's lineId rather than its local id.
	 */
	public int save(Line line) {
		return save(line, "line_id = ?", 
				new String[] { Long.toString(line.getLineId())});
	}
	
	public List<Line> getAllLines() {
		return list(null, null, null);
	}
	
	/**
	 * Returns the first row whose id matches, or null when none do.
	 */
	public Line get(long id) {
		List<Line> lines = list("id = ? ", 
				new String[] { Long.toString(id) }, null);
		
		if(CollectionUtils.isNotEmpty(lines)) {
			return lines.get(0);
		}
		return null;
	}
	
	public Line getByLineId(long lineId) {
		List<Line> lines = list("line_id = ? ", 
				new String[] { Long.toString(lineId) }, null);
		
		if(CollectionUtils.isNotEmpty(lines)) {
			return lines.get(0);
		}
		return null;
	}
	
    /**
     * Counts by loading every row; a null list counts as 0.
     */
    public int getCount() {
        List<Line> list = list(null, null, null);
        if (list != null) {
            return list.size();
        }
        return 0;
    }


	@Override
	DatabaseUtil.DbInfo getDbInfo() {
		return Line.db;
	}

    /**
     * Reading and writing touch the same three columns, so no other column is filled into a Line
     * or written back through these values.
     */
    private static final DataRowMapper.RowMapperSerializer<Line> linesMapper = new DataRowMapper.RowMapperSerializer<Line>() {
        @Override
        public Line mapRow(Cursor cursor) {

            // A null cursor maps to null rather than to an empty Line.
            if (cursor == null) {
                return null;
            }

            Line message = new Line();
            message.setLineId(DataRowMapper.longOrDefault(cursor, Line.db, "line_id"));
            message.setPhoneNumber(DataRowMapper.stringOrDefault(cursor, Line.db, "phone_number"));
            message.setDisplayName(DataRowMapper.stringOrDefault(cursor, Line.db, "display_name"));
            return message;
        }

        @Override
        public ContentValues valuesFromRow(Line message) {

            final ContentValues values = new ContentValues();

            values.put(Line.db.getDbFieldName("line_id"), message.getLineId());
            values.put(Line.db.getDbFieldName("phone_number"), message.getPhoneNumber());
            values.put(Line.db.getDbFieldName("display_name"), message.getDisplayName());

            return values;
        }

        @Override
        public Line dbInfo() {
            return new Line();
        }
    };

    @Override
    DataRowMapper.RowMapperSerializer getRowMapper() {
        return linesMapper;
    }

}
