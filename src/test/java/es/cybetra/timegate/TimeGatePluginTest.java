/*
 * Runs the TimeGate plug-in end to end through StandInServer. Console lines join players, run
 * commands as the console or as a player, ping the server list and ask for tab completions, while
 * ticks drive the plug-in's clock. Everything printed goes into one buffer and is compared as
 * text. Each test starts from a fresh folder and so from the shipped config, whose timezone is
 * UTC. Window times are therefore built from the current UTC clock, and edits made to the file
 * take effect only after "timegate reload".
 */
package es.cybetra.timegate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives the plug-in through the stand-in server, as an admin does at its console. */
class TimeGatePluginTest {

    /**
     * JUnit gives each test a new empty folder, so no config carries over from one test to the
     * next.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;
    private Path config;

    @BeforeEach
    void enable() throws Exception {
        server = new StandInServer(dir, new PrintStream(printed, true, UTF_8));
        // Loads the plug-in from the compiled main classes and resources, so the project must be
        // built first.
        server.enable(new File("target/classes"));
        config = dir.toPath().resolve("plugins/TimeGate/config.yml");
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Clearing the buffer first leaves only the output of these lines.
        printed.reset();
        for (String line : lines) server.handle(line);
        return printed.toString(UTF_8);
    }

    /** Runs the clock for one minute of ticks and returns what was printed. */
    private String tickMinute() {
        printed.reset();
        // 1200 ticks is one minute at Minecraft's 20 ticks a second.
        for (int i = 0; i < 1200; i++) server.tick();
        return printed.toString(UTF_8);
    }

    /** "HH:mm" this many minutes from now in the shipped timezone, UTC. */
    private static String at(int minutes) {
        // The result is zero-padded and wraps past midnight: at 00:30, at(-60) gives "23:30", so
        // windows may cross midnight.
        ZonedDateTime t = ZonedDateTime.now(ZoneId.of("UTC")).plusMinutes(minutes);
        return String.format("%02d:%02d", t.getHour(), t.getMinute());
    }

    private void edit(String from, String to) throws IOException {
        // This is a plain text replace on the file. Text that is not found leaves the file as it
        // was.
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    void enableWritesTheDefaultConfigAndAnswers() throws IOException {
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(config));
        assertTrue(run("timegate status").startsWith("TimeGate: 15:00 to 03:00 (UTC)\n"));
        // Whether the default window is open depends on the wall clock, so either MOTD is
        // accepted.
        assertTrue(run("ping").matches("MOTD: (Open until 03:00|Closed, opens at 15:00)\n"));
    }

    @Test
    void loginGateRefusesWithTheRightMessageAndLetsInWhenOpenOrBypassing() throws IOException {
        // A window that starts in an hour is closed now; bob holds timegate.bypass and gets in
        // anyway.
        String open = at(60), close = at(120);
        run("timegate set " + open + " " + close);
        assertEquals("alice was refused: The server is closed right now. Open from " + open + " to " + close
                + ".\nbob joined\n", run("join alice", "join bob timegate.bypass"));

        run("timegate day all closed");
        assertEquals("alice was refused: The server is closed today. See you soon!\n", run("join alice"));

        // The override message replaces the standard refusal text.
        run("timegate day all clear", "timegate override closed Back at six");
        assertEquals("alice was refused: Back at six\n", run("join alice"));

        close = at(10);
        // The gate is open but closes in 10 minutes, inside the 30-minute lockout, so the join is
        // refused.
        edit("lockout-minutes-before-close: 0", "lockout-minutes-before-close: 30");
        run("timegate reload", "timegate override off", "timegate set " + at(-60) + " " + close);
        assertTrue(run("join alice").startsWith("alice was refused: The server is about to close at " + close));

        // A close two hours away is past the lockout.
        run("timegate set " + at(-60) + " " + at(120));
        assertEquals("alice joined\n", run("join alice"));
    }

    @Test
    void serverListShowsTheClosingTimeWhenOpenAndTheOpeningTimeWhenClosed() {
        String close = at(60);
        run("timegate set " + at(-60) + " " + close);
        assertEquals("MOTD: Open until " + close + "\n", run("ping"));
        String open = at(60);
        run("timegate set " + open + " " + at(120));
        assertEquals("MOTD: Closed, opens at " + open + "\n", run("ping"));
    }

    @Test
    void clockWarnsOnceForEachMarkCrossedBetweenTwoRuns() {
        // This first minute lets the clock run once, with the close 12 minutes off and nobody
        // online.
        run("timegate set " + at(-60) + " " + at(12));
        tickMinute();
        run("join alice", "join bob timegate.bypass");
        String close = at(3);
        // Moving the close to 3 minutes away crosses the 10 and 5 marks by the next run. Only
        // alice is warned, for both marks in that order, because bob has bypass. The following
        // minute repeats nothing.
        run("timegate set " + at(-60) + " " + close);
        assertEquals("[alice] The server closes in 10 minute(s), at " + close + ".\n"
                + "[alice] The server closes in 5 minute(s), at " + close + ".\n", tickMinute());
        assertEquals("", tickMinute());
    }

    @Test
    void clockKicksPlayersWithoutBypassOnceClosedUnlessKickOnCloseIsOff() throws IOException {
        run("timegate set " + at(-60) + " " + at(60), "join alice", "join bob timegate.bypass");
        edit("kick-on-close: true", "kick-on-close: false");
        String open = at(60), close = at(120);
        run("timegate reload", "timegate set " + open + " " + close);
        assertEquals("", tickMinute());

        edit("kick-on-close: false", "kick-on-close: true");
        run("timegate reload");
        // Only alice is kicked, since bob bypasses; the next minute prints nothing because she is
        // gone.
        assertEquals("alice was kicked: The server is closed right now. Open from " + open + " to " + close
                + ".\n", tickMinute());
        assertEquals("", tickMinute());
    }

    @Test
    void nonAdminsSeeStatusAndShortHelpButChangeNothing() throws IOException {
        run("join alice");
        String before = Files.readString(config);
        // "as alice" runs the command as that player, whose replies carry her name in brackets; a
        // bare "timegate" shows the status.
        assertTrue(run("as alice timegate").startsWith("[alice] TimeGate: 15:00 to 03:00 (UTC)\n"));
        String help = run("as alice timegate help");
        // A player's help lists status but leaves out the admin commands.
        assertTrue(help.contains("status - hours") && !help.contains("set <open> <close>"));
        assertTrue(run("timegate help").contains("/timegate set <open> <close> - default hours"));
        assertEquals("[alice] You don't have permission to do that.\n", run("as alice timegate day all open"));
        assertEquals(before, Files.readString(config));
    }

    @Test
    void dayRulesSetListAndClear() {
        // Today's weekday in UTC, in lower case. Its first three letters are accepted as the day,
        // and days lists the full name.
        String today = LocalDate.now(ZoneId.of("UTC")).getDayOfWeek().name().toLowerCase();
        run("timegate day all closed");
        assertTrue(run("timegate status").contains("7 weekday override(s)\nRight now it is CLOSED."));
        run("timegate day " + today.substring(0, 3) + " open");
        assertTrue(run("timegate status").contains("Right now it is OPEN."));
        assertTrue(run("timegate days").contains("  " + today + " open\n"));
        run("timegate day all clear");
        assertEquals("No per-day rules. Every day uses the default hours.\n", run("timegate days"));
    }

    @Test
    void dateExceptionsSetListAndClear() {
        LocalDate today = LocalDate.now(ZoneId.of("UTC"));
        run("timegate day all open", "timegate date " + today + " closed");
        assertTrue(run("timegate status").contains("CLOSED"));
        run("timegate date " + today + " clear");
        // The range is given end first (tomorrow..yesterday) and still covers today.
        String range = today.plusDays(1) + ".." + today.minusDays(1);
        run("timegate date " + range + " closed");
        assertTrue(run("timegate status").contains("CLOSED"));
        assertEquals("Date exceptions:\n  " + range.replace("..", " to ") + " closed\n", run("timegate dates"));
        run("timegate date " + range + " clear");
        assertEquals("No date exceptions set.\n", run("timegate dates"));
        assertTrue(run("timegate status").contains("OPEN"));
    }

    @Test
    void overrideAndMaintenanceForceTheGate() throws IOException {
        run("timegate day all closed", "timegate override open");
        assertTrue(run("timegate status").contains("always open (manual override)\nRight now it is OPEN."));
        run("timegate maintenance closed Back soon");
        assertTrue(run("timegate").contains("closed for maintenance (manual override)"));
        run("timegate maintenance off");
        // SnakeYAML would read a bare off as false, so the mode is saved quoted, and the message
        // is emptied.
        assertTrue(Files.readString(config).contains("mode: 'off'\n  message: ''"));
        // The day rules outlive the override, so the gate is closed again.
        assertTrue(run("timegate status").contains("7 weekday override(s)\nRight now it is CLOSED."));
    }

    @Test
    void timezoneWarningsAndReload() throws IOException {
        assertEquals("Timezone set to Europe/Madrid.\n", run("timegate timezone Europe/Madrid"));
        assertTrue(run("timegate status").startsWith("TimeGate: 15:00 to 03:00 (Europe/Madrid)"));
        // Zero and duplicates are dropped and the rest sorted largest first: 5 15 0 5 10 gives
        // [15, 10, 5].
        assertEquals("Closing warnings set to [15, 10, 5] minute(s).\n", run("timegate warnings 5 15 0 5 10"));
        assertTrue(Files.readString(config).contains("warnings:\n- 15\n- 10\n- 5\n"));

        // This makes three bad settings: an unknown day, a bad rule for tue and an unknown
        // timezone, which falls back to the machine default.
        edit("days: {}", "days: {funday: open, tue: sometimes}");
        edit("timezone: Europe/Madrid", "timezone: Mars/Base");
        assertEquals("Reloaded. 15:00 to 03:00 (" + ZoneId.systemDefault().getId()
                + ") (3 invalid setting(s) ignored - see console)\n", run("timegate reload"));
    }

    @Test
    void tabCompletionOffersSubcommandsByPermissionAndTodayInTheConfiguredZone() {
        assertEquals("[day, days, date, dates]\n", run("tab timegate d"));
        run("join alice");
        // A player without admin rights is offered only status and help.
        assertEquals("[status, help]\n", run("tab alice timegate "));
        // Of two zones 25 hours apart, one is on another date than the machine.
        String zone = LocalDate.now(ZoneId.of("Pacific/Kiritimati")).equals(LocalDate.now())
                ? "Pacific/Pago_Pago" : "Pacific/Kiritimati";
        run("timegate timezone " + zone);
        assertEquals("[" + LocalDate.now(ZoneId.of(zone)) + "]\n", run("tab timegate date "));
    }

    @Test
    void mistakenInputsAreRefusedAndLeaveTheConfigUnchanged() throws IOException {
        String before = Files.readString(config);
        String[][] cases = {
                {"set 25:00 03:00", "Times must be HH:mm (e.g. 15:00).\n"},
                {"day funday open", "Unknown day. Use mon..sun or 'all'.\n"},
                {"day mon sometimes", "Use open, closed, clear or HH:mm-HH:mm.\n"},
                {"date 2026-13-01 open", "Date must be YYYY-MM-DD, or a range like 2026-08-01..2026-08-15.\n"},
                {"override sometimes", "Mode must be open, closed or off.\n"},
                {"timezone Mars/Base", "Unknown timezone. Examples: Europe/Madrid, UTC, America/New_York.\n"},
                {"warnings 5 x", "Warnings must be whole minutes.\n"}};
        for (String[] c : cases) {
            assertEquals(c[1], run("timegate " + c[0]), c[0]);
        }
        // None of the refused commands wrote to the config.
        assertEquals(before, Files.readString(config));
    }
}
