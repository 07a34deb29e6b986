/*
 * Checks SpigotMC for the latest published version of the plugin and reports the result on the
 * server console, all from inside the constructor. The constructor builds the legacy update URL
 * from the resource ID. broadCastResult then reads the published version through getNewVersion,
 * compares it with the running version through versionCompare and prints one colored message per
 * outcome. The static fields publishedvers, pluginvers and updateReady hold the last result for
 * other code; updateReady is only ever set to true, when the published version is newer. Every
 * failure is caught in the constructor and printed as a console message.
 */
package com.selnelor.commandprotect.updatechecker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {

    private URL checkURL;
    /**
     * Starts as the running plugin version and is overwritten by each call to getNewVersion.
     */
    private String newVersion;
    public static String publishedvers;
    public static String pluginvers;
    private JavaPlugin plugin;
    public static Boolean updateReady = false; //Set when a newer version is published

    public UpdateChecker(JavaPlugin plugin, int projectID) {
        this.plugin = plugin;
        this.newVersion = plugin.getDescription().getVersion();
        // projectID is the ID of the resource on spigotmc.org
        plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &aChecking for updates..."));
        try {
            this.checkURL = new URL(
                    "https://api.spigotmc.org/legacy/update.php?resource=" + projectID);
            try {
                // Blocks the calling thread while the HTTP request runs; any failure there,
                // including a bad response, lands in the catch below.
                broadCastResult();
            } catch (Exception e) {
                plugin.getServer().getConsoleSender()
                        .sendMessage(color("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));
            }
        } catch (MalformedURLException e) {
            plugin.getServer().getConsoleSender()
                    .sendMessage(color("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));
        }
    }

    // Fetches the latest published version from SpigotMC
    public String getNewVersion() throws Exception {
        URLConnection con = checkURL.openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            // Only the first line of the response is used. An empty response gives null, which
            // later fails in versionCompare and is reported as a failed check.
            newVersion = reader.readLine();
        }
        return newVersion;
    }

    /**
     * Anything from the first underscore on is dropped, and the dotted parts are compared as
     * integers at the first position where the strings differ. Example: "1.2.10_beta" against
     * "1.2.9" stops at index 2, and 10 against 9 gives 1.
     */
    public int versionCompare(String str1, String str2) {
        // 0 == equals, 1 == str1 is newer, -1 == str2 is newer
        String[] vals1 = str1.split("_");
        vals1 = vals1[0].split("\\.");
        String[] vals2 = str2.split("_");
        vals2 = vals2[0].split("\\.");

        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i = i + 1;
        }

        if (i < vals1.length && i < vals2.length) {
            // A part that is not a number throws NumberFormatException, which broadCastResult
            // catches.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }
        // One version is a prefix of the other, so the longer one counts as newer: "1.2" against
        // "1.2.0" gives -1.
        return Integer.signum(vals1.length - vals2.length);
    }

    public void broadCastResult() throws Exception {
        // Called outside the inner try, so network errors reach the constructor's catch instead.
        this.publishedvers = getNewVersion();
        try {
            this.pluginvers = plugin.getDescription().getVersion();
            switch (versionCompare(pluginvers ,  publishedvers )) {
                case 1:
                    plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &4You have a version which isn't published, your version: v" + pluginvers));
                    plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &4the published one: v" +  publishedvers + " &4It is possible that you are the developer"));
                    break;
                case 0:
                    plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &aYou are using the last stable version of the plugin: v" + publishedvers));
                    break;
                case -1:
                    updateReady = true;
                    plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &4Your version is outdated, download our new update version: v" +  publishedvers));
                    plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &4https://www.spigotmc.org/resources/commandprotect.56316/"));
                    break;
                default:
                    plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));
                    break;
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(color("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));
        }
    }

    /**
     * Turns '&' color codes into Bukkit chat colors so the console shows colored text.
     */
    public String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
