/*
 * Formats a conversation timestamp relative to now. Today's times show as a time of day such as
 * "3:05 PM", the previous calendar day shows as "Yesterday", and anything else shows as a
 * month/day/two-digit-year date. Null input gives null, and restoring is unsupported.
 */
package com.valdetec.texter.activities.main.v2.converter;

import com.valdetec.util.DataConversionException;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConversationTimeConverter extends AbstractConverterAdapter<Date, String> {

    private static final FastDateFormat TIME_FORMAT = FastDateFormat.getInstance("h:mm a");
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("M/d/yy");

    @Override
    public String convert(Date data) throws DataConversionException {
        if (data == null) {
            return null;
        }

        // Days are compared by day-of-year plus year in the default time zone. A Date on a later
        // day than today therefore also falls through to the date format.
        Calendar current = Calendar.getInstance();
        int dayOfTheYearForToday = current.get(Calendar.DAY_OF_YEAR);
        int yearForToday = current.get(Calendar.YEAR);

        // yesterday may fall in the previous year
        Calendar yesterday = (Calendar) current.clone();
        // On the first day of a year, yesterday is day 365 or 366 of the prior year, which a
        // day-of-year comparison alone would miss.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        int dayOfTheYearForYesterday = yesterday.get(Calendar.DAY_OF_YEAR);
        int yearForYesterday = yesterday.get(Calendar.YEAR);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(data.getTime());

        int dayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

        if (year == yearForToday && dayOfTheYear == dayOfTheYearForToday) {
            return TIME_FORMAT.format(calendar);
        }

        if (year == yearForYesterday && dayOfTheYear == dayOfTheYearForYesterday) {
            return "Yesterday";
        }

        return DATE_FORMAT.format(calendar);
    }

    @Override
    public Date restore(String object) throws DataConversionException {
        throw new UnsupportedOperationException("Restoring values not supported");
    }

}
