/*
 * Holds every player-facing string, read once from the config with built-in defaults and
 * colour-translated on load, then filled at call time by replacing {open}, {close} and {minutes}
 * with labels from Schedule.Status or the caller.
 */
package es.cybetra.timegate;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/** All the text the player will see lives here. */
final class Messages {

    private final String closedKick;
    private final String closedToday;
    private final String maintenance;
    private final String lockedSoon;
    private final String warning;
    private final String motdOpen;
    private final String motdClosed;

    Messages(FileConfiguration cfg) {
        this.closedKick    = colour(cfg.getString("messages.closed-kick",
                "&cThe server is closed right now."));
        this.closedToday   = colour(cfg.getString("messages.closed-today",
                "&cThe server is closed today. See you soon!"));
        this.maintenance   = colour(cfg.getString("messages.maintenance",
                "&cThe server is down for maintenance. Back shortly!"));
        this.lockedSoon    = colour(cfg.getString("messages.locked-soon",
                "&cThe server is about to close. Come back at the next opening."));
        this.warning       = colour(cfg.getString("messages.warning",
                "&eThe server closes in &f{minutes}&e minute(s)."));
        this.motdOpen      = colour(cfg.getString("messages.motd-open", "&aOpen"));
        this.motdClosed    = colour(cfg.getString("messages.motd-closed", "&cClosed"));
    }

    /** & to code colours, and "\n" becomes an actual line break. */
    private static String colour(String text) {
        return ChatColor.translateAlternateColorCodes('&', text.replace("\\n", "\n"));
    }

    // -- Picks the message for the right situation ----------------------

    /** The gate has shut: tell the player why. */
    String forClosed(Schedule.Status status, String overrideMessage) {
        // The reason set by Schedule.statusAt picks the text; OUTSIDE_HOURS falls to the default
        // branch, which names the window's opening and closing times.
        switch (status.reason) {
            case MAINTENANCE: return maintenance(overrideMessage);
            case CLOSED_TODAY: return closedToday();
            default: return closedKick(status.openLabel, status.closeLabel);
        }
    }

    String closedKick(String openLabel, String closeLabel) {
        return fill(closedKick, openLabel, closeLabel);
    }

    String closedToday() {
        return closedToday;
    }

    String lockedSoon(Schedule.Status status) {
        return fill(lockedSoon, status.openLabel, status.closeLabel);
    }

    /** A custom maintenance message from the override replaces the generic one. */
    String maintenance(String override) {
        // Override text comes from the schedule rather than these pre-coloured fields, so it is
        // colour-translated on each call; a null or whitespace-only override keeps the configured
        // maintenance text.
        return (override == null || override.isBlank()) ? maintenance : colour(override);
    }

    String warning(String closeLabel, long minutes) {
        // {minutes} is replaced first, then {close}; {open} becomes empty because a warning
        // carries only the closing time, so with mark 5 the default reads "The server closes in 5
        // minute(s).".
        return fill(warning.replace("{minutes}", Long.toString(minutes)), "", closeLabel);
    }

    /**
     * Only one label is known per MOTD, so the other placeholder is filled with an empty string
     * here and in motdClosed.
     */
    String motdOpen(String closeLabel) {
        return fill(motdOpen, "", closeLabel);
    }

    String motdClosed(String openLabel) {
        return fill(motdClosed, openLabel, "");
    }

    private static String fill(String text, String openLabel, String closeLabel) {
        // String.replace matches literally, so braces in the templates need no escaping.
        return text.replace("{open}", openLabel).replace("{close}", closeLabel);
    }
}
