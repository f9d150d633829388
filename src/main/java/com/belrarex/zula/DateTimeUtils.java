package com.belrarex.zula;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date texts for posts and events, in the device's locale. Times are in milliseconds.
 */
public class DateTimeUtils {

	/**
	 * Today's times show the time of day only; older ones show the date only.
	 */
	public static String stringDateSimplified(long ms) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		Calendar now = Calendar.getInstance();
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		DateFormat format = today ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.MEDIUM);
		return format.format(new Date(ms));
	}

	public static String LongToDateAndTimeString(long ms) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ms));
	}

	public static String CalendarToDateAndTimeString(Calendar calendar) {
		return LongToDateAndTimeString(calendar.getTimeInMillis());
	}
}
