/*
 * Runs the plugin end to end. Each test starts a separate JVM on org.bukkit.Server and passes it
 * the compiled classes in target/classes. It pipes scripted lines to that process's standard
 * input. It then asserts on exact lines of the process's merged output, or on files written under
 * the per-test temporary folder. start builds the process, and type writes every line and then
 * closes the input. run pairs them and reads the output until the process ends. The optional
 * published version reaches the child as the system property that its update check reads.
 */
package com.selnelor.commandprotect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the stand-in server (stubs/) in a folder of its own with the built plugin, types lines into it
// as a user would, and reads what it printed.
class CommandProtectTest {

    /**
     * Colour-coded prefix, trailing space included, that the plugin puts before its chat and
     * console messages.
     */
    private static final String TAG = "§2[§aCommandProtect§2] ";
    /**
     * A whole script line in which Steve logs in with the password that the default config.yml,
     * written on enable, contains.
     */
    private static final String LOGIN = "chat Steve /cmdprotect login WriteASecurePassword";
    /**
     * Steve's refusal line for a protected command; "[Steve] " is the prefix his player sender
     * prints before each message.
     */
    private static final String BLOCKED = "[Steve] " + TAG + "§cYou dont have permissions to do that!";

    /**
     * JUnit makes a fresh directory for each test and uses it as the child's working folder, so
     * plugins/CommandProtect starts empty every time.
     */
    @TempDir
    Path folder;

    private Process start(String publishedVersion) throws Exception {
        // Uses the running JVM's own java binary. The classpath holds only the server classes and
        // SnakeYAML, found where those classes were loaded from, because the plugin is passed as
        // an argument and loaded by the server itself.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", location(org.bukkit.Server.class) + File.pathSeparator + location(org.yaml.snakeyaml.Yaml.class)));
        if (publishedVersion != null) {
            // Must be added before the main class name, because java passes anything after the
            // class to the program as arguments.
            command.add("-Dspigot.published.version=" + publishedVersion);
        }
        // target/classes is resolved against the test's working directory and made absolute, since
        // the child runs in the temporary folder.
        command.addAll(List.of("org.bukkit.Server", Path.of("target/classes").toAbsolutePath().toString()));
        // Merging standard error means one read of getInputStream also sees stack traces, and no
        // second pipe needs draining.
        return new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
    }

    private static String location(Class<?> type) throws Exception {
        // The code source is a jar or a classes directory; going through toURI turns escaped
        // characters such as %20 into a usable path.
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /**
     * Closing the input makes the server's readLine return null, which ends its loop, disables the
     * plugins and lets the process exit. This is why type can be called only once per process.
     */
    private static void type(Process server, String... lines) throws IOException {
        // The trailing newline completes the last line, so the server reads it before end of
        // input.
        server.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(UTF_8));
        server.getOutputStream().close();
    }

    private String run(String publishedVersion, String... lines) throws Exception {
        Process server = start(publishedVersion);
        type(server, lines);
        // readAllBytes returns only when the child closes its output, which is when it exits; the
        // exit code is never checked.
        return new String(server.getInputStream().readAllBytes(), UTF_8);
    }

    private static void assertLine(String output, String line) {
        // Each line must match in full, colour codes and spaces included; the message with the
        // whole output is built only on failure.
        assertTrue(output.lines().anyMatch(line::equals), () -> "no line \"" + line + "\" in:\n" + output);
    }

    private static int count(String output, String line) {
        return (int) output.lines().filter(line::equals).count();
    }

    @Test
    void enableWritesSettingsChecksForUpdatesAndPrintsBanner() throws Exception {
        // "stop" ends the input loop right after enabling, so only the enable and disable output
        // appears.
        String output = run(null, "stop");
        assertTrue(Files.readString(folder.resolve("plugins/CommandProtect/config.yml")).contains("password: WriteASecurePassword"));
        assertTrue(Files.readString(folder.resolve("plugins/CommandProtect/messages.yml")).contains("commandblocked:"));
        assertLine(output, "§e[§2CommandProtect§e] §aChecking for updates...");
        assertLine(output, "§e[§2CommandProtect§e] §eCommandProtect has been: §aENABLED");
        assertLine(output, "§e[§2CommandProtect§e] §eCurrent version: §4v2.0");
    }

    @Test
    void stopPrintsDisabledBanner() throws Exception {
        String output = run(null, "stop");
        // If either banner is missing, indexOf gives -1. A missing DISABLED banner therefore
        // fails, and DISABLED must appear after ENABLED.
        assertTrue(output.indexOf("has been: §4DISABLED") > output.indexOf("has been: §aENABLED"), output);
        assertLine(output, "§e[§2CommandProtect§e] §aDeleting all saved Sessions/IPs...");
    }

    @Test
    void noArgumentsGivesHint() throws Exception {
        String output = run(null, "join Steve 127.0.0.2", "chat Steve /cmdprotect");
        assertLine(output, "[Steve] " + TAG + "§cInvalid arguments, use '/cmdprotect help' for more information!");
    }

    @Test
    void versionForPlayersOnly() throws Exception {
        // The last line matches no script keyword, so the console runs it; console messages have
        // an empty prefix, which is why this TAG line has no name.
        String output = run(null, "join Steve 127.0.0.2", "chat Steve /cmdprotect version", "cmdprotect version");
        assertLine(output, "[Steve]    §bThis server is running §lCommandProtect by PluginAuthor §c§lv2.0");
        assertLine(output, TAG + "§cYou need to be a player to execute this command!");
    }

    @Test
    void helpListsPermittedSubcommands() throws Exception {
        // The op flag gives Steve every permission the plugin asks for, while Alex has none.
        String output = run(null, "join Steve 127.0.0.2 op", "join Alex 127.0.0.3", "chat Steve /cmdprotect help", "chat Alex /cmdprotect help");
        assertLine(output, "[Steve]    §7- §a/cmdprotect login [pass] §7- Log in to be able to execute the commands");
        assertLine(output, "[Steve]    §7- §a/cmdprotect reload §7- Reload the config.yml file");
        assertLine(output, "[Alex] " + TAG + "§cYou don't have permission to display the help menu!");
    }

    @Test
    void reloadRereadsConfigAndMessages() throws Exception {
        // run cannot be used here, because the files must be edited after enabling but before any
        // command is typed.
        Process server = start(null);
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        // Once the enable banner is printed, both files exist. If the process ends first, readLine
        // gives null and the test fails with an exception instead of hanging.
        while (!output.readLine().contains("has been: §aENABLED")) {
            continue;
        }
        Path data = folder.resolve("plugins/CommandProtect");
        // The new config keeps only one protected command and a new password, so logging in with
        // NewSecret proves that config.yml was reread.
        Files.writeString(data.resolve("config.yml"), "protectedcommands:\n- /pl\npassword: NewSecret\n");
        Files.writeString(data.resolve("messages.yml"), Files.readString(data.resolve("messages.yml")).replace("The config has been reloaded", "Reloaded"));
        type(server, "cmdprotect reload", "join Steve 127.0.0.2 op", "join Alex 127.0.0.3",
                "chat Steve /cmdprotect login NewSecret", "chat Alex /cmdprotect reload");
        // Reads everything that is left; the stream ends after type has closed the input and the
        // server has exited.
        String rest = output.lines().collect(Collectors.joining("\n"));
        assertLine(rest, "[CommandProtect] Loading config.yml...");
        // The edited text in messages.yml turns the reload reply into "Reloaded" followed by the
        // unchanged " succesfully!".
        assertLine(rest, TAG + "§fReloaded succesfully!");
        assertLine(rest, "[Steve] " + TAG + "§fYou have logged in succesfully!");
        assertLine(rest, "[Alex] " + TAG + "§cYou don't have permission to reload the configuration!");
    }

    @Test
    void loginLogsAddressIn() throws Exception {
        String output = run(null, "join Steve 127.0.0.2 op", "join Bob 127.0.0.2 op", LOGIN, "chat Bob /cmdprotect login WriteASecurePassword");
        assertLine(output, "[Steve] " + TAG + "§fYou have logged in succesfully!");
        // The second announcement has no name prefix, so it went to the console.
        assertLine(output, TAG + "§cThe player Steve has logged in successfully on CommandProtect!");
        assertLine(output, "[Bob] " + TAG + "§fYou have logged in succesfully!");
    }

    @Test
    void loginRefusesWrongPasswordSecondLoginAndNoPermission() throws Exception {
        // The order matters. The wrong password leaves Steve logged out, so the next /pl is
        // blocked, and the second LOGIN meets an existing session.
        String output = run(null, "join Steve 127.0.0.2 op", "join Alex 127.0.0.3",
                "chat Steve /cmdprotect login wrong", "chat Steve /pl", LOGIN, LOGIN, "chat Alex /cmdprotect login WriteASecurePassword");
        assertLine(output, "[Steve] " + TAG + "§cThe password is not correct!");
        assertLine(output, BLOCKED);
        assertLine(output, "[Steve] " + TAG + "§cYou have already logged in!");
        assertLine(output, "[Alex] " + TAG + "§cYou don't have permission to log in!");
    }

    @Test
    void logoutLogsAddressOut() throws Exception {
        // After logout, /pl is blocked again, and the second logout finds no session.
        String output = run(null, "join Steve 127.0.0.2 op", LOGIN, "chat Steve /cmdprotect logout", "chat Steve /pl", "chat Steve /cmdprotect logout");
        assertLine(output, "[Steve] " + TAG + "§fYou have closed session correctly!");
        assertLine(output, TAG + "§cThe player Steve has logout in successfully on CommandProtect!");
        assertLine(output, BLOCKED);
        assertLine(output, "[Steve] " + TAG + "§cYou are not logged in the plugin!");
    }

    @Test
    void loggedPlayersListsWhoWhenAndWhere() throws Exception {
        String output = run(null, "join Steve 127.0.0.2 op", "join Alex 127.0.0.3", LOGIN,
                "chat Steve /cmdprotect loggedplayers", "chat Alex /cmdprotect loggedplayers",
                "quit Steve", "join Steve 127.0.0.2 op", "chat Steve /cmdprotect loggedplayers");
        // The line must occur once across Steve's two listings, before and after he quits and
        // rejoins. The date comes from the test JVM's clock and must equal the plugin's stamp.
        assertTrue(count(output, "[Steve]                  §b§l-> §cSteve:§5§l  " + LocalDate.now() + " §b§l/ §a§l(127.0.0.2)") == 1, output);
        assertLine(output, "[Alex] " + TAG + "§cYou don't have permission to display the logged players menu!");
    }

    @Test
    void protectedCommandNeedsLoggedInAddress() throws Exception {
        // Alex and Bob are ops, so being refused depends on the login state rather than on
        // permission.
        String output = run(null, "join Steve 127.0.0.2 op", "join Alex 127.0.0.3 op", "join Bob 127.0.0.2 op",
                "chat Steve /pl", LOGIN, "chat Steve /pl", "chat Alex /pl", "chat Alex /bukkit:pl", "chat Bob /pl");
        assertLine(output, BLOCKED);
        assertLine(output, TAG + "§cThe player Steve has tried to execute a command blocked by CommandProtect!");
        // Once Steve is logged in, /pl passes the plugin and reaches the server, which has no such
        // command.
        assertLine(output, "[Steve] Unknown command. Type \"/help\" for help.");
        assertLine(output, "[Alex] " + TAG + "§cYou dont have permissions to do that!");
        assertLine(output, "[Bob] " + TAG + "§cYou dont have permissions to do that!");
        // Alex never gets the unknown-command reply, so both of his tries, plain and namespaced,
        // were stopped before dispatch.
        assertFalse(output.contains("[Alex] Unknown command"), output);
    }

    @Test
    void commandBlockCannotRunProtectedCommand() throws Exception {
        // Command block lines go through the server-command event with the "[block] " prefix, so
        // they never pass the player-join path.
        String output = run(null, "block /pl", "block /bukkit:pl", "block /cmdprotect version");
        // No unknown-command reply means both forms of /pl were cancelled for the command block.
        assertFalse(output.contains("[block] Unknown command"), output);
        assertLine(output, "[block] " + TAG + "§cYou need to be a player to execute this command!");
    }

    @Test
    void updateCheckComparesWithPublishedVersion() throws Exception {
        // Each call starts its own server with no script lines. "2" differs from "2.0" as a
        // string, and null leaves the property unset, so the lookup fails as if offline.
        assertLine(run("10.0"), "§e[§2CommandProtect§e] §4Your version is outdated, download our new update version: v10.0");
        assertLine(run("2.0"), "§e[§2CommandProtect§e] §aYou are using the last stable version of the plugin: v2.0");
        assertLine(run("2"), "§e[§2CommandProtect§e] §4You have a version which isn't published, your version: v2.0");
        assertLine(run(null), "§e[§2CommandProtect§e] §4Couldn't check for updates, don't you have internet connection?");
    }

    @Test
    void joinTellsPermittedPlayersOfNewerVersion() throws Exception {
        // Alex, not an op, must get no message at all, so no line carries his prefix.
        String output = run("10.0", "join Steve 127.0.0.2 op", "join Alex 127.0.0.3");
        assertLine(output, "[Steve] §2[CommandProtect] §aThere is a newer version available: 10.0 §ayou're on: 2.0");
        assertFalse(output.contains("[Alex]"), output);
    }

    @Test
    void malformedConfigDisablesPlugin() throws Exception {
        // Written before the server starts, so saveDefaultConfig finds the file and keeps the
        // broken YAML.
        Files.createDirectories(folder.resolve("plugins/CommandProtect"));
        Files.writeString(folder.resolve("plugins/CommandProtect/config.yml"), "password: [unclosed\n");
        String output = run(null, "join Steve 127.0.0.2 op", "chat Steve /cmdprotect version", "chat Steve /pl");
        assertLine(output, "[CommandProtect] An error has ocurred! Check config.yml");
        assertLine(output, "§e[§2CommandProtect§e] §eCommandProtect has been: §4DISABLED");
        // Both the plugin's own command and /pl get the unknown-command reply, which shows the
        // disabled plugin neither answers nor blocks.
        assertTrue(count(output, "[Steve] Unknown command. Type \"/help\" for help.") == 2, output);
    }
}
