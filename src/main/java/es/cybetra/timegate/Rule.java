package es.cybetra.timegate;

import java.util.logging.Logger;

/** One day's rule: always open, always closed, or open between two times. */
final class Rule {

    enum Kind { OPEN, CLOSED, WINDOW }

    /**
     * Shared instances. Their open and close fields are 0 and only WINDOW rules read them.
     */
    static final Rule OPEN = new Rule(Kind.OPEN, 0, 0);
    static final Rule CLOSED = new Rule(Kind.CLOSED, 0, 0);

    final Kind kind;
    /** Opening minute of the day. Only meaningful if kind is WINDOW. */
    final int open;
    /** Minute of the day when it closes. Only meaningful if kind is WINDOW. */
    final int close;

    private Rule(Kind kind, int open, int close) {
        this.kind = kind;
        this.open = open;
        this.close = close;
    }

    /** Builds a window between two minutes; if they match, it's like open 24/7. */
    static Rule window(int open, int close) {
        // Because equal times give OPEN, a WINDOW never has open == close, so opensAt's second
        // branch only sees open > close.
        return open == close ? OPEN : new Rule(Kind.WINDOW, open, close);
    }

    /**
     * Reads a rule from text: "open", "closed", or a "HH:mm-HH:mm" range.
     * Answers null (and warns via log) when it can't tell what's meant — the
     * caller then falls back to a lower-precedence rule.
     */
    static Rule parse(String raw, Logger log) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.trim();
        String lower = value.toLowerCase();
        if (lower.equals("open")) return OPEN;
        if (lower.equals("closed")) return CLOSED;

        int dash = value.indexOf('-');
        // The text is split at the first dash. A leading dash or no dash at all falls through to
        // the warning and null.
        if (dash > 0) {
            Integer open = parseMinute(value.substring(0, dash));
            Integer close = parseMinute(value.substring(dash + 1));
            if (open != null && close != null) return window(open, close);
        }
        if (log != null) {
            log.warning("Could not read the rule '" + raw + "' (use open, closed or HH:mm-HH:mm).");
        }
        return null;
    }

    /** "15:05" -> minutes of the day (up to 1439), or "9" -> 9:00. */
    static Integer parseMinute(String raw) {
        try {
            String[] parts = raw.trim().split(":");
            // Non-numeric or empty parts throw, and the catch turns that into null. Parts after a
            // second colon are ignored. For example, "15:05" gives 905.
            int hour = Integer.parseInt(parts[0].trim());
            int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
            return hour * 60 + minute;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether it's open at this minute of the day. */
    boolean opensAt(int minuteOfDay) {
        switch (kind) {
            case OPEN:
                return true;
            case CLOSED:
                return false;
            default:
                // For an overnight window, only the evening part counts here. For example, with
                // 15:00-03:00 (900-180), minute 1000 is open but minute 100 is not. The small
                // hours are covered by wrapsInto on the following day.
                return open < close
                        ? minuteOfDay >= open && minuteOfDay < close   // window within the day
                        : minuteOfDay >= open;   // overnight window: opens now, closes tomorrow
        }
    }

    /** This rule's overnight window lends its hours to early morning of what follows. */
    boolean wrapsInto(int minuteOfDay) {
        // For example, a 22:00-02:00 window yesterday keeps today's minutes 0 to 119 open.
        return kind == Kind.WINDOW && open > close && minuteOfDay < close;
    }

    /** Whether it's a window that crosses midnight (open > close). */
    boolean wraps() {
        return kind == Kind.WINDOW && open > close;
    }
}
