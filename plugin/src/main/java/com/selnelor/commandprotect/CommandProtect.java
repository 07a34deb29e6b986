/*
 * Main plugin class that checks config.yml, creates messages.yml, reads the protected command list
 * and password, then registers the command listener and the cmdprotect executor. Login state is
 * held only in memory: a map from player to login date and a list of host names, both reached
 * through getters. loadSettings replaces the host list with an empty one, so calling it again, as
 * reload does, clears the saved host names but keeps the session map.
 */
package com.selnelor.commandprotect;

import com.selnelor.commandprotect.executor.CommandHandler;
import com.selnelor.commandprotect.listener.CommandListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import static com.selnelor.commandprotect.text.ColorUtil.translate;

public final class CommandProtect extends JavaPlugin {
    
    private List<String> protectedCommands;
    /**
     * Read from the "password" key; login compares it with equals, so the match is exact and
     * case-sensitive, and a missing key gives null, which no argument ever equals.
     */
    private String password;
    /**
     * Host names of logged-in players; duplicates are possible, since two players from one host
     * each add an entry and List.remove in logout drops only the first match.
     */
    private List<String> ips;

    /**
     * Keyed by the Player object and holding only the day of login; entries stay until the player
     * runs logout.
     */
    private final HashMap<Player, LocalDate> sessions = new HashMap<>();
    public static List<Player> players;

    /**
     * Set in onEnable after registration; the executor reads it through getInstance on each
     * command, so it must be set before any command runs.
     */
    private static CommandProtect instance;

    /**
     * messagesConfig stays null until getMessages or loadMessages runs.
     */
    private File messagesFile = null;
    private FileConfiguration messagesConfig = null;

    @Override
    public void onEnable() {

        // Create config.yml if it doesn't exist and validate it
        if (!this.loadConfigFile()) {
            // loadConfigFile has already disabled the plugin here, so the listener and the command
            // are never registered.
            return;
        }

        // Load messages.yml
        this.setupMessages();

        // Load settings
        this.loadSettings();

        // Register listener
        this.getServer().getPluginManager().registerEvents(new CommandListener(this), this);

        // Register command
        this.getCommand("cmdprotect").setExecutor(new CommandHandler());

        // Set CommandProtect instance to this plugin
        instance = this;

        new com.selnelor.commandprotect.update.UpdateChecker(this, 56316);

        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eCommandProtect has been: &aENABLED"));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eAuthor: &bPluginAuthor"));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eCurrent version: &4v" + this.getDescription().getVersion()));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eAll rights reserved."));
        console.sendMessage(translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
    }

    @Override
    public void onDisable() {
        // Stops any scheduled tasks owned by this plugin.
        this.getServer().getScheduler().cancelTasks(this);

        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(translate("&e[&2CommandProtect&e] &aSaving config.yml"));
        console.sendMessage(translate("&e[&2CommandProtect&e] &aSaving messages.yml"));
        console.sendMessage(translate("&e[&2CommandProtect&e] &aDeleting all saved Sessions/IPs..."));
        console.sendMessage(translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eCommandProtect has been: &4DISABLED"));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eAuthor: &bPluginAuthor"));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eCurrent version: &4v" + this.getDescription().getVersion()));
        console.sendMessage(translate("&e[&2CommandProtect&e] &eAll rights reserved."));
        console.sendMessage(translate("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
    }

    /**
     * getStringList gives an empty list when "protectedcommands" is missing, so no command is
     * protected in that case.
     */
    public void loadSettings() {
        // Load protected commands
        this.protectedCommands = this.getConfig().getStringList("protectedcommands");

        // Load password
        this.password = this.getConfig().getString("password");

        // Create the ArrayList of saved ips
        this.ips = new ArrayList<>();
    }

    /**
     * Parses config.yml into a throwaway YamlConfiguration first, so a syntax error disables the
     * plugin with a stack trace instead of letting it run on an unreadable file; only after that
     * does reloadConfig replace Bukkit's cached config.
     */
    public boolean loadConfigFile() {
        if (!new File(getDataFolder() + File.separator + "config.yml").exists()) {
            this.saveDefaultConfig();
        }
        try {
            new YamlConfiguration().load(new File(this.getDataFolder() + File.separator + "config.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            System.out.println("[CommandProtect] An error has ocurred! Check config.yml");
            System.out.println("[CommandProtect] A more detailed description of the error below.");
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
            return false;
        }
        this.reloadConfig();
        this.copyConfigDefaults();
        return true;
    }

    /**
     * copyDefaults(true) makes keys from the bundled config show in getConfig when the file lacks
     * them; saveDefaultConfig writes the bundled file only when config.yml is absent.
     */
    public void copyConfigDefaults() {
        this.getConfig().options().copyDefaults(true);
        saveDefaultConfig();
    }

    /**
     * Loads lazily on first use, so callers never see a null config unless loading itself throws.
     */
    public FileConfiguration getMessages() {
        if (null == this.messagesConfig) {
            this.loadMessages();
        }
        return this.messagesConfig;
    }


    /**
     * The file is resolved only on the first load and reused afterwards; each call re-reads it
     * from disk and sets the bundled messages.yml as defaults, so missing keys fall back to the
     * bundled text.
     */
    public void loadMessages() {
        if (messagesConfig == null) {
            messagesFile = new File(getDataFolder(), "messages.yml");
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        try (final InputStreamReader defConfigStream = new InputStreamReader(this.getResource("messages.yml"), "UTF8")) {
            if (defConfigStream != null) {
                final YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
                messagesConfig.setDefaults(defConfig);
            }
        } catch (final IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes whatever messagesConfig holds, including copied defaults; an IOException is only
     * printed.
     */
    public void saveMessages() {
        try {
            messagesConfig.save(messagesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when messages.yml is absent: copying defaults and saving writes every bundled
     * message to a new file, while an existing file is left unchanged.
     */
    public void setupMessages() {
        messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            this.getMessages().options().copyDefaults(true);
            this.saveMessages();
        }
    }

    public List<String> getProtectedCommands() {
        return protectedCommands;
    }

    public void setProtectedCommands(List<String> protectedCommands) {
        this.protectedCommands = protectedCommands;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    /**
     * getSessions, getLoggedSessions, getLoginDates and getLoggedPlayerDates all return this same
     * map, so a change through one is seen through the others.
     */
    public HashMap<Player, LocalDate> getSessions() {
        return sessions;
    }

    public static CommandProtect getInstance() {
        return instance;
    }

    public HashMap<Player, LocalDate> getLoggedSessions() {
        return this.sessions;
    }

    /**
     * getIps, getLoggedIps and getIPs return the same list until loadSettings or setIps replaces
     * it.
     */
    public List<String> getLoggedIps() {
        return this.ips;
    }

    public HashMap<Player, LocalDate> getLoginDates() {
        return this.sessions;
    }

    public HashMap<Player, LocalDate> getLoggedPlayerDates() {
        return this.sessions;
    }

    public List<String> getCommandProtect() {
        return this.protectedCommands;
    }

    public List<String> getIPs() {
        return this.ips;
    }

}
