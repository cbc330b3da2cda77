/*
 * Formats, parses and compares dates and times with Calendar, Date and SimpleDateFormat in the
 * device's default time zone and locale. The formatting helpers pick a pattern from the shared
 * formats table by index, and the "H:M" helpers split on a colon. The comparison helpers treat a
 * null Date as today. TimeCallService pads the unpadded string from getCurrentTimeString through
 * showtime2digit.
 */
package com.jalvanor.utility;

import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTime {
	
	/**
	 * An index outside 0 to 8 throws ArrayIndexOutOfBoundsException. In pattern 8, "dddd" is the
	 * day of the month padded to four digits, so day 5 prints "0005", and MMMM is the full month
	 * name.
	 */
	static String[] formats = {"yyyy-MM-dd","yyyy-MM-dd HH:mm","yyyy/MM/dd HH:mm","yyyy-MM-dd HH:mmZ",
		            "yyyy-MM-dd HH:mm:ss.SSSZ","yyyy-MM-dd'T'HH:mm:ss.SSSZ" ,"yyyy-MM-dd-hh.mm.ss","HH:mm","yyyy/MMMM/dddd"} ;
	/**
	 * Read once when the class loads, so getCurrentDate does not see a later locale change.
	 */
	static String laguage=""+Locale.getDefault().getDisplayLanguage();
	/********************** Default Parameter **********************/	
//	0:yyyy-MM-dd
//	1:yyyy-MM-dd HH:mm
//	2:yyyy/MM/dd HH:mm
//	3:yyyy-MM-dd HH:mmZ
//	4:yyyy-MM-dd HH:mm:ss.SSSZ
//	5:yyyy-MM-dd'T'HH:mm:ss.SSSZ
//	6:yyyy-MM-dd-hh.mm.ss
//	7:HH:mm
//	8:yyyy/MMMM/dddd
	public static String TimestampToDate(String time, int _formatDate){
		// time is epoch milliseconds as a decimal string; a non-numeric value throws
		// NumberFormatException to the caller.
		long timeStamp = Long.parseLong(time);
		Date date = new Date (timeStamp); 
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat (formats[_formatDate]); 
		String dateuse = formatter.format(date);
		return dateuse;
	}

	public static String CurrenttimeToDate(int _formatDate){
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat (formats[_formatDate]); 
		String dateuse = formatter.format(today);
		return dateuse;
	}
	
	public static String getCurrentDate() {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		
		// The month comes first to match getDate's MM/dd/yyyy pattern, which turns this into short
		// weekday and month names such as "Mon/Jan".
		String tempDate=mMonth + "/" + mDay + "/" + mYear;
		tempDate=getDate(tempDate);
		String[] dateParts = tempDate.split("/");
		
		String dayName = dateParts[0]; // 0 = day
		String monthName = dateParts[1]; // 1 = month
		
		if(laguage.equalsIgnoreCase("ไทย"))
		{
			// Adds 543 only when the year is 2555 or less; a year above that is left unchanged.
			if(mYear<=2555)
			{
				mYear+=543;
			}
		
		
		}
		
		SimpleDateFormat month_date = new SimpleDateFormat("MMMMMMMMM");
		month_date.format(c.getTime());
		return null;
	}
	
	
	public static String getCurrentTimeString() {
		Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // 24-hour time with neither part padded, so 9:05 gives "9:5"; callers pad it with
        // showtime2digit.
        return String.format(hour + ":" + minute);
    }
	
	public static String getDate(String date)
	{
		// Parses month/day/year and reformats it to short weekday and month names in the default
		// locale; a string that does not parse is logged and null is returned.
		SimpleDateFormat df1 = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat df2 = new SimpleDateFormat("E/MMM");
		String word = null ;
		try
		{
			
		
			Date d = df1.parse(date);
			word = df2.format(d);
		
		}
		catch (Exception e) {
		  e.printStackTrace();
		}
		return word;
	}
	// Convert Hour Time ="00:00"  To Hour (int)
	public static int convertHourToInt(String getTime){
		int TimeHour = 0;
		// Needs a colon: "7" alone gives a one-element array, and time_array[1] throws
		// ArrayIndexOutOfBoundsException. "07:30" gives 7, and a non-numeric hour such as "ab:30"
		// prints the error and returns 0.
		String[] time_array = getTime.split(":");
		String getHour = time_array[0].toString();
		String getMinute = time_array[1].toString();
		if(getHour.length()==2){
			String Hour0 = ""+getHour.charAt(0);
			String Hour1 = ""+getHour.charAt(1);
			if(Hour0.equalsIgnoreCase("0")){
				getHour = ""+Hour1;
			}
		}
		if(getMinute.length()==2){
			String Minute0 = ""+getMinute.charAt(0);
			String Minute1 = ""+getMinute.charAt(1);
			if(Minute0.equalsIgnoreCase("0")){
				getMinute = ""+Minute1;
			}
		}
		try{
			TimeHour = Integer.parseInt(getHour);
		}catch(NumberFormatException nfe){
			System.out.println("Could not parse " + nfe);
		}
		
		return TimeHour;
	}
	
	// Convert Minute Time ="00:00"  To Minute (int)
	public static int convertMinuteToInt(String getTime){
		int TimeMinute = 0;
		// Same split and rules as convertHourToInt, but the minute is parsed, so "08:05" gives 5.
		String[] time_array = getTime.split(":");
		String getHour = time_array[0].toString();
		String getMinute = time_array[1].toString();
		if(getHour.length()==2){
			String Hour0 = ""+getHour.charAt(0);
			String Hour1 = ""+getHour.charAt(1);
			if(Hour0.equalsIgnoreCase("0")){
				getHour = ""+Hour1;
			}
		}
		if(getMinute.length()==2){
			String Minute0 = ""+getMinute.charAt(0);
			String Minute1 = ""+getMinute.charAt(1);
			if(Minute0.equalsIgnoreCase("0")){
				getMinute = ""+Minute1;
			}
		}
		try{
			TimeMinute = Integer.parseInt(getMinute);
		}catch(NumberFormatException nfe){
			System.out.println("Could not parse " + nfe);
		}
		
		return TimeMinute;
	}
	
	// Pad hour and minute of a "H:M" time string to two digits each ("00:00")
	public static String showtime2digit(String getTime){
		
		// Only one-character parts are padded, so "9:5" becomes "09:05"; longer parts pass
		// unchanged, and a string without a colon throws.
		String[] time_array = getTime.split(":");
		String getHour = time_array[0].toString();
		String getMinute = time_array[1].toString();
		if(getHour.length()==1){
			getHour = "0"+getHour;
		}
		if(getMinute.length()==1){
			getMinute = "0"+getMinute;
		}
		
		return getHour+":"+getMinute;
	}
	
	public static String TimeCallService(){
		
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		// Day, month and year are unpadded and day-first, while the time is padded, giving the
		// form "D/M/YYYY HH:mm".
		String Date = mDay+"/"+mMonth+"/"+ mYear;
		String Time = showtime2digit(getCurrentTimeString());
		
		return Date+" "+Time;
	}
	
	public static String TimeSaveImage(){
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
		// Each field is appended without padding, so lengths vary: month 3, day 7 at 9:05:04 gives
		// the year followed by "37_954".
		String Date = ""+mYear+mMonth+mDay;
		String Time = ""+hour+minute+second;
		
		return Date+"_"+Time;
	}
	
    // get a date from date picker 
	public static Date getDateFromDatePicket(DatePicker datePicker){  
        int day = datePicker.getDayOfMonth();  
        int month = datePicker.getMonth();  
        int year =  datePicker.getYear();  
  
        Calendar calendar = Calendar.getInstance();  
        // DatePicker months are zero-based like Calendar's, so no adjustment is needed; set leaves
        // the current time of day on the result.
        calendar.set(year, month, day);  
  
        return calendar.getTime();    
    }  
  
    // set a date to date picker 
    public static void setDateFromDatePicket(Date d,DatePicker datePicker){  
    	// A null date leaves the picker unchanged.
    	if(d != null)
    	{
    		 final Calendar c = Calendar.getInstance();  
			        c.setTime(d);
			        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));  
    	}
    }
    
    // compare sent date from current date 
    public static boolean compareIsToday(Date d){
    	// Null counts as today. Dates are compared as yyyyMMdd strings in the default zone, so
    	// only the calendar day matters.
    	boolean isToday = true;
    	if(d != null)
    	{
    		final Calendar c = Calendar.getInstance();  
    		Date today = c.getTime();
    		
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    		String compareDateString_input = sdf.format(d);
    		String compareDateString_current= sdf.format(today);
    		
    		if(!compareDateString_input.equalsIgnoreCase(compareDateString_current))
    		{
    			isToday = false;
    		}
    	}
    	return isToday;
    }
    
    // compare sent date from current date
    public static boolean compareLessToday(Date d){
    	// Null counts as less. Exact instants are compared, so a moment later today returns false
    	// and an equal instant returns true.
    	boolean Less = true;
    	if(d != null)
    	{
    		final Calendar c = Calendar.getInstance();  
    		Date today = c.getTime();
    		final long dayInput = d.getTime();
    		final long dayCurrent = today.getTime();
    		
    		if(dayInput > dayCurrent)
    		{
    			Less = false;
    		}
    	}
    	return Less;
    }
    
    public static String getDateString(Date d){
    	String s = "";
    	// Null gives an empty string rather than throwing.
    	if(d != null)
    	{
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		s = sdf.format(d);
    	}
    	return s;
    	
    }
    
}
