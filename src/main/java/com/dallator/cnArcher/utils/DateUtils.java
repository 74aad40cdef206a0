/*
 * Static helpers that parse date strings into Date objects with SimpleDateFormat patterns, format
 * Dates back into text, read single calendar fields and measure gaps between dates. Nearly every
 * method catches its own exceptions, prints the stack trace and returns a fallback such as an
 * empty string, null, zero, false, one or the input text, so callers must check for those values
 * instead of expecting an exception. Stored values use IS_O_8601_FORMAT: getDateToSaveInDb
 * converts display text into it and getDateFromDB converts it back. getDaysDifference parses two
 * strings and passes the Dates to getDateDiff, which normalises them through clear.
 */
package com.dallator.cnArcher.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for parsing, formatting dates.
 */

public class DateUtils {

    public static final String TAG = "DateUtils";

    public static final String DD_MMM_YYYY = "dd-MMM-yy";
    public static final String DD_MMM_YY = "dd-MMM-yyyy";
    public static final String DD_MM_YYYY = "dd-MM-yyyy";
    public static final String MM_DD_YYYY = "MM/dd/yyyy";
    public static final String MM_DD_YY = "MM/dd/yy";
    public static final String DD_MM_YYYY_HH_MM_SS_A = "MM/dd/yyyy HH:mm:ss a";
    public static final String DD_MM_YYYY_HH_MM_SS = "dd-MM-yyyy HH:mm:ss";
    public static final String DD_MM_YYYY_HH_MM_SS_AA = "MM/dd/yyyy hh:mm:ss aa";
    /**
     * Alias of MM_DD_YYYY, so changing that pattern also changes survey dates; getLatestDate
     * parses with MM_DD_YYYY as well.
     */
    public static final String SURVEY_DATE_FORMAT = MM_DD_YYYY;
    /**
     * The storage pattern that getDateToSaveInDb writes and getDateFromDB reads; both must keep
     * using this same constant for stored values to round-trip.
     */
    public static final String IS_O_8601_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String MMM_DD_YYYY= "MMM dd yyyy";
    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String DD_MMM_YY_TRAINING_REPORT = DD_MMM_YYYY;



    /**
     * Returns current day's date as dd-MMM-yyyy, or {@link Date#toString()} when no format is given.
     */

    public static String getTodaysDate(String format) {

        // Stays empty if formatting throws.
        String date = "";

        try {
            Calendar c = Calendar.getInstance();
            Date today = c.getTime();


            if (TextUtils.isEmpty(format)) {
                date = today.toString();
            } else {
                SimpleDateFormat df = new SimpleDateFormat(DD_MMM_YY);

                date = df.format(today);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;


    }

    /**
     * Returns current day's time in format given.
     */

    public static String getCurrentTime(String format) {

        // A malformed pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, which is caught here, so the method returns an empty string.
        String time = "";

        try {
            Calendar c = Calendar.getInstance();
            Date today = c.getTime();


            if (TextUtils.isEmpty(format)) {
                time = today.toString();
            } else {
                SimpleDateFormat df = new SimpleDateFormat(format);

                time = df.format(today);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;


    }

    /**
     * Parses with the device's default locale, so month names must match it; for example
     * "03/15/2024" with MM_DD_YYYY gives 15 March 2024 at local midnight. Returns null when
     * parsing fails or an argument is null.
     */
    public static Date getDate(String strDate, String format) {

        Date date = null;

        try {


            SimpleDateFormat df = new SimpleDateFormat(format);

            date = df.parse(strDate);
        } catch (Exception e) {
           e.printStackTrace();
        }

        return date;


    }

    public static int getDayOfMonth(Date date) {

        // Zero is the failure value, for example when date is null and setTime throws.
        int day = 0;

        try {


            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            day = calendar.get(Calendar.DATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return day;


    }

    public static int getMonthOfYear(Date date) {

        int month = 0;

        try {


            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            month = calendar.get(Calendar.MONTH);
            // Calendar.MONTH counts from zero, so March reads as 2 and is returned as 3, giving
            // the range 1 to 12.
            month += 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return month;


    }
    public static int getYear(Date date) {

        int year = 0;

        try {


            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            year = calendar.get(Calendar.YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return year;


    }

    public static String getMonthOfYearInString(Date date) {

        String month = "";

        try {


            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Short month name in the device locale, for example "Mar" for English.
            month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return month;


    }

    /**
     * Each string is parsed with its own pattern, so "03/15/2024" with MM_DD_YYYY and "15-03-2024"
     * with DD_MM_YYYY give true; the parsed instants must match exactly, so time fields also
     * count. Any parse failure gives false.
     */
    public static boolean isSameDay(String strDate1, String sourceFormat, String strDate2, String destFormat) {

        boolean isSame = false;
        Date date1 = null;
        Date date2 = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat(sourceFormat);
            date1 = df.parse(strDate1);


            df = new SimpleDateFormat(destFormat);

            date2 = df.parse(strDate2);

            isSame = (date1.equals(date2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSame;
    }

    public static String getLatestDate(Set<String> dateList) {

        String latestDate;
        // Removes null from the caller's set itself, so the caller sees the change.
        dateList.remove(null);

        String[] array = dateList.toArray(new String[dateList.size()]);
        // Read before the try block, so the set must hold at least one non-null entry.
        latestDate = array[0];

        try {

            Date date = null;

            // Single pass in the set's iteration order: each next entry replaces the current
            // latest when it is equal or later, so among equal dates the one met last wins. If an
            // entry cannot be parsed, getDate returns null, the resulting exception is caught and
            // the latest date found so far is returned.
            for (int i = 0; i < array.length - 1; i++) {
                date = getDate(latestDate, MM_DD_YYYY);

                if (date.compareTo(getDate(array[i + 1], MM_DD_YYYY)) <= 0) {
                    latestDate = array[i + 1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return latestDate;
    }
    public static String getDateToSaveInDb(String dateStr,String format) {
        String mDateStr = dateStr;
        // Null or empty input, or input already in the storage pattern, is returned unchanged; for
        // example "03/15/2024" with MM_DD_YYYY becomes "2024-03-15 00:00:00", and a parse failure
        // returns the original text.
        if (!TextUtils.isEmpty(mDateStr)) {
            if (!IS_O_8601_FORMAT.equalsIgnoreCase(format)) {
                try {
                    SimpleDateFormat df = new SimpleDateFormat(format);
                    Date date = df.parse(dateStr);


                    SimpleDateFormat timeStamp = new SimpleDateFormat(IS_O_8601_FORMAT);
                    mDateStr = timeStamp.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mDateStr;
    }
    public static String getDateFromDB(String dbDate,String desiredFormat) {

        // The inverse of getDateToSaveInDb: "2024-03-15 10:30:00" with MM_DD_YYYY gives
        // "03/15/2024".
        String mDateStr = dbDate;

        try {
            SimpleDateFormat df = new SimpleDateFormat(IS_O_8601_FORMAT);

            Date date = df.parse(dbDate);
            SimpleDateFormat timeStamp = new SimpleDateFormat(desiredFormat);
            mDateStr = timeStamp.format(date);
        } catch (Exception e) {
            // keeps the stored value when it cannot be parsed
        }

        return mDateStr;
    }
    public static String convert(String inputDate, String ip, String op) {
        String output = "";
        try {
            // Input is parsed with Locale.US so English month names parse on any device, while
            // output uses the default locale; convert("15-Mar-2024", "dd-MMM-yyyy", "yyyy-MM-dd")
            // gives "2024-03-15". Any Throwable returns the input text.
            SimpleDateFormat inputFormat = new SimpleDateFormat(ip, Locale.US);

            Date date = inputFormat.parse(inputDate);

            SimpleDateFormat outputFormat = new SimpleDateFormat(op);

            output = outputFormat.format(date);



        } catch (Throwable e) {
            e.printStackTrace();
            output = inputDate;
        }
        return output;
    }


    public static int getDaysDifference(String fromDate,String toDate,String format) {

        // Returned as is when parsing fails. The result is fromDate minus toDate in days, so from
        // "01-03-2024" to "05-03-2024" with DD_MM_YYYY gives -4 (day 61 minus day 65 of 2024).
        int daysDiff = 1;

        try {


            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    format);

            Date date1 = dateFormat.parse(fromDate);
            Date date2 = dateFormat.parse(toDate);

             daysDiff = getDateDiff(date1, date2);

        } catch (Throwable e) {
            e.printStackTrace();
        }


        return daysDiff;
    }

    /**
     * Adds the length of every whole year from the smaller year up to the larger, negated when
     * date1's year is earlier, then adds the day-of-year difference; date1 2025-01-01 and date2
     * 2024-12-31 give 366 plus (1 minus 366), which is 1.
     */
    public static int getDateDiff(Date date1, Date date2) {
        Calendar cal1 = clear(date1);
        Calendar cal2 = clear(date2);
        int diff;

        int d1 = cal1.get(Calendar.DAY_OF_YEAR);
        int d2 = cal2.get(Calendar.DAY_OF_YEAR);

        int y1 = cal1.get(Calendar.YEAR);
        int y2 = cal2.get(Calendar.YEAR);
        diff = 0;
        Calendar yearCal = Calendar.getInstance();
        // Cleared so only YEAR is set, letting getActualMaximum report 365 or 366 for that year.
        yearCal.clear();
        for (int y = Math.min(y1, y2); y < Math.max(y1, y2); y++) {
            yearCal.set(Calendar.YEAR, y);
            diff += yearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        if (y1 < y2) {
            diff = -diff;
        }
        return diff + (d1 - d2);
    }

    /**
     * getDateDiff reads only DAY_OF_YEAR and YEAR from the returned Calendar.
     */
    public static final Calendar clear(Date date) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        cal1.clear(Calendar.AM_PM);
        cal1.clear(Calendar.MILLISECOND);
        cal1.clear(Calendar.SECOND);
        cal1.clear(Calendar.MINUTE);
        cal1.clear(Calendar.HOUR);
        return cal1;
    }


    /**
     * Subtracts in the opposite order from the int overload (date2 minus date1), and convert
     * truncates, so 90 minutes in HOURS gives 1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Hours do not wrap at 24, so 90061000 ms (25 h, 1 min, 1 s) formats as "25:01:01".
     */
    public static String diffMillisToHMS(long diffMillis){
        return String.format(Locale.getDefault(),"%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(diffMillis),
                TimeUnit.MILLISECONDS.toMinutes(diffMillis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(diffMillis) % TimeUnit.MINUTES.toSeconds(1));
    }
}
