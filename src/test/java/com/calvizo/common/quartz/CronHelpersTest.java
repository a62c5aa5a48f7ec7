/*
 * Checks the cron helpers without a Spring context. It covers expressions built from schedule
 * modes, the next fire times, and the working-day checks with calendar script flags.
 * getCronExpression packs mode, expression and description into one pipe-separated string, so most
 * checks split it and take the middle part.
 */
package com.calvizo.common.quartz;

import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.quartz.job.RpaCronScript;
import com.calvizo.common.quartz.utils.CronExpressionFactory;
import com.calvizo.common.quartz.utils.TriggerTimeUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.model.RpaProcessSchedule;

import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CronHelpersTest {

    @Test
    void scheduleModesGiveModeExpressionAndDescription() {
        // Mode 3 needs only a time: 09:30 becomes second 0, minute 30, hour 9, every day.
        assertEquals("3|0 30 9 * * ?|每天 09:30 执行", CronExpressionFactory.getCronExpression(3, null, "09:30"));
        // Mode 4 maps day numbers 1 and 5 to MON,FRI.
        assertEquals("0 0 8 ? * MON,FRI", CronExpressionFactory.getCronExpression(4, "1,5", "08:00").split("\\|")[1]);
        // Mode 0 is a one-off date, so the year field is fixed to 2030.
        assertEquals("0 30 9 2 1 ? 2030", CronExpressionFactory.getCronExpression(0, "2030-01-02 09:30", null).split("\\|")[1]);
        // Mode 1 takes a minute interval: 15 gives 0/15.
        assertEquals("0 0/15 * * * ?", CronExpressionFactory.getCronExpression(1, "15", null).split("\\|")[1]);
        assertEquals("6|0 0 1 * * ?|自定义表达式：0 0 1 * * ?", CronExpressionFactory.getCronExpression(6, "0 0 1 * * ?", null));
        // A custom expression that does not parse raises ISearchException, whereas findNextTimes
        // returns an empty list for a bad one.
        assertThrows(ISearchException.class, () -> CronExpressionFactory.getCronExpression(6, "not a cron", null));
    }

    @Test
    void nextTriggerTimesFollowTheCron() {
        // Counting from 10:00 on 01-01, that day's 09:30 has passed, so the two fires fall on
        // 01-02 and 01-03.
        List<Date> times = TriggerTimeUtils.findNextTimes("0 30 9 * * ?", 2, DateUtils.parseDate("2024-01-01 10:00:00"));
        assertEquals(List.of(DateUtils.parseDate("2024-01-02 09:30:00"), DateUtils.parseDate("2024-01-03 09:30:00")), times);
        assertTrue(TriggerTimeUtils.findNextTimes("bad", 1, new Date()).isEmpty());
    }

    @Test
    void calendarExceptionDaysSwapWorkingDayAndWeekend() {
        // 2024-01-06 is a Saturday and 2024-01-08 a Monday. With the work-day and weekend script
        // flags, isCalWorkingDay gives opposite answers for that Saturday.
        assertFalse(RpaCronScript.isActualWorkingDay("2024-01-06"));
        assertTrue(RpaCronScript.isActualWorkingDay("2024-01-08"));
        assertTrue(RpaCronScript.isCalWorkingDay("2024-01-06", RpaProcessSchedule.SCRIPT_WORK_DAY));
        assertFalse(RpaCronScript.isCalWorkingDay("2024-01-06", RpaProcessSchedule.SCRIPT_WEEKEND));
    }
}
