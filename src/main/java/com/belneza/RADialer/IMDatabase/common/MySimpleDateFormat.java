package com.belneza.RADialer.IMDatabase.common;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for the IM store. Every stored date uses one pattern, which sorts as text in time
 * order, so SQL can compare dates as strings. Message rows hold UTC ("zero") time and are turned
 * into local ("current") time when read.
 */
public final class MySimpleDateFormat {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private MySimpleDateFormat() {
	}

	/**
	 * A new formatter per call, because SimpleDateFormat is not thread-safe and the store is used
	 * from background threads too.
	 */
	private static SimpleDateFormat newFormat(TimeZone timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);
		format.setTimeZone(timeZone);
		return format;
	}

	/**
	 * Formats in the device's time zone.
	 */
	public static String dateToDateTimeString(Date date) {
		return newFormat(TimeZone.getDefault()).format(date);
	}

	/**
	 * Reads a stored string in the device's time zone. Null when the text is empty or does not
	 * fit the pattern.
	 */
	public static Date stringToDate(String dateTime) {
		return parse(dateTime, TimeZone.getDefault());
	}

	/**
	 * Label for a conversation row: the time alone for a message of the same day as now, the
	 * date alone otherwise, and "" for a null date.
	 */
	public static String dateToRAIMMessageDateTimeString(Date messageDate, Date now) {
		if (messageDate == null) {
			return "";
		}
		Calendar message = Calendar.getInstance();
		message.setTime(messageDate);
		Calendar current = Calendar.getInstance();
		current.setTime(now);
		boolean sameDay = message.get(Calendar.YEAR) == current.get(Calendar.YEAR)
				&& message.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR);
		DateFormat format = sameDay ? DateFormat.getTimeInstance(DateFormat.SHORT)
				: DateFormat.getDateInstance(DateFormat.SHORT);
		return format.format(messageDate);
	}

	/**
	 * Stored UTC time to local time. Text that does not parse is returned unchanged.
	 */
	public static String parseFromDateTimeZeroToCurrent(String dateTime) {
		return convert(dateTime, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
	}

	/**
	 * Local time to UTC for storing. Text that does not parse is returned unchanged.
	 */
	public static String parseFromDateTimeCurrentToZero(String dateTime) {
		return convert(dateTime, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
	}

	private static String convert(String dateTime, TimeZone from, TimeZone to) {
		Date date = parse(dateTime, from);
		return (date == null) ? dateTime : newFormat(to).format(date);
	}

	private static Date parse(String dateTime, TimeZone timeZone) {
		if (TextUtils.isEmpty(dateTime)) {
			return null;
		}
		try {
			return newFormat(timeZone).parse(dateTime);
		} catch (ParseException e) {
			return null;
		}
	}
}
