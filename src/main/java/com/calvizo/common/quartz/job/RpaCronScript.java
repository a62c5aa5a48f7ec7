/*
 * Decides from the day of the week whether a date is a real working day. For calendar exception
 * days, it also decides whether a schedule's script code says to run.
 */
package com.calvizo.common.quartz.job;

import com.calvizo.rpa.model.RpaProcessSchedule;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * 调度的工作日/周末规则
 */
public class RpaCronScript {

    /** 日期（yyyy-MM-dd）是否为真实的工作日（周一至周五） */
    public static boolean isActualWorkingDay(String date) {
        // LocalDate.parse accepts only the ISO form and throws DateTimeParseException on anything
        // else.
        DayOfWeek day = LocalDate.parse(date).getDayOfWeek();
        return day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY;
    }

    /**
     * 日历例外日（日历里的工作日/休息日与真实的相反）是否执行该调度
     */
    public static boolean isCalWorkingDay(String date, Integer script) {
        // An exception day flips the real state: a real weekend day is treated as a working day
        // and runs SCRIPT_WORK_DAY schedules, while a real weekday runs SCRIPT_WEEKEND ones.
        // Because equals is called on the constants, a null script gives false.
        boolean calWorkingDay = !isActualWorkingDay(date);
        return calWorkingDay ? RpaProcessSchedule.SCRIPT_WORK_DAY.equals(script) : RpaProcessSchedule.SCRIPT_WEEKEND.equals(script);
    }
}
