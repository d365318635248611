package com.zenvitro;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
	public static final int OPEN_GPS = 1;
	public static final int CLOSE_GPS = 2;
	public static final int CLOSE_GPS_SIMPLE = 3;
	public static final int RELOAD_GPS = 4;
	public static final int OPEN_NETWORK_LOC_LISTENER = 11;
	public static final int CLOSE_NETWORK_LOC_LISTENER = 12;
	public static final int RELOAD_NETWORK_LOC_LISTENER = 13;
	public static boolean isServiceInvokedByAutoStartReceiver = false;

	public Utils() {
		
	}
	
	/**
	 * Calendar.HOUR gives 0 for the midnight and noon hours, both shown as 12. The hour has no
	 * padding, e.g. "9:05:03 AM".
	 */
	public static String timeNow() {
		Calendar gc = Calendar.getInstance();
		gc.setTime(new Date());
		
		int hour12 = gc.get(Calendar.HOUR);
		int minute = gc.get(Calendar.MINUTE);
		String minuteStr = Integer.toString(minute);
		int second = gc.get(Calendar.SECOND);
		String secondStr = Integer.toString(second);
		if(minute < 10) minuteStr = "0" + minuteStr;
		if(second < 10) secondStr = "0" + secondStr;
		int amOrPm = gc.get(Calendar.AM_PM);
		String amOrPmStr = "PM";
		if(amOrPm == 0) amOrPmStr = "AM";
		if(hour12 == 0) hour12 = 12;
		amOrPmStr = " " + amOrPmStr;
		
		return hour12 + ":" + minuteStr + ":" + secondStr + amOrPmStr;
	}
	
	/**
	 * Needs at least 10 characters; the first six and the rest must each parse as an int, and both
	 * halves zero are rejected. Only the first ten characters enter the checksum.
	 */
	public static boolean validateID(String id) {
		boolean r = false;
		if(id==null) return false;
		if(id.length() < 10) return false;
		
		int n1, n2;
		try {
			String s1 = id.substring(0, 6);
			n1 = Integer.parseInt(s1);
			String s2 = id.substring(6);
			n2 = Integer.parseInt(s2);
		} catch(NumberFormatException e) {
			return false;
		}
		int i1=0, i2=0;
		if(n1==0 && n2==0) return false;

		//digits 1,3,5,8 must be divisible by 3; the rest by 17
		i1 = (id.charAt(1)-'0')*1000 + (id.charAt(3)-'0')*100 + (id.charAt(5)-'0')*10 + (id.charAt(8)-'0');
		// For "1234567890": i1 = 2469, a multiple of 3, but i2 = 135780 leaves 1 modulo 17, so it
		// fails.
		i2 = (id.charAt(0)-'0')*100000 + (id.charAt(2)-'0')*10000 + (id.charAt(4)-'0')*1000 + (id.charAt(6)-'0')*100 + (id.charAt(7)-'0')*10 + (id.charAt(9)-'0');
		if(i1%3==0 && i2%17==0) r = true;
		return r;
	}
	
	/**
	 * Gives yyyyMMddHHmmss, each field after the year padded to two digits, so a four-digit year
	 * yields 14 characters.
	 */
	public static String makeMysqlTime() {
		Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //time is sent as GMT
		gc.setTime(new Date());
		int year = gc.get(Calendar.YEAR);
		String yearStr = Integer.toString(year);
		int month = gc.get(Calendar.MONTH) + 1; //Calendar.MONTH is zero indexed
		String monthStr = Integer.toString(month);
		if(month < 10) monthStr = "0" + monthStr;
		int day = gc.get(Calendar.DAY_OF_MONTH);
		String dayStr = Integer.toString(day);
		if(day < 10) dayStr = "0" + dayStr;

		int hour24 = gc.get(Calendar.HOUR_OF_DAY);
		String hh = Integer.toString(hour24);
		if(hour24 < 10) hh = "0" + hh;
		
		int minute = gc.get(Calendar.MINUTE);
		String minuteStr = Integer.toString(minute);
		if(minute < 10) minuteStr = "0" + minuteStr;

		int second = gc.get(Calendar.SECOND);
		String secondStr = Integer.toString(second);
		if(second < 10) secondStr = "0" + secondStr;
		return yearStr + monthStr + dayStr + hh + minuteStr + secondStr;
	}
	
	/**
	 * Rounds half away from zero after truncation, e.g. round(1.25, 1): 12.5 becomes 13, giving 1.3,
	 * and round(-1.25, 1) gives -1.3. places of 0 or less leave multiplier at 1. value times the
	 * multiplier must fit in an int.
	 */
	public static double round(double value, int places) {
		double multiplier = 1D;
		while(places-- > 0) multiplier *= 10D;
		value *= multiplier;
		int iValue = (int) value;
		if(Math.abs(value - iValue) >= 0.5d) iValue += value < 0 ? -1 : 1;
		return iValue / multiplier;
	}
}
