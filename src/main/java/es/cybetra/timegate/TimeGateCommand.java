/*
 * Handles the /timegate command and its tab completion, where only status and help work without
 * the timegate.admin permission. Each editing subcommand validates its arguments with the Rule or
 * Schedule parsers, writes the result into the plugin's config, then calls apply to save the file
 * and rebuild the plugin's settings so the change takes effect at once. The days and dates
 * listings read the config sections directly and show the stored text. Every reply goes back to
 * the sender as a colored chat line.
 */
package es.cybetra.timegate;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;

final class TimeGateCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument completions offered to admins; onCommand also accepts "maintenance" as an
     * alias of override, which is not listed here.
     */
    private static final List<String> SUBS = Arrays.asList(
            "status",
            "set",
            "day",
            "days",
            "date",
            "dates",
            "override",
            "timezone",
            "warnings",
            "reload",
            "help");

    /**
     * Second-argument completions for the day subcommand, where "all" applies the rule to all
     * seven weekdays.
     */
    private static final List<String> DAYS = Arrays.asList(
            "monday",
            "tuesday",
            "wednesday",
            "thursday",
            "friday",
            "saturday",
            "sunday",
            "all");

    private final TimeGatePlugin plugin;

    TimeGateCommand(TimeGatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument, or "status" in any case, shows the status before the permission check, so
        // players without admin rights can still see the hours.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            showStatus(sender);
            return true;
        }

        // Lowercased so the switch below matches the subcommand in any case.
        String sub = args[0].toLowerCase();
        if (sub.equals("help")) {
            showHelp(sender, label);
            return true;
        }

        // This check comes after status and help so those two stay public; a non-admin typing an
        // unknown subcommand gets this denial rather than help.
        if (!sender.hasPermission("timegate.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to do that.");
            return true;
        }

        switch (sub) {
            case "reload" -> {
                plugin.reloadSettings();
                // Counts the problems Schedule.fromConfig reported during the reload just done.
                int ignored = plugin.lastIssues().size();
                ok(sender, "Reloaded. " + plugin.schedule().describe()
                        + (ignored > 0 ? " (" + ignored + " invalid setting(s) ignored - see console)" : ""));
            }
            case "set" -> setHours(sender, args);
            case "day" -> setDay(sender, args);
            case "days" -> listDays(sender);
            case "date" -> setDate(sender, args, label);
            case "dates" -> listDates(sender);
            case "override", "maintenance" -> setOverride(sender, args);
            case "timezone" -> setTimezone(sender, args);
            case "warnings" -> setWarnings(sender, args);
            // An unknown subcommand from an admin falls back to the help text.
            default -> showHelp(sender, label);
        }
        // Returning true in every case stops Bukkit from also printing the plugin.yml usage line.
        return true;
    }

    private boolean setHours(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/timegate set <open> <close>   e.g. set 15:00 03:00");
            return true;
        }
        // parseMinute yields null for anything it cannot read, and both times are checked before
        // any config is written, so one bad time changes nothing.
        Integer open = Rule.parseMinute(args[1]);
        Integer close = Rule.parseMinute(args[2]);
        if (open == null || close == null) {
            err(sender, "Times must be HH:mm (e.g. 15:00).");
            return true;
        }
        // The time is stored in the Schedule.label form rather than as the raw argument, so the
        // config always holds the formatted text.
        plugin.getConfig().set("open", Schedule.label(open));
        plugin.getConfig().set("close", Schedule.label(close));
        apply();
        ok(sender, "Default hours set to " + Schedule.label(open) + "-" + Schedule.label(close)
                + (open.equals(close) ? " (open all day)" : "") + ".");
        return true;
    }

    private boolean setDay(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/timegate day <mon..sun|all> <open|closed|clear|HH:mm-HH:mm>");
            return true;
        }
        // "all" is tested separately because it is not a weekday that parseDay could return.
        boolean all = args[1].equalsIgnoreCase("all");
        DayOfWeek single = Schedule.parseDay(args[1]);
        if (!all && single == null) {
            err(sender, "Unknown day. Use mon..sun or 'all'.");
            return true;
        }
        // For "all" the targets are all seven DayOfWeek values, so one command writes seven keys.
        List<DayOfWeek> targets = all ? Arrays.asList(DayOfWeek.values()) : Collections.singletonList(single);

        // Setting a key to null removes it from the config, so the affected days fall back to the
        // default hours.
        if (args[2].equalsIgnoreCase("clear")) {
            for (DayOfWeek d : targets) {
                // Keys are the lowercase enum names, for example days.monday.
                plugin.getConfig().set("days." + d.name().toLowerCase(), null);
            }
            apply();
            ok(sender, "Cleared the rule for " + (all ? "every day" : args[1].toLowerCase()) + " (back to the default).");
            return true;
        }

        // ruleArg lets "day mon 15:00 03:00" and "day mon 15:00-03:00" both produce "15:00-03:00".
        String ruleText = ruleArg(args, 2);
        // The rule is parsed only to validate it; the text itself is what gets stored and later
        // re-read on reload.
        if (Rule.parse(ruleText, null) == null) {
            err(sender, "Use open, closed, clear or HH:mm-HH:mm.");
            return true;
        }
        for (DayOfWeek d : targets) {
            plugin.getConfig().set("days." + d.name().toLowerCase(), ruleText);
        }
        apply();
        ok(sender, "Set " + (all ? "every day" : args[1].toLowerCase()) + " to " + ruleText + ".");
        return true;
    }

    private boolean setDate(CommandSender sender, String[] args, String label) {
        if (args.length < 3) {
            usage(sender, "/timegate date <YYYY-MM-DD[..YYYY-MM-DD]> <open|closed|clear|HH:mm-HH:mm>");
            return true;
        }
        // Validation uses the argument as typed, with "..", before it is turned into a config key.
        if (Schedule.parseDateSpan(args[1], null) == null) {
            err(sender, "Date must be YYYY-MM-DD, or a range like 2026-08-01..2026-08-15.");
            return true;
        }
        // Config paths use '.' as separator, so a range is stored as "A to B".
        String key = args[1].contains("..") ? args[1].replace("..", " to ") : args[1];

        // Clear uses the same converted key, so "2026-08-01..2026-08-15" removes the entry stored
        // as "2026-08-01 to 2026-08-15".
        if (args[2].equalsIgnoreCase("clear")) {
            plugin.getConfig().set("exceptions." + key, null);
            apply();
            ok(sender, "Removed the exception for " + args[1] + ".");
            return true;
        }

        String ruleText = ruleArg(args, 2);
        if (Rule.parse(ruleText, null) == null) {
            err(sender, "Use open, closed, clear or HH:mm-HH:mm.");
            return true;
        }
        plugin.getConfig().set("exceptions." + key, ruleText);
        apply();
        ok(sender, "Set " + args[1] + " to " + ruleText + ".");
        return true;
    }

    private boolean setOverride(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/timegate override <open|closed|off> [message]");
            return true;
        }
        String mode = args[1].toLowerCase();
        // The mode is checked against the three allowed words before anything is written.
        if (!mode.equals("open") && !mode.equals("closed") && !mode.equals("off")) {
            err(sender, "Mode must be open, closed or off.");
            return true;
        }
        plugin.getConfig().set("override.mode", mode);
        if (args.length > 2) {
            // Every argument after the mode is joined with single spaces, so a message can span
            // several words.
            plugin.getConfig().set("override.message", String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        } else {
            // With no message the stored one is overwritten with an empty string, so an earlier
            // override message does not carry over.
            plugin.getConfig().set("override.message", "");
        }
        apply();
        if (mode.equals("off")) {
            ok(sender, "Manual override off, back to the normal schedule.");
        } else {
            ok(sender, "Manual override: the server is now forced " + mode.toUpperCase() + ".");
        }
        return true;
    }

    private boolean setTimezone(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/timegate timezone <IANA zone>   e.g. Europe/Madrid");
            return true;
        }
        try {
            // ZoneId.of throws for unknown or malformed IDs; the parsed zone is discarded and the
            // raw text is stored.
            ZoneId.of(args[1]);
        } catch (Exception ex) {
            err(sender, "Unknown timezone. Examples: Europe/Madrid, UTC, America/New_York.");
            return true;
        }
        plugin.getConfig().set("timezone", args[1]);
        apply();
        ok(sender, "Timezone set to " + args[1] + ".");
        return true;
    }

    private boolean setWarnings(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/timegate warnings <m1> <m2> ...   e.g. warnings 15 10 5 1");
            return true;
        }
        List<Integer> clean = new ArrayList<>();
        // Every argument after the subcommand must be an integer; one bad value aborts the whole
        // command before the config is touched.
        for (int i = 1; i < args.length; i++) {
            int mark;
            try {
                mark = Integer.parseInt(args[i].trim());
            } catch (NumberFormatException ex) {
                err(sender, "Warnings must be whole minutes.");
                return true;
            }
            // Zero, negative and repeated values are dropped silently, e.g. "warnings 5 15 5 0 1"
            // keeps 5, 15 and 1.
            if (mark > 0 && !clean.contains(mark)) {
                clean.add(mark);
            }
        }
        // Reached when every given number was zero or negative.
        if (clean.isEmpty()) {
            err(sender, "Give at least one positive number of minutes, e.g. warnings 15 10 5 1.");
            return true;
        }
        // Sorted largest first, so the example above is stored as [15, 5, 1].
        clean.sort(Collections.reverseOrder());
        plugin.getConfig().set("warnings", clean);
        apply();
        ok(sender, "Closing warnings set to " + clean + " minute(s).");
        return true;
    }

    private void listDays(CommandSender sender) {
        // getKeys(false) lists only the top-level keys, and getString shows the stored rule text
        // unchanged.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("days");
        if (section == null || section.getKeys(false).isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "No per-day rules. Every day uses the default hours.");
            return;
        }
        sender.sendMessage(ChatColor.GRAY + "Per-day rules:");
        for (String key : section.getKeys(false)) {
            sender.sendMessage(ChatColor.GRAY + "  " + key + " " + ChatColor.WHITE + section.getString(key));
        }
    }

    private void listDates(CommandSender sender) {
        // Range keys appear in their stored "A to B" form, not with "..".
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("exceptions");
        if (section == null || section.getKeys(false).isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "No date exceptions set.");
            return;
        }
        sender.sendMessage(ChatColor.GRAY + "Date exceptions:");
        for (String key : section.getKeys(false)) {
            sender.sendMessage(ChatColor.GRAY + "  " + key + " " + ChatColor.WHITE + section.getString(key));
        }
    }

    private void showStatus(CommandSender sender) {
        // Prints the schedule's own description, then colors OPEN or CLOSED from status.open.
        Schedule.Status status = plugin.schedule().status();
        sender.sendMessage(ChatColor.GRAY + "TimeGate: " + ChatColor.WHITE + plugin.schedule().describe());
        sender.sendMessage(ChatColor.GRAY + "Right now it is "
                + (status.open ? ChatColor.GREEN + "OPEN" : ChatColor.RED + "CLOSED")
                + ChatColor.GRAY + ".");
    }

    private void showHelp(CommandSender sender, String label) {
        // Uses the label the sender typed, so the help shows whichever command alias was used.
        String p = ChatColor.YELLOW + "/" + label + " ";
        sender.sendMessage(ChatColor.GOLD + "TimeGate" + ChatColor.GRAY + " - keep the server to set hours.");
        sender.sendMessage(p + ChatColor.GRAY + "status" + ChatColor.DARK_GRAY + " - hours and whether it's open now");
        // Admin commands are listed only for senders who could actually run them.
        if (sender.hasPermission("timegate.admin")) {
            sender.sendMessage(p + ChatColor.GRAY + "set <open> <close>" + ChatColor.DARK_GRAY + " - default hours");
            sender.sendMessage(p + ChatColor.GRAY + "day <mon..sun|all> <open|closed|clear|HH:mm-HH:mm>");
            sender.sendMessage(p + ChatColor.GRAY + "date <date[..date]> <open|closed|clear|HH:mm-HH:mm>");
            sender.sendMessage(p + ChatColor.GRAY + "days" + ChatColor.DARK_GRAY + " / " + ChatColor.GRAY + "dates"
                    + ChatColor.DARK_GRAY + " - list the per-day rules / exceptions");
            sender.sendMessage(p + ChatColor.GRAY + "override <open|closed|off> [message]"
                    + ChatColor.DARK_GRAY + " - maintenance switch");
            sender.sendMessage(p + ChatColor.GRAY + "timezone <zone>" + ChatColor.DARK_GRAY + ", "
                    + ChatColor.GRAY + "warnings <m...>" + ChatColor.DARK_GRAY + ", "
                    + ChatColor.GRAY + "reload");
        }
    }

    // Accepts "HH:mm-HH:mm" as one argument or as two separate times.
    private static String ruleArg(String[] args, int from) {
        String first = args[from];
        // open and closed are returned lowercased, and any argument after them is ignored; clear
        // never reaches here because both callers handle it first.
        if (first.equalsIgnoreCase("open") || first.equalsIgnoreCase("closed")) {
            return first.toLowerCase();
        }
        // Two arguments are joined only when the first has no dash and a second one exists, e.g.
        // "15:00" and "03:00" become "15:00-03:00".
        if (!first.contains("-") && args.length > from + 1) {
            return first + "-" + args[from + 1];
        }
        return first;
    }

    private void apply() {
        // Saving must come first, because reloadSettings calls reloadConfig, which rereads the
        // file from disk and would otherwise drop the edits just made in memory.
        plugin.saveConfig();
        plugin.reloadSettings();
    }

    private void ok(CommandSender sender, String text) {
        sender.sendMessage(ChatColor.GREEN + text);
    }

    private void err(CommandSender sender, String text) {
        sender.sendMessage(ChatColor.RED + text);
    }

    private void usage(CommandSender sender, String text) {
        sender.sendMessage(ChatColor.GRAY + "Usage: " + ChatColor.WHITE + text);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // While the first word is being typed, non-admins are offered only status and help.
        if (args.length == 1) {
            List<String> subs = sender.hasPermission("timegate.admin") ? SUBS : Arrays.asList("status", "help");
            return matches(args[0], subs);
        }
        String sub = args[0].toLowerCase();
        if (args.length == 2) {
            return switch (sub) {
                case "day" -> matches(args[1], DAYS);
                case "override" -> matches(args[1], Arrays.asList("open", "closed", "off"));
                // Suggests the schedule's current date in YYYY-MM-DD form, which is the form
                // setDate expects.
                case "date" -> matches(args[1], Collections.singletonList(plugin.schedule().now().toLocalDate().toString()));
                case "timezone" -> matches(args[1], Arrays.asList("Europe/Madrid", "UTC", "America/New_York", "Europe/London"));
                default -> Collections.emptyList();
            };
        }
        // The third argument gets only the keywords; time ranges are not suggested.
        if (args.length == 3 && (sub.equals("day") || sub.equals("date"))) {
            return matches(args[2], Arrays.asList("open", "closed", "clear"));
        }
        return Collections.emptyList();
    }

    private static List<String> matches(String typed, List<String> options) {
        // The filter is a case-insensitive prefix match that keeps each option's original case and
        // order; an empty typed string matches every option.
        String low = typed.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase().startsWith(low)) {
                out.add(o);
            }
        }
        return out;
    }
}
