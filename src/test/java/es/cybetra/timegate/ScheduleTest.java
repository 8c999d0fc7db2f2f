/*
 * Checks how Rule reads single rules and clock times, and how Schedule, built through fromConfig
 * from config paths, decides open or closed at fixed UTC instants. The cases cover windows within
 * a day and across midnight, and the precedence of exception over weekday over default. They also
 * cover the override modes and the issue messages collected for bad settings. show turns each
 * Status into one line, so a single assertEquals checks all of its fields.
 */
package es.cybetra.timegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

/** The rules the gate rests on, at fixed times (2026-12-17 is a Thursday). */
class ScheduleTest {

    /** A schedule from config paths and values, in UTC unless a timezone is given. */
    private static Schedule schedule(List<String> issues, String... pathsAndValues) {
        FileConfiguration cfg = new FileConfiguration();
        // Arguments come in path, value pairs; a dotted path such as "days.fri" makes a days
        // section holding fri.
        for (int i = 0; i < pathsAndValues.length; i += 2) cfg.set(pathsAndValues[i], pathsAndValues[i + 1]);
        return Schedule.fromConfig(cfg, null, issues);
    }

    private static Schedule schedule(String... pathsAndValues) {
        return schedule(null, pathsAndValues);
    }

    private static Schedule.Status at(Schedule schedule, String dateTime) {
        // The text is read as UTC wall time, and seconds are optional, as in
        // "2026-12-17T23:30:30".
        return schedule.statusAt(LocalDateTime.parse(dateTime).atZone(ZoneId.of("UTC")));
    }

    /** "open" or "closed", the reason, the labels and the seconds to close, in one line. */
    private static String show(Schedule.Status s) {
        // Closed states show -1 seconds, and so does an open override, which has no close to count
        // to.
        return (s.open ? "open " : "closed ") + s.reason + " " + s.openLabel + "-" + s.closeLabel + " " + s.secondsUntilClose;
    }

    @Test
    void ruleParseReadsOpenClosedAndWindowsAndRejectsTheRest() {
        assertSame(Rule.OPEN, Rule.parse(" Open ", null));
        assertSame(Rule.CLOSED, Rule.parse("CLOSED", null));
        Rule window = Rule.parse("22:30-02:00", null);
        assertEquals(Rule.Kind.WINDOW, window.kind);
        // Times become minutes after midnight: 22:30 is 22*60+30 = 1350, and 02:00 is 120.
        assertEquals(1350, window.open);
        assertEquals(120, window.close);
        // A window whose open equals its close is read as open all day.
        assertSame(Rule.OPEN, Rule.parse("10:00-10:00", null));
        for (String bad : new String[]{null, " ", "-10:00", "10:00", "25:00-03:00", "10:00-", "ab-cd"}) {
            assertNull(Rule.parse(bad, null), bad);
        }
    }

    @Test
    void parseMinuteReadsHoursAndMinutesWithinTheDay() {
        assertEquals(905, Rule.parseMinute("15:05"));
        // A bare hour means its first minute, and blanks are trimmed: " 9 " gives 9*60 = 540.
        assertEquals(540, Rule.parseMinute(" 9 "));
        assertEquals(1439, Rule.parseMinute("23:59"));
        for (String bad : new String[]{"24:00", "12:60", "-1", "x", ""}) {
            assertNull(Rule.parseMinute(bad), bad);
        }
    }

    @Test
    void daytimeWindowOpensAtItsOpenAndShutsAtItsClose() {
        Schedule s = schedule("open", "09:00", "close", "17:00");
        // The open minute is inside the window and the close minute is not; at 09:00 eight hours
        // remain, 8*3600 = 28800 seconds.
        assertEquals("closed OUTSIDE_HOURS 09:00-17:00 -1", show(at(s, "2026-12-17T08:59")));
        assertEquals("open OPEN 09:00-17:00 28800", show(at(s, "2026-12-17T09:00")));
        assertEquals("closed OUTSIDE_HOURS 09:00-17:00 -1", show(at(s, "2026-12-17T17:00")));
    }

    @Test
    void overnightWindowIsOpenOnBothSidesOfMidnight() {
        Schedule s = schedule("open", "22:00", "close", "02:00");
        // From 23:30:30 to 02:00 is 29 min 30 s plus 2 h, so 1770 + 7200 = 8970 seconds.
        assertEquals("open OPEN 22:00-02:00 8970", show(at(s, "2026-12-17T23:30:30")));
        assertEquals("open OPEN 22:00-02:00 3600", show(at(s, "2026-12-18T01:00")));
        assertEquals("closed OUTSIDE_HOURS 22:00-02:00 -1", show(at(s, "2026-12-18T02:00")));
    }

    @Test
    void yesterdaysOvernightWindowOpensTheSmallHoursOfAClosedDay() {
        // 2026-12-18 is a Friday. At 01:00 Thursday's window still has an hour to run, and
        // Friday's own night is closed. Saturday's small hours would belong to Friday's window,
        // which never opened.
        Schedule s = schedule("open", "22:00", "close", "02:00", "days.fri", "closed");
        assertEquals("open OPEN 22:00-02:00 3600", show(at(s, "2026-12-18T01:00")));
        assertEquals("closed CLOSED_TODAY 22:00-02:00 -1", show(at(s, "2026-12-18T23:00")));
        assertEquals("closed OUTSIDE_HOURS 22:00-02:00 -1", show(at(s, "2026-12-19T01:00")));
    }

    @Test
    void exceptionBeatsWeekdayBeatsDefaultAndTheFirstCoveringExceptionWins() {
        // The range is written end first yet covers 20 to 31 December. Because it is listed first,
        // it wins on the 24th over the later open exception.
        Schedule s = schedule("open", "09:00", "close", "17:00", "days.thursday", "closed",
                "exceptions.2026-12-31 to 2026-12-20", "12:00-13:00", "exceptions.2026-12-24", "open");
        assertEquals("closed CLOSED_TODAY 09:00-17:00 -1", show(at(s, "2026-12-17T10:00")));
        // Friday uses the default hours, with six hours left at 11:00 (21600 s); Thursday the 31st
        // takes the range's window instead of its closed weekday.
        assertEquals("open OPEN 09:00-17:00 21600", show(at(s, "2026-12-18T11:00")));
        assertEquals("closed OUTSIDE_HOURS 12:00-13:00 -1", show(at(s, "2026-12-24T10:00")));
        assertEquals("open OPEN 12:00-13:00 1800", show(at(s, "2026-12-31T12:30")));
    }

    @Test
    void overrideModesIgnoreTheRules() {
        Schedule open = schedule("open", "09:00", "close", "17:00", "override.mode", "OPEN");
        assertEquals("open OPEN 09:00-17:00 -1", show(at(open, "2026-12-17T20:00")));
        Schedule closed = schedule("days.thu", "open", "override.mode", "closed", "override.message", "Soon");
        // With no open or close set, the labels fall back to 15:00-03:00; a closed override
        // reports MAINTENANCE.
        assertEquals("closed MAINTENANCE 15:00-03:00 -1", show(at(closed, "2026-12-17T20:00")));
        assertEquals("Soon", closed.overrideMessage());
        // An unknown mode is ignored, so Thursday's open rule still applies; "off" uses the
        // default hours, which are closed at 08:00.
        assertTrue(at(schedule("days.thu", "open", "override.mode", "sometimes"), "2026-12-17T08:00").open);
        assertFalse(at(schedule("override.mode", "off"), "2026-12-17T08:00").open);
    }

    @Test
    void fromConfigNotesEachBadSettingAndFallsBack() {
        List<String> issues = new ArrayList<>();
        // "3:00" is accepted, and only "900" fails among the times. The issues come out grouped as
        // times, days, exceptions and then timezone, not in the order the settings are given here.
        Schedule s = schedule(issues, "open", "900", "close", "3:00", "timezone", "Mars/Base",
                "days.funday", "open", "days.mon", "sometimes", "exceptions.2026-02-30", "open",
                "exceptions.2026-12-24", "later");
        assertEquals(List.of(
                "Could not read the time '900', using 15:00.",
                "Unknown weekday 'funday' in days.",
                "Bad rule for mon in days: 'sometimes'.",
                "Bad date '2026-02-30' in exceptions (use YYYY-MM-DD or a range).",
                "Bad rule for exception '2026-12-24': 'later'.",
                "Unknown timezone 'Mars/Base', using the machine default."), issues);
        // For an unknown timezone, describe shows the machine's default zone id.
        assertEquals("15:00 to 03:00 (" + ZoneId.systemDefault().getId() + ")", s.describe());
    }
}
