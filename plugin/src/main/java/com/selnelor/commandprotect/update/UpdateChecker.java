/*
 * Checks the Spigot resource API for a newer release when an instance is constructed, and reports
 * the result to the console. The constructor builds the request URL from the project ID and runs
 * checkForUpdates at once. That method reads the first response line as the latest version,
 * compares it with the plugin's declared version, and stores the results in static fields that the
 * join listener reads. Errors at each stage are reported only as a console message.
 */
package com.selnelor.commandprotect.update;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import com.selnelor.commandprotect.text.ColorUtil;

import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {

	private URL url;
	private String version;

	public static String latestVersion;
	public static String currentVersion;

	private JavaPlugin plugin;

	public static Boolean updateAvailable = false;

	public UpdateChecker(JavaPlugin plugin, int projectID) {

		this.plugin = plugin;
		// This starts as the plugin's version but is overwritten by fetchLatestVersion with the
		// fetched value.
		this.version = plugin.getDescription().getVersion();

		plugin.getServer().getConsoleSender()
				.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
				
		plugin.getServer().getConsoleSender()
				.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &aChecking for updates..."));

		try {
			this.url = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + projectID);
			try {
				checkForUpdates();
			} catch (Exception e) {
				plugin.getServer().getConsoleSender()
						.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));
			}
		} catch (MalformedURLException e) {
			plugin.getServer().getConsoleSender()
					.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));
		}

	}

	public String fetchLatestVersion() throws Exception {
		// url is set only in the constructor, so this depends on construction having built it.
		URLConnection con = url.openConnection();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
			// Only the first line is read. On an empty body this is null, and the later split in
			// compareVersions throws inside the try in checkForUpdates.
			this.version = reader.readLine();
		}

		return version;
	}

	// Compares dotted version numbers (ignoring any "_" suffix); returns -1, 0 or 1.
	public int compareVersions(String first, String second) {
		// For example, "1.2.3_beta" becomes "1.2.3" and then the parts ["1","2","3"].
		String[] firstParts = first.split("_")[0].split("\\.");
		String[] secondParts = second.split("_")[0].split("\\.");
		int i = 0;
		// Leading parts that are equal as strings are skipped.
		while ((i < firstParts.length) && (i < secondParts.length) && (firstParts[i].equals(secondParts[i]))) {
			i++;
		}
		if ((i < firstParts.length) && (i < secondParts.length)) {
			// The first differing part is compared as a number: "1.10" against "1.9" stops at i=1,
			// and 10 against 9 gives 1. A non-numeric part throws NumberFormatException.
			return Integer.signum(Integer.valueOf(firstParts[i]).compareTo(Integer.valueOf(secondParts[i])));
		}

		// When one version is a prefix of the other, the longer one is newer: "1.2" against
		// "1.2.1" gives signum(2-3) = -1.
		return Integer.signum(firstParts.length - secondParts.length);
	}

	public void checkForUpdates() throws Exception {
		latestVersion = fetchLatestVersion();

		try {
			currentVersion = plugin.getDescription().getVersion();
			// A result of -1 means the running version is older than the published one.
			switch (compareVersions(currentVersion, latestVersion)) {
			case -1:
				updateAvailable = true;
				plugin.getServer().getConsoleSender().sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4Your version is outdated, download our new update version: v" + latestVersion));
                plugin.getServer().getConsoleSender().sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4https://www.spigotmc.org/resources/commandprotect.56316/"));
				break;
			case 0:
				plugin.getServer().getConsoleSender().sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &aYou are using the last stable version of the plugin: v" + latestVersion));
				break;
			case 1:
				plugin.getServer().getConsoleSender().sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4You have a version which isn't published, your version: v" + currentVersion));
                plugin.getServer().getConsoleSender().sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4the published one: v" + latestVersion + " &4It is possible that you are the developer"));
				break;
			default:
			    plugin.getServer().getConsoleSender()
				.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));
				break;
			}
		} catch (Exception e) {
			plugin.getServer().getConsoleSender()
			.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &4Couldn't check for updates, don't you have internet connection?"));		}
	}

}
