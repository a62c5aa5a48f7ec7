package com.calvizo.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.quartz.CronExpression;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Date helpers. Text dates are "yyyy-MM-dd HH:mm:ss" (FULL) or "yyyy-MM-dd" (DATE) in the server's time zone;
 * Elasticsearch dates are ISO-8601 in UTC. Parsing never throws: an unreadable text gives null.
 */
public class DateUtils {

    public static final String FULL = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE = "yyyy-MM-dd";
    public static final String ES = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Only a match of the whole text counts, so a shorter pattern never takes a prefix of a longer
     * text. The first full match wins.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss,SSS", "yyyy-MM-dd HH:mm:ss.SSS", FULL,
            "yyyy-MM-dd HH:mm", DATE, "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd"};

    public static Date getNow() {
        return new Date();
    }

    public static Timestamp getTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String full() {
        return formatDate(new Date(), FULL);
    }

    public static String date() {
        return formatDate(new Date(), DATE);
    }

    public static String getCurrentDate() {
        return full();
    }

    public static String formatDate(Date date) {
        return formatDate(date, FULL);
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not safe to share between
        // threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String dateToString(Date date) {
        return formatDate(date, FULL);
    }

    public static String dateString(Timestamp time) {
        return formatDate(time, FULL);
    }

    public static String timeStampToStr(Timestamp time) {
        return formatDate(time, FULL);
    }

    public static String timeStampToDate(Long millis) {
        return timeStampToDate(millis, FULL);
    }

    public static String timeStampToDate(Long millis, String pattern) {
        return millis == null ? null : formatDate(new Date(millis), pattern);
    }

    /** Parses the whole text with the pattern; null when it does not match. */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields such as month 13 or hour 25 instead of
        // rolling them over.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text.trim(), pos);
        // The whole text must be consumed. For example "10:20" left over after a DATE match gives
        // null, so the next pattern is tried.
        return pos.getIndex() == text.trim().length() ? date : null;
    }

    /** Parses the usual text forms (with or without time, milliseconds or ISO-8601); null when none fits. */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            Date date = parseDate(text, pattern);
            if (date != null) {
                return date;
            }
        }
        // Fallback for ISO-8601 text with an offset, such as "...T10:20:30Z" or "...+08:00".
        try {
            return Date.from(OffsetDateTime.parse(text.trim()).toInstant());
        } catch (Exception e) {
            return null;
        }
    }

    public static Date parseDateA(String text) {
        return parseDate(text, DATE);
    }

    public static Date strToDate(String text) {
        return parseDate(text);
    }

    public static Timestamp parseTimestamp(String text) {
        Date date = parseDate(text);
        return date == null ? null : new Timestamp(date.getTime());
    }

    public static String formatDateString(String text, String pattern) {
        Date date = parseDate(text);
        return date == null ? text : formatDate(date, pattern);
    }

    /**
     * Null or unreadable input gives 0, which cannot be told apart from the epoch.
     */
    public static long dateToTimeStamp(Date date) {
        return date == null ? 0L : date.getTime();
    }

    public static long dateToTimeStamp(String text) {
        return dateToTimeStamp(parseDate(text));
    }

    public static Date addMilliseconds(Date date, int amount) {
        return add(date, Calendar.MILLISECOND, amount);
    }

    public static Date addSeconds(Date date, int amount) {
        return add(date, Calendar.SECOND, amount);
    }

    public static Date addMinutes(Date date, int amount) {
        return add(date, Calendar.MINUTE, amount);
    }

    public static Date addDays(Date date, int amount) {
        return add(date, Calendar.DAY_OF_MONTH, amount);
    }

    /** Now plus the days, in milliseconds. */
    public static long addDays(int amount) {
        return addDays(new Date(), amount).getTime();
    }

    /**
     * Uses a Calendar in the server zone. Adding days keeps the clock time across a
     * daylight-saving change rather than adding fixed 24-hour steps.
     */
    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static boolean dateAfter(Date a, Date b) {
        return a != null && b != null && a.after(b);
    }

    public static boolean dateAfter(String a, String b) {
        return dateAfter(parseDate(a), parseDate(b));
    }

    public static boolean dateAfter(String a, String b, String pattern) {
        return dateAfter(parseDate(a, pattern), parseDate(b, pattern));
    }

    public static boolean dateBefore(Date a, Date b) {
        return a != null && b != null && a.before(b);
    }

    public static boolean dateBefore(Date a, String b) {
        return dateBefore(a, parseDate(b));
    }

    public static boolean dateBefore(String a, String b) {
        return dateBefore(parseDate(a), parseDate(b));
    }

    public static boolean dateBefore(String a, String b, String pattern) {
        return dateBefore(parseDate(a, pattern), parseDate(b, pattern));
    }

    /** True when a is at or after b. */
    public static boolean compareDate(Date a, Date b) {
        // Equal dates give true, unlike dateAfter.
        return a != null && b != null && !a.before(b);
    }

    /** Seconds between the two dates, in either order. */
    public static long getIntervals(Date a, Date b) {
        // Truncates to whole seconds: 1999 ms gives 1.
        return a == null || b == null ? 0L : Math.abs(b.getTime() - a.getTime()) / 1000;
    }

    /** Milliseconds from start to end. */
    public static long getInterval(Date start, Date end) {
        // Negative when end is before start. Null gives 0.
        return start == null || end == null ? 0L : end.getTime() - start.getTime();
    }

    public static long getInterval(String start, String end) {
        return getInterval(parseDate(start), parseDate(end));
    }

    /** Calendar days from start to end. */
    public static long until(String start, String end) {
        Date s = parseDate(start);
        Date e = parseDate(end);
        // Counts calendar days in the server zone: 23:59 to 00:01 the next day is 1.
        return s == null || e == null ? 0L : ChronoUnit.DAYS.between(localDate(s), localDate(e));
    }

    private static LocalDate localDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static String esDateStr(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(ES);
        // Formatted in UTC so the literal 'Z' in the pattern is accurate.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String esDateStr(String text) {
        return esDateStr(parseDate(text));
    }

    public static String esDateStr(String text, String pattern) {
        return esDateStr(parseDate(text, pattern));
    }

    public static String esNowStr() {
        return esDateStr(new Date());
    }

    /** An Elasticsearch (UTC) date as local FULL text; the value itself when it cannot be read. */
    public static String utc2Local(Object value, String pattern) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        Date date = null;
        try {
            // The first try takes a UTC instant ending in Z. The second takes any offset.
            date = Date.from(Instant.parse(text));
        } catch (Exception e) {
            try {
                date = Date.from(OffsetDateTime.parse(text).toInstant());
            } catch (Exception ignored) {
                // Last resort is the given pattern, read as UTC. This read does not require the
                // whole text to match.
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.parse(text, new ParsePosition(0));
            }
        }
        // The output is always FULL. The pattern is used only for reading.
        return date == null ? text : formatDate(date, FULL);
    }

    /** Seconds as "1d 2h 3m 4s" (zero leading units left out). */
    public static String secondFormateTime(Number seconds) {
        if (seconds == null) {
            return "";
        }
        long s = seconds.longValue();
        // Example: 93784 gives d=1, h=2, m=3, with 4 seconds left, so "1d 2h 3m 4s".
        long d = s / 86400, h = s % 86400 / 3600, m = s % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) {
            sb.append(d).append("d ");
        }
        // Once a larger unit is shown, smaller ones appear even at zero: 3604 gives "1h 0m 4s".
        if (sb.length() > 0 || h > 0) {
            sb.append(h).append("h ");
        }
        if (sb.length() > 0 || m > 0) {
            sb.append(m).append("m ");
        }
        return sb.append(s % 60).append('s').toString();
    }

    public static String countTimeDiff(Date start, Date end) {
        return start == null || end == null ? "" : secondFormateTime(getIntervals(start, end));
    }

    public static Long secondToHours(long seconds) {
        return seconds / 3600;
    }

    public static long secondMinutes(long seconds) {
        return seconds / 60;
    }

    /** Relative text of a date: "Today 10:20", "Yesterday 10:20", else "yyyy-MM-dd HH:mm". */
    public static String getDayTime(Date date) {
        if (date == null) {
            return "";
        }
        // Uses calendar days in the server zone. A future date gives a negative count and falls to
        // the full form.
        long days = ChronoUnit.DAYS.between(localDate(date), LocalDate.now());
        String time = formatDate(date, "HH:mm");
        if (days == 0) {
            return "Today " + time;
        }
        return days == 1 ? "Yesterday " + time : formatDate(date, "yyyy-MM-dd HH:mm");
    }

    /** How long ago: "just now", "5 minutes ago", "3 hours ago", "2 days ago", else the FULL date. */
    public static String strToBefore(Date date) {
        if (date == null) {
            return null;
        }
        // A future date gives a negative count and so reads "just now".
        long s = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (s < 60) {
            return "just now";
        }
        if (s < 3600) {
            return s / 60 + " minutes ago";
        }
        if (s < 86400) {
            return s / 3600 + " hours ago";
        }
        // At 30 days or more the full date is shown.
        return s < 30 * 86400L ? s / 86400 + " days ago" : formatDate(date, FULL);
    }

    /** The hour of the date as a bucket "HH:00-HH:00". */
    public static String getHourInterval(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Hour 23 wraps around to "23:00-00:00".
        return String.format("%02d:00-%02d:00", h, (h + 1) % 24);
    }

    /** FULL text of the given offset (milliseconds) after a start text. */
    public static String getDistanceTime(String start, long offsetMillis) {
        Date date = parseDate(start);
        return date == null ? null : formatDate(new Date(date.getTime() + offsetMillis), FULL);
    }

    /** FULL text of now minus the days. */
    public static String getTimeDays(int days) {
        // Keeps the current clock time. The start of day is not taken.
        return formatDate(addDays(new Date(), -days), FULL);
    }

    /** DATE text of today plus the days (negative for the past). */
    public static String getDayDate(int days) {
        return formatDate(addDays(new Date(), days), DATE);
    }

    public static String getPastDate(Integer days, String pattern) {
        return formatDate(addDays(new Date(), -(days == null ? 0 : days)), pattern);
    }

    /** "yyyyMMdd" of today minus the days. */
    public static String getNDayBeforeCurrentDate(int days) {
        return formatDate(addDays(new Date(), -days), "yyyyMMdd");
    }

    /** The DATE texts of the last n days, oldest first, today last. */
    public static List<String> getSevenDays(int n) {
        List<String> list = new ArrayList<>();
        // With n=3 the list is today-2, today-1, today. If n is 0 or less the list is empty.
        for (int i = n - 1; i >= 0; i--) {
            list.add(getDayDate(-i));
        }
        return list;
    }

    /** The "yyyyMMdd" days from start up to end (end only if includeEnd). */
    public static List<String> getBetweenDates(String start, String end, boolean includeEnd) {
        List<String> list = new ArrayList<>();
        Date s = parseDate(start, "yyyyMMdd");
        Date e = parseDate(end, "yyyyMMdd");
        if (s == null || e == null) {
            return list;
        }
        // Days are compared in the server zone. The list is empty when either text is not strict
        // yyyyMMdd or when end comes before start.
        for (LocalDate d = localDate(s), last = localDate(e); d.isBefore(last) || (includeEnd && d.equals(last)); d = d.plusDays(1)) {
            list.add(String.format("%04d%02d%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
        }
        return list;
    }

    /** Query bounds: a bare start day begins at 00:00:00 and a bare end day ends at 23:59:59; blank stays null. */
    public static String[] verifyDate(String start, String end) {
        String s = start == null || start.trim().isEmpty() ? null : start.trim();
        String e = end == null || end.trim().isEmpty() ? null : end.trim();
        // A length of 10 means a bare DATE with no time part.
        if (s != null && s.length() == 10) {
            s += " 00:00:00";
        }
        if (e != null && e.length() == 10) {
            e += " 23:59:59";
        }
        return new String[]{s, e};
    }

    /**
     * Bounds of a relative time type, as FULL texts: "today"/"1", "yesterday", "week"/"7", "month"/"30",
     * "quarter"/"90", "year"/"365" or any number of days ending today; null for a blank or unknown type.
     */
    public static String[] timeFrame(String timeType) {
        String[] days = timeFrameDate(timeType);
        return days == null ? null : new String[]{days[0] + " 00:00:00", days[1] + " 23:59:59"};
    }

    /** As timeFrame, as DATE texts. */
    public static String[] timeFrameDate(String timeType) {
        if (timeType == null || timeType.trim().isEmpty()) {
            return null;
        }
        // Lower-cased, so "sevenDays" also matches.
        String type = timeType.trim().toLowerCase();
        if ("yesterday".equals(type)) {
            return new String[]{getDayDate(-1), getDayDate(-1)};
        }
        int n;
        switch (type) {
            case "today": n = 1; break;
            case "week":
            case "sevendays": n = 7; break;
            case "month": n = 30; break;
            case "quarter": n = 90; break;
            case "year": n = 365; break;
            default:
                try {
                    n = Integer.parseInt(type);
                } catch (NumberFormatException e) {
                    return null;
                }
        }
        // The n days end today and include it: 7 gives today-6 through today. A value of 0 or less
        // gives null.
        return n <= 0 ? null : new String[]{getDayDate(1 - n), date()};
    }

    /**
     * The next two fire times (from now) of an xxl-job job info, read through its bean properties
     * scheduleType/scheduleConf (CRON or FIX_RATE seconds) or jobCron.
     */
    public static List<Date> fireNextTime(Object jobInfo) {
        List<Date> dates = new ArrayList<>();
        // Converts the bean through its getters, so any class with those property names works.
        JSONObject info = (JSONObject) JSON.toJSON(jobInfo);
        // scheduleConf is preferred over jobCron.
        String conf = info.getString("scheduleConf") != null ? info.getString("scheduleConf") : info.getString("jobCron");
        Date now = new Date();
        try {
            if ("FIX_RATE".equalsIgnoreCase(info.getString("scheduleType"))) {
                // FIX_RATE is in seconds: 30 gives now+30s and now+60s.
                long rate = Long.parseLong(conf.trim()) * 1000;
                dates.add(new Date(now.getTime() + rate));
                dates.add(new Date(now.getTime() + 2 * rate));
            } else {
                // Quartz cron syntax, which starts with a seconds field.
                CronExpression cron = new CronExpression(conf);
                Date first = cron.getNextValidTimeAfter(now);
                dates.add(first);
                dates.add(cron.getNextValidTimeAfter(first));
            }
        } catch (Exception e) {
            // Any failure (a missing conf, a bad number or a bad cron) is reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid schedule of the job: " + conf, e);
        }
        return dates;
    }
}
