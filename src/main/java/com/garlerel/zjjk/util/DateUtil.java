package com.garlerel.zjjk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date patterns and conversions, in the device's time zone. A day is stored as the time of its
 * start (midnight), so a range's end is the start of its last day.
 */
public class DateUtil {

    /** A day: "2024-05-03". */
    public static final String PATTERN_1 = "yyyy-MM-dd";
    /** A day and time to the minute: "2024-05-03 14:30". */
    public static final String PATTERN_3 = "yyyy-MM-dd HH:mm";
    /** A year: "2024". */
    public static final String PATTERN_5 = "yyyy";
    /** A day as a title shows it: "2024.05.03". */
    public static final String PATTERN_6 = "yyyy.MM.dd";

    public static String getTodayTime(String pattern) {
        return convertDate2Str(new Date(), pattern);
    }

    /** Today as {year, month, day}, zero-padded ("2024", "05", "03"). */
    public static String[] getNowDate() {
        return getTodayTime(PATTERN_1).split("-");
    }

    public static int getCurYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static String convertDate2Str(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String convertLongTime2Str(long time, String pattern) {
        return convertDate2Str(new Date(time), pattern);
    }

    /** The time the text stands for, or 0 when it does not match the pattern. */
    public static long convertStrTime2Long(String time, String pattern) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** This week, Monday to Sunday, as {first day, last day} in PATTERN_1. */
    public static String[] getWeek() {
        Calendar calendar = getDayStart(System.currentTimeMillis());
        int fromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -fromMonday);
        String first = convertDate2Str(calendar.getTime(), PATTERN_1);
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        String last = convertDate2Str(calendar.getTime(), PATTERN_1);
        return new String[]{first, last};
    }

    /** The first and last day of a month (1 = January) in PATTERN_1. */
    public static String[] getMonthStartAndEndStr(int year, int month) {
        long[] range = getMonthStartAndEndLong(year, month);
        return new String[]{convertLongTime2Str(range[0], PATTERN_1), convertLongTime2Str(range[1], PATTERN_1)};
    }

    /** The starts of the first and of the last day of a month (1 = January). */
    public static long[] getMonthStartAndEndLong(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        long start = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new long[]{start, calendar.getTimeInMillis()};
    }

    /** The starts of January 1st and of December 31st of a year. */
    public static long[] getYearStartAndEndLong(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        long start = calendar.getTimeInMillis();
        calendar.set(year, Calendar.DECEMBER, 31);
        return new long[]{start, calendar.getTimeInMillis()};
    }

    /** The start of the day that holds the time. */
    public static Calendar getDayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
