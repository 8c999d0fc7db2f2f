/*
 * Decides from config whether the server is open at a given moment and describes it in a Status.
 * fromConfig parses default hours, per-weekday rules, dated exceptions, a manual override and the
 * time zone, reporting bad values through both the issues list and the log and falling back
 * instead of failing. statusAt applies the override first, then the day's rule chosen by exception
 * over weekday over default, then yesterday's overnight window for the early morning. The
 * resulting Status carries the open flag, seconds until close, HH:mm labels and a reason that
 * Messages turns into text.
 */
package es.cybetra.timegate;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Knows when the server is open in a given minute — weekly rules, one-off
 * exceptions, overnight hours and manual override.
 */
final class Schedule {

    /** Where the gate stands in a given minute, ready to be shown. */
    static final class Status {
        /**
         * Every open status uses OPEN; MAINTENANCE comes only from the forced-closed override,
         * CLOSED_TODAY from a day whose rule is closed, and OUTSIDE_HOURS from a window the
         * current minute falls outside.
         */
        enum Reason { OPEN, OUTSIDE_HOURS, CLOSED_TODAY, MAINTENANCE }

        final boolean open;
        /** Seconds until it closes. -1 if not open or there is no closing window. */
        final long secondsUntilClose;
        /** "HH:mm" labels for the relevant window. */
        final String openLabel;
        /**
         * Like openLabel, this holds the configured default hours when the status comes from an
         * override, an all-day OPEN rule or a CLOSED day, since those have no window of their own.
         */
        final String closeLabel;
        final Reason reason;

        Status(boolean open, long secondsUntilClose, String openLabel, String closeLabel,
               Reason reason) {
            this.open = open;
            this.secondsUntilClose = secondsUntilClose;
            this.openLabel = openLabel;
            this.closeLabel = closeLabel;
            this.reason = reason;
        }
    }

    /** A date (or range of dates) with its own rule. */
    private static final class DateException {
        /**
         * parseDateSpan always returns from no later than to, so covers can compare without
         * checking order.
         */
        final LocalDate from;
        final LocalDate to;
        final Rule rule;

        DateException(LocalDate from, LocalDate to, Rule rule) {
            this.from = from;
            this.to = to;
            this.rule = rule;
        }

        boolean covers(LocalDate date) {
            // Both ends are inclusive, so an exception whose from equals its to covers exactly
            // that one day.
            return !date.isBefore(from) && !date.isAfter(to);
        }
    }

    /**
     * The raw minutes are kept for labels and describe even when defaultRule has collapsed to
     * Rule.OPEN because they match.
     */
    private final int defaultOpen;
    private final int defaultClose;
    private final Rule defaultRule;
    private final Map<DayOfWeek, Rule> byWeekday;
    private final List<DateException> exceptions;
    private final int overrideMode; // 0=auto, 1=open, 2=closed
    private final String overrideMessage;
    private final ZoneId zone;

    private Schedule(int defaultOpen, int defaultClose, Map<DayOfWeek, Rule> byWeekday,
                     List<DateException> exceptions, int overrideMode, String overrideMessage,
                     ZoneId zone) {
        this.defaultOpen = defaultOpen;
        this.defaultClose = defaultClose;
        // Equal open and close yields Rule.OPEN, meaning open all day rather than never.
        this.defaultRule = Rule.window(defaultOpen, defaultClose);
        this.byWeekday = byWeekday;
        this.exceptions = exceptions;
        this.overrideMode = overrideMode;
        this.overrideMessage = overrideMessage;
        this.zone = zone;
    }

    /** Builds the schedule from the config. Bad values fall back to something sensible and warn. */
    static Schedule fromConfig(FileConfiguration cfg, Logger log, List<String> issues) {
        // The fallbacks 900 and 180 are 15:00 and 03:00 in minutes, matching the default strings,
        // so an unreadable value behaves as if it were unset.
        int open = parseTime(cfg.getString("open", "15:00"), 900, log, issues);
        int close = parseTime(cfg.getString("close", "03:00"), 180, log, issues);

        Map<DayOfWeek, Rule> byWeekday = new EnumMap<>(DayOfWeek.class);
        ConfigurationSection days = cfg.getConfigurationSection("days");
        if (days != null) {
            // Keys naming the same day, such as mon and monday, share one map entry, so whichever
            // is read last wins.
            for (String key : days.getKeys(false)) {
                DayOfWeek day = parseDay(key);
                // An unreadable rule is logged by Rule.parse itself and then recorded again
                // through note; an unknown day name is reported in preference to a bad rule.
                Rule rule = Rule.parse(days.getString(key), log);
                if (day == null) note(issues, log, "Unknown weekday '" + key + "' in days.");
                else if (rule == null) note(issues, log, "Bad rule for " + key + " in days: '"
                        + days.getString(key) + "'.");
                else byWeekday.put(day, rule);
            }
        }

        // ruleFor returns the first covering exception, so overlapping exceptions resolve to the
        // one read first in the order getKeys yields.
        List<DateException> exceptions = new ArrayList<>();
        ConfigurationSection exc = cfg.getConfigurationSection("exceptions");
        if (exc != null) {
            for (String key : exc.getKeys(false)) {
                Rule rule = Rule.parse(exc.getString(key), log);
                LocalDate[] span = parseDateSpan(key, log);
                if (rule == null) note(issues, log, "Bad rule for exception '" + key + "': '"
                        + exc.getString(key) + "'.");
                else if (span == null) note(issues, log, "Bad date '" + key
                        + "' in exceptions (use YYYY-MM-DD or a range).");
                else exceptions.add(new DateException(span[0], span[1], rule));
            }
        }

        int overrideMode;
        // Anything other than open or closed, including off or a typo, means the schedule runs
        // automatically.
        switch (cfg.getString("override.mode", "off").trim().toLowerCase()) {
            case "open": overrideMode = 1; break;
            case "closed": overrideMode = 2; break;
            default: overrideMode = 0; break;
        }
        String overrideMessage = cfg.getString("override.message", "");

        String raw = cfg.getString("timezone", "UTC");
        ZoneId zone;
        try {
            // ZoneId.of accepts region ids and fixed offsets; anything else throws and the
            // machine's default zone is used instead.
            zone = ZoneId.of(raw);
        } catch (Exception e) {
            note(issues, log, "Unknown timezone '" + raw + "', using the machine default.");
            zone = ZoneId.systemDefault();
        }

        return new Schedule(open, close, byWeekday, exceptions, overrideMode, overrideMessage, zone);
    }

    private static void note(List<String> issues, Logger log, String message) {
        // Either target may be null, letting a caller skip collecting issues or logging.
        if (issues != null) issues.add(message);
        if (log != null) log.warning(message);
    }

    /** "15:00" (or just "15") -> minutes of the day; falls back if it can't read it. */
    static int parseTime(String raw, int fallback, Logger log, List<String> issues) {
        // A null time becomes an empty string, which parseMinute cannot read, so the fallback
        // applies and the message shows it as HH:mm.
        Integer min = Rule.parseMinute(raw == null ? "" : raw);
        if (min == null) {
            note(issues, log, "Could not read the time '" + raw + "', using "
                    + label(fallback) + ".");
            return fallback;
        }
        return min;
    }

    /** A weekday by English name, accepted as shorthand or full. */
    static DayOfWeek parseDay(String raw) {
        if (raw == null) return null;
        // Matching trims and ignores case but accepts only the English names listed.
        switch (raw.trim().toLowerCase()) {
            case "mon": case "monday":     return DayOfWeek.MONDAY;
            case "tue": case "tuesday":    return DayOfWeek.TUESDAY;
            case "wed": case "wednesday":  return DayOfWeek.WEDNESDAY;
            case "thu": case "thursday":   return DayOfWeek.THURSDAY;
            case "fri": case "friday":     return DayOfWeek.FRIDAY;
            case "sat": case "saturday":   return DayOfWeek.SATURDAY;
            case "sun": case "sunday":     return DayOfWeek.SUNDAY;
            default: return null;
        }
    }

    /** "2026-12-24" or "2026-12-24 to 2026-12-31" -> a start/end pair. */
    static LocalDate[] parseDateSpan(String raw, Logger log) {
        try {
            // Rewriting " to " as ".." lets both range spellings share one path; sep > 0 requires
            // a start date before the separator.
            String value = raw.trim().replace(" to ", "..");
            int sep = value.indexOf("..");
            if (sep > 0) {
                LocalDate from = LocalDate.parse(value.substring(0, sep).trim());
                LocalDate to = LocalDate.parse(value.substring(sep + 2).trim());
                // A reversed range is swapped rather than rejected, keeping from before to.
                return from.isAfter(to) ? new LocalDate[]{to, from} : new LocalDate[]{from, to};
            }
            // LocalDate.parse expects ISO yyyy-MM-dd; any exception, including one from a null
            // key, ends in the catch and yields null.
            LocalDate one = LocalDate.parse(value);
            return new LocalDate[]{one, one};
        } catch (Exception e) {
            if (log != null) {
                log.warning("Could not read the date '" + raw + "' (use YYYY-MM-DD).");
            }
            return null;
        }
    }

    /** The rule in force for a given day (exception > weekday > default). */
    private Rule ruleFor(LocalDate date) {
        for (DateException e : exceptions) {
            if (e.covers(date)) return e.rule;
        }
        Rule day = byWeekday.get(date.getDayOfWeek());
        // Days with no weekday entry use the default window.
        return day != null ? day : defaultRule;
    }

    ZonedDateTime now() {
        return ZonedDateTime.now(zone);
    }

    boolean isOpen() {
        return status().open;
    }

    Status status() {
        return statusAt(now());
    }

    /**
     * Whether it's open at this moment. A window whose close comes before its
     * open crosses midnight (overnight hours): that's why we look first at today's
     * rule, then back at yesterday's window for the early morning hours.
     */
    Status statusAt(ZonedDateTime when) {
        if (overrideMode == 1) {
            return new Status(true, -1, label(defaultOpen), label(defaultClose),
                    Status.Reason.OPEN);
        }
        if (overrideMode == 2) {
            return new Status(false, -1, label(defaultOpen), label(defaultClose),
                    Status.Reason.MAINTENANCE);
        }

        LocalDate today = when.toLocalDate();
        // Seconds are dropped when picking the rule but still count in secondsBetween.
        int minute = when.getHour() * 60 + when.getMinute();

        Rule todayRule = ruleFor(today);
        // With default 900 to 180, at 23:00 (minute 1380) the overnight window opens today,
        // closeDay is tomorrow and secs is 14400 until 03:00; at 01:30 (minute 90) this fails and
        // yesterday's window below answers with 5400.
        if (todayRule.opensAt(minute)) {
            if (todayRule.kind == Rule.Kind.WINDOW) {
                LocalDate closeDay = todayRule.open < todayRule.close
                        ? today : today.plusDays(1);
                long secs = secondsBetween(when, closeDay, todayRule.close);
                return new Status(true, secs, label(todayRule.open), label(todayRule.close),
                        Status.Reason.OPEN);
            }
            // An all-day OPEN rule has no closing moment, so secs is -1 and the labels show the
            // default hours.
            return new Status(true, -1, label(defaultOpen), label(defaultClose), Status.Reason.OPEN);
        }

        // Yesterday's own rule decides, so an early-morning hour stays open even when today's rule
        // is CLOSED or a daytime window, as long as yesterday's overnight window covers it.
        Rule yesterday = ruleFor(today.minusDays(1));
        if (yesterday.wrapsInto(minute)) {
            long secs = secondsBetween(when, today, yesterday.close);
            return new Status(true, secs, label(yesterday.open), label(yesterday.close),
                    Status.Reason.OPEN);
        }

        // Checked only after yesterday's window, so a closed day still honours the tail of the
        // previous night.
        if (todayRule.kind == Rule.Kind.CLOSED) {
            return new Status(false, -1, label(defaultOpen), label(defaultClose),
                    Status.Reason.CLOSED_TODAY);
        }
        // todayRule is always a WINDOW here, since OPEN returned above and CLOSED just before; at
        // 10:00 under the defaults this gives labels 15:00 and 03:00.
        return new Status(false, -1, label(todayRule.open), label(todayRule.close),
                Status.Reason.OUTSIDE_HOURS);
    }

    private long secondsBetween(ZonedDateTime now, LocalDate closeDate, int closeMinute) {
        // The closing instant is built in the configured zone, so daylight-saving changes are
        // reflected in the second count.
        ZonedDateTime close = ZonedDateTime.of(closeDate,
                LocalTime.of(closeMinute / 60, closeMinute % 60), zone);
        // A close at or before now is moved one day later, so the count never comes out zero or
        // negative.
        if (!close.isAfter(now)) close = close.plusDays(1); // safety net
        // Whole seconds, with any fraction dropped.
        return ChronoUnit.SECONDS.between(now, close);
    }

    /** The manual override message, or "" if there is none. */
    String overrideMessage() {
        return overrideMessage;
    }

    static String label(int minuteOfDay) {
        // 900 gives "15:00" and 180 gives "03:00"; inputs come from parseMinute, so they stay at
        // or below 1439.
        return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    String describe() {
        if (overrideMode == 1) return "always open (manual override)";
        if (overrideMode == 2) return "closed for maintenance (manual override)";
        StringBuilder sb = new StringBuilder(
                label(defaultOpen) + " to " + label(defaultClose) + " (" + zone.getId() + ")");
        // Only counts are reported, not which days or dates carry their own rules.
        if (!byWeekday.isEmpty()) {
            sb.append(", ").append(byWeekday.size()).append(" weekday override(s)");
        }
        if (!exceptions.isEmpty()) {
            sb.append(", ").append(exceptions.size()).append(" date exception(s)");
        }
        return sb.toString();
    }
}
