/*
 * Pins DateUtils behaviour on fixed dates. It covers interval arithmetic, parsing with comma
 * milliseconds and the literal null, comparisons, Elasticsearch UTC strings and relative time
 * frames.
 */
package com.calvizo.common.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DateUtilsTest {

    @Test
    void intervalsAndDays() {
        Date start = DateUtils.parseDate("2024-03-01 10:00:00");
        Date end = DateUtils.addSeconds(start, 90);
        // getIntervals gives seconds regardless of argument order, while getInterval on strings
        // gives milliseconds: 90 s is 90000.
        assertEquals(90, DateUtils.getIntervals(start, end));
        assertEquals(90, DateUtils.getIntervals(end, start));
        assertEquals(90000, DateUtils.getInterval("2024-03-01 10:00:00", "2024-03-01 10:01:30"));
        // until counts whole days from 03-01 to 03-07, and the 08:00 time of day does not add a
        // day: 6.
        assertEquals(6, DateUtils.until("2024-03-01", "2024-03-07 08:00:00"));
        // 3665 s is 3600 + 60 + 5, so 1h 1m 5s.
        assertEquals("1h 1m 5s", DateUtils.secondFormateTime(3665));
        assertEquals("2024-03-04", DateUtils.formatDate(DateUtils.addDays(start, 3), "yyyy-MM-dd"));
    }

    @Test
    void parsingAndComparing() {
        // The digits after the comma are milliseconds: ,250 equals adding 250 ms.
        assertEquals(DateUtils.parseDate("2024-03-01 10:00:00,250"), DateUtils.addMilliseconds(DateUtils.parseDate("2024-03-01 10:00:00"), 250));
        // The text null parses to null, and a comparison against it gives false.
        assertNull(DateUtils.parseDate("null"));
        assertFalse(DateUtils.dateBefore("null", DateUtils.getCurrentDate()));
        assertTrue(DateUtils.dateBefore("2024-03-01", "2024-03-02", "yyyy-MM-dd"));
        assertTrue(DateUtils.dateAfter("2024-03-02", "2024-03-01", "yyyy-MM-dd"));
        // With the flag false the end date is left out; 2024 is a leap year, so 29 February is
        // included.
        assertEquals(Arrays.asList("20240227", "20240228", "20240229"), DateUtils.getBetweenDates("20240227", "20240301", false));
    }

    @Test
    void elasticDatesAreUtc() {
        Date date = DateUtils.parseDate("2024-03-01 10:00:00");
        String es = DateUtils.esDateStr(date);
        // The string has millisecond precision and a literal Z. Instant.parse must give back the
        // same moment, and utc2Local turns it back into the local text.
        assertTrue(es.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals(date, Date.from(java.time.Instant.parse(es)));
        assertEquals("2024-03-01 10:00:00", DateUtils.utc2Local(es, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
    }

    @Test
    void relativeTimeFrames() {
        // week runs from midnight six days back to the end of today; an empty name gives null.
        assertArrayEquals(new String[]{DateUtils.getDayDate(-6) + " 00:00:00", DateUtils.date() + " 23:59:59"}, DateUtils.timeFrame("week"));
        assertNull(DateUtils.timeFrame(""));
        // verifyDate widens bare days to the start of the first and the end of the last.
        assertArrayEquals(new String[]{"2024-03-01 00:00:00", "2024-03-02 23:59:59"}, DateUtils.verifyDate("2024-03-01", "2024-03-02"));
    }
}
