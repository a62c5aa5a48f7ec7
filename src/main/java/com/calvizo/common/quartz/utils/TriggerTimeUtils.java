/*
 * Lists the next fire times of a Quartz cron expression after a given instant, returning an empty
 * list when the expression cannot be parsed.
 */
package com.calvizo.common.quartz.utils;

import org.quartz.CronExpression;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * cron表达式的触发时间
 */
public class TriggerTimeUtils {

    /** from之后的n次触发时间；表达式无效时为空 */
    public static List<Date> findNextTimes(String cron, int n, Date from) {
        List<Date> times = new ArrayList<>();
        try {
            CronExpression expression = new CronExpression(cron);
            Date time = from;
            // Each search starts from the previous fire time. It stops early when no later time
            // exists, for example a fixed year already past, so fewer than n times can come back.
            // An n of zero or less gives an empty list.
            while (times.size() < n && (time = expression.getNextValidTimeAfter(time)) != null) {
                times.add(time);
            }
        } catch (ParseException | RuntimeException e) {
            // A failure after some times were found still returns those times rather than an empty
            // list.
            return times;
        }
        return times;
    }
}
