/*
 * Compares the installed plugin version with the published one and reports the result to the
 * console. The constructor builds the lookup URL from the project ID and runs the whole check
 * straight away, so creating the object is enough. broadCastResult fetches the published string
 * through getNewVersion, orders the two strings with versionCompare and prints one of the
 * outcomes. Any failure is printed as a failed check instead of being thrown out of the
 * constructor.
 */
package com.selnelor.commandprotect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {

	private JavaPlugin plugin;
	private URL checkURL;
	/**
	 * Starts as the installed version and is overwritten by the first response line once
	 * getNewVersion reads it.
	 */
	private String newVersion;

	public UpdateChecker(JavaPlugin plugin, int projectID) {
		this.plugin = plugin;
		this.newVersion = plugin.getDescription().getVersion();
		plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.GREEN + "Checking for updates...");
		try {
			// The first line of this endpoint's response body is taken as the published version.
			this.checkURL = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + projectID);
			try {
				broadCastResult();
			} catch (Exception e) {
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.RED + "Couldn't check for updates, don't you have internet connection");
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
			}
		} catch (MalformedURLException e) {
			plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.RED + "Couldn't check for updates, don't you have internet connection");
			plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY+ "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY  + " =+=+=+=+=+=+=+=");
		}
	}

	/**
	 * Opens a new connection on each call and reads only the first line. A network error throws to
	 * the caller, and an empty body makes readLine return null, which is stored and returned as
	 * is.
	 */
	public String getNewVersion() throws Exception {
		URLConnection con = checkURL.openConnection();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
			newVersion = reader.readLine();
		}
		return newVersion;
	}

	/**
	 * Returns -1, 0 or 1 as str1 is older than, equal to or newer than str2. Everything from the
	 * first underscore on is dropped, then the dot-separated parts are compared as numbers:
	 * "1.2.3_beta" against "1.10" gives [1,2,3] and [1,10], stops at index 1, and 2 < 10 yields
	 * -1. If every shared part matches, the one with more parts counts as newer, so "1.2" against
	 * "1.2.0" gives -1. A part that is not a whole number makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public int versionCompare(String str1, String str2) {
		String[] vals1 = str1.split("_")[0].split("\\.");
		String[] vals2 = str2.split("_")[0].split("\\.");
		int i = 0;
		// set index to first non-equal ordinal or length of shortest version string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i = i + 1;
		}
		// compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length) {
			// Comparing as integers orders "9" before "10", which a string comparison would not.
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		} else {
			// the strings are equal or one string is a substring of the other
			return Integer.signum(vals1.length - vals2.length);
		}
	}

	/**
	 * getNewVersion runs outside the try, so its network errors reach the constructor's handler.
	 * Errors from versionCompare, such as a non-numeric part or a null published version, are
	 * caught here and printed as a failed check.
	 */
	public void broadCastResult() throws Exception{
		String publishedvers = getNewVersion();
		try{
			String pluginvers = plugin.getDescription().getVersion();
			// The installed version is the first argument, so -1 means the published version is
			// newer.
			switch(versionCompare(pluginvers, publishedvers))
			{
			case -1:
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.RED + "Your version is outdated, please download our new update version: v" + publishedvers);
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
				break;
			case 0:
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.GREEN + "You are using the last stable version of the plugin: v" + publishedvers);
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
				break;
			case 1:
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.RED + "You have a version which isn't published, your version: v" + pluginvers + " the published one: v" + publishedvers);
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
				break;
			default:
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.RED + "Couldn't check for updates, don't you have internet connection");
				plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
			}
		}
		catch(Exception e){
			plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.RED + "Couldn't check for updates, don't you have internet connection");
			plugin.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
		}
	}
}
