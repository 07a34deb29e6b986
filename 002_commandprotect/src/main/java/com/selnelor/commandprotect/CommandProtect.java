/*
 * Starts and stops the plugin. On enable it validates and loads config.yml, copies the protected
 * command list and password into fields, registers the command listener and the /cmdprotect
 * executor, and publishes itself through a static instance. The fields hold the shared login
 * state: a list of host-name strings and a map from each logged-in Player to the day they logged
 * in, which the command handler reads and changes through the getters. Config loading must succeed
 * before anything is registered; on failure the plugin disables itself and enable stops early.
 */
package com.selnelor.commandprotect;

import com.selnelor.commandprotect.command.CommandHandler;
import com.selnelor.commandprotect.listener.CommandListener;
import com.selnelor.commandprotect.text.ColorUtil;
import com.selnelor.commandprotect.update.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CommandProtect extends JavaPlugin {

    private List<String> protectedCommands;
    private String password;
    private List<String> loggedIps;
    /**
     * Maps each logged-in player to the date they logged in; getLoginDates and
     * getLoggedPlayerDates both hand out this same live map rather than a copy.
     */
    private final HashMap<Player, LocalDate> loginDates = new HashMap<>();
    public static List<Player> loggedPlayers;
    /**
     * Set only near the end of a successful onEnable, so getInstance returns null before that and
     * stays null if config loading failed.
     */
    private static CommandProtect instance;

    @Override
    public void onEnable() {
        // loadConfig has already disabled the plugin on failure, so returning here skips the
        // listener, the command executor and the static instance.
        if (!loadConfig()) {
            return;
        }
        loadSettings();
        getServer().getPluginManager().registerEvents(new CommandListener(this), this);
        getCommand("cmdprotect").setExecutor(new CommandHandler());
        instance = this;
        new UpdateChecker(this, 56316);
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eCommandProtect has been: &aENABLED"));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eAuthor: &bExampleDev"));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eCurrent version: &4v" + getDescription().getVersion()));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eAll the rights reserved."));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
    }

    @Override
    public void onDisable() {
        // Cancels every scheduler task owned by this plugin so none keep running after disable.
        getServer().getScheduler().cancelTasks(this);
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &aSaving the Config.yml"));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &aDeleting all saved Sessions/IPs..."));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eCommandProtect has been: &4DISABLED"));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eAuthor: &bExampleDev"));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eCurrent version: &4v" + getDescription().getVersion()));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &eAll the rights reserved."));
        console.sendMessage(ColorUtil.translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
    }

    public void loadSettings() {
        // Called from onEnable and from the reload subcommand; it reads whatever getConfig
        // currently holds, so callers must refresh the config first to pick up disk changes.
        protectedCommands = getConfig().getStringList("protectedcommands");
        password = getConfig().getString("password");
        // The IP list starts empty on every call, so a reload drops all stored host names while
        // the login-date map keeps its entries.
        loggedIps = new ArrayList<>();
    }

    // Parses config.yml once to validate it; disables the plugin if it is malformed.
    public boolean loadConfig() {
        // On a first run this writes the bundled default config.yml so the parse below has a file
        // to read.
        if (!new File(getDataFolder() + File.separator + "config.yml").exists()) {
            saveDefaultConfig();
        }
        try {
            // Parsed into a throwaway YamlConfiguration only to surface IO or syntax errors; the
            // result is discarded and getConfig is not touched yet.
            new YamlConfiguration().load(new File(getDataFolder() + File.separator + "config.yml"));
        } catch (IOException | InvalidConfigurationException ex) {
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            System.out.println("[CommandProtect] An error has ocurred! Check config.yml");
            System.out.println("[CommandProtect] A more detailed description of the error below.");
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            ex.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
            return false;
        }
        // The plugin's cached configuration is refreshed from disk only once the file is known to
        // parse.
        reloadConfig();
        ensureDefaults();
        return true;
    }

    public void ensureDefaults() {
        // Marks values from the bundled defaults to be copied into this configuration;
        // saveDefaultConfig writes the bundled file only when config.yml does not exist yet.
        getConfig().options().copyDefaults(true);
        saveDefaultConfig();
    }

    public List<String> getProtectedCommands() {
        return protectedCommands;
    }

    /**
     * Replaces the list reference; loadSettings overwrites it again on the next reload.
     */
    public void setProtectedCommands(List<String> commands) {
        this.protectedCommands = commands;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getLoggedIps() {
        return loggedIps;
    }

    public void setLoggedIps(List<String> ips) {
        this.loggedIps = ips;
    }

    public HashMap<Player, LocalDate> getLoginDates() {
        return this.loginDates;
    }

    public static CommandProtect getInstance() {
        return instance;
    }

    /**
     * Returns the same map object as getLoginDates.
     */
    public HashMap<Player, LocalDate> getLoggedPlayerDates() {
        return loginDates;
    }

    /**
     * Returns the same list object as getLoggedIps.
     */
    public List<String> getLoginAddresses() {
        return loggedIps;
    }
}
