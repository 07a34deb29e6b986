/*
 * Runs a Bukkit plugin that hides the commands listed in config.yml behind a password login kept
 * for the current session. onEnable first checks and loads config.yml, then copies the protected
 * command list and the password into fields, and only then registers the listener, metrics and
 * update check. onCommand handles the /cmdprotect subcommands. A player counts as logged in only
 * while their host name is in the ips list and the player is a key in loginDates. The listener
 * reads both through the live getters, and login, logout and quit change them in place.
 */
package com.selnelor.commandprotect;

import com.selnelor.commandprotect.bstats.BStats;
import com.selnelor.commandprotect.events.Events;
import com.selnelor.commandprotect.updatechecker.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

    /**
     * Protected command strings from "protectedcommands"; the listener blocks any typed command
     * that contains one of them, ignoring case.
     */
    private List<String> commandprotect;
    /**
     * Compared with case-sensitive equals at login; it is null if the key is absent, so then no
     * password matches.
     */
    private String password;
    /**
     * Host names of logged-in players. The same host can appear more than once when several
     * players share it, and List.remove drops only one occurrence, so the others keep theirs.
     */
    private List<String> ips;
    /**
     * The second half of the login state, keyed by the Player object; the date is the day of login
     * and is listed in ISO form, yyyy-MM-dd.
     */
    private final HashMap<Player, LocalDate> loginDates = new HashMap<>();
    public static List<Player> loggedplayers;

    /**
     * The config has to load before loadVariables, because loadVariables reads getConfig(); the
     * listener needs those fields filled before any command arrives.
     */
    @Override
    public void onEnable() {

        // We load the new config.
        if (!loadConfig()) {
            // loadConfig has already disabled the plugin on a bad file, so nothing further is
            // registered.
            return;
        }
        // We load the variables.
        loadVariables();
        // Registering all the events.
        this.getServer().getPluginManager().registerEvents(new Events(this), this);
        // BStats Metrics
        new BStats(this);

        // Check version.
        new UpdateChecker(this, 56316);

        // Send console message when plugins gets enabled.
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(color("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(color("&e[&2CommandProtect&e] &eCommandProtect has been: &aENABLED"));
        console.sendMessage(color("&e[&2CommandProtect&e] &eAuthor: &bPluginMaker"));
        console.sendMessage(color("&e[&2CommandProtect&e] &eCurrent version: &4v" + this.getDescription().getVersion()));
        console.sendMessage(color("&e[&2CommandProtect&e] &eAll the rights reserved."));
        console.sendMessage(color("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));

    }

    @Override
    public void onDisable() {
        // Cancel all scheduled tasks of this plugin.
        this.getServer().getScheduler().cancelTasks(this);
        // Console message.
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(color("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(color("&e[&2CommandProtect&e] &aSaving the Config.yml"));
        console.sendMessage(color("&e[&2CommandProtect&e] &aDeleting all saved Sessions/IPs..."));
        console.sendMessage(color("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
        console.sendMessage(color("&e[&2CommandProtect&e] &eCommandProtect has been: &4DISABLED"));
        console.sendMessage(color("&e[&2CommandProtect&e] &eAuthor: &bPluginMaker"));
        console.sendMessage(color("&e[&2CommandProtect&e] &eCurrent version: &4v" + this.getDescription().getVersion()));
        console.sendMessage(color("&e[&2CommandProtect&e] &eAll the rights reserved."));
        console.sendMessage(color("&e[&2CommandProtect&e] &8=+=+=+=+=+=+=+=+=+=+=+= &aCommandProtect &8=+=+=+=+=+=+=+=+=+=+=+="));
    }

    /**
     * Acts only when the label used is exactly "cmdprotect", ignoring case, and branches on the
     * argument count; "/cmdprotect login abc" has two arguments and goes to the login branch.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String args[]) {
        if (label.equalsIgnoreCase("cmdprotect")) {
            // No arguments: the info banner, sent to any sender without a permission check.
            if (args.length == 0) {
                sender.sendMessage(color("  &7&m--------------------------------------------------------------"));
                sender.sendMessage(color("   &bThis server is running &lCommandProtect by PluginMaker &c&lv" + this.getDescription().getVersion()));
                sender.sendMessage(color("   &7>> &4https://www.spigotmc.org/resources/commandprotect.56316/"));
                sender.sendMessage(color("  &7&m--------------------------------------------------------------"));


            } else if (args.length == 1) {
                // help, reload and loggedplayers work for any sender, the console included; logout
                // is checked further down and needs a Player.
                if (args[0].equalsIgnoreCase("help")) {
                    if (sender.hasPermission("cmdprotect.help")) {
                        sender.sendMessage(color("  &7&m---------------------|&r &b&lCommandProtect - &7Page &c1/1 &7&m|---------------------"));
                        sender.sendMessage(color("                                                                            "));
                        sender.sendMessage(color("   &7- &a/cmdprotect help &7- Shows this help menu."));
                        sender.sendMessage(color("   &7- &a/cmdprotect login [pass] &7- Log in to be able to execute the commands."));
                        sender.sendMessage(color("   &7- &a/cmdprotect logout &7- Logout on the CommandProtect plugin."));
                        sender.sendMessage(color("   &7- &a/cmdprotect loggedplayers &7- See players who have logged in to CommandProtect."));
                        sender.sendMessage(color("   &7- &a/cmdprotect reload &7- Reload the config.yml file."));
                        sender.sendMessage(color("                                                                            "));
                        sender.sendMessage(color("  &7&m---------------------|&r &b&lCommandProtect - &7Page &c1/1 &7&m|---------------------"));
                    } else {
                        sender.sendMessage(color(getConfig().getString("messages.menu-no-permission")));
                    }
                } else if (args[0].equalsIgnoreCase("reload")){
                    if (sender.hasPermission("cmdprotect.reload")){
                        // reloadConfig re-reads the file, then loadVariables refreshes the list
                        // and the password and swaps ips for an empty list. loginDates keeps its
                        // entries, so every player fails the two-part check until they log in
                        // again.
                        reloadConfig();
                        loadVariables();
                        sender.sendMessage(color(getConfig().getString("messages.reload")));
                    } else {
                       sender.sendMessage(color(getConfig().getString("messages.reload-no-permission")));
                    }
                } else if (args[0].equalsIgnoreCase("loggedplayers")) {
                    if (sender.hasPermission("cmdprotect.loggedplayers")) {
                        sender.sendMessage(color("  &7&m---------------------|&r &b&lCommandProtect - &cLogin List &7&m|---------------------"));
                        // Looks up each key's date again in the same map; getHostName on the
                        // player's socket address may involve a reverse name lookup.
                        getLoggedPlayers().keySet().forEach(player -> sender.sendMessage(color("                 &b&l-> &c" + player.getName() + ":&5&l  " + getLoggedPlayers().get(player).format(DateTimeFormatter.ISO_LOCAL_DATE) + " &b&l/ &a&l " + player.getAddress().getHostName())));
                        sender.sendMessage(color("  &7&m---------------------|&r &b&lCommandProtect - &cLogin List &7&m|---------------------"));
                    } else {
                        sender.sendMessage(color(getConfig().getString("messages.loggedplayers-no-permission")));
                    }
                } else if (sender instanceof Player) {
                    if (args[0].equalsIgnoreCase("logout")) {
                        Player p = (Player) sender;
                        ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
                        // Without this permission the player gets no message at all.
                        if (sender.hasPermission("cmdprotect.logout")) {
                            // remove returns the old date, and a non-null result means the player
                            // was logged in, so the host entry is removed only in that case.
                            if (this.loginDates.remove(p) != null) {
                                this.ips.remove(p.getAddress().getHostName());
                                sender.sendMessage(color(this.getConfig().getString("messages.logout-succes")));
                                c.sendMessage(color(this.getConfig().getString("messages.console-logout-notify").replace("{player}", p.getName())));
                            } else {
                                sender.sendMessage(color(this.getConfig().getString("messages.logout-error")));
                            }
                        }
                    }
                }
            } else if (sender instanceof Player && args.length == 2) {
                Player p = (Player) sender;
                ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
                if (sender.hasPermission("cmdprotect.login")) {
                    // This runs before the first argument is checked, so a logged-in player who
                    // sends any two arguments, such as "/cmdprotect foo bar", gets the
                    // already-logged-in message.
                    if (this.ips.contains(p.getAddress().getHostName()) && this.loginDates.containsKey(p)) {
                        sender.sendMessage(color(this.getConfig().getString("messages.login-succes")));
                        return true;
                    }
                    // Both conditions share one else branch. "/cmdprotect logout x" therefore also
                    // gets the wrong-password text.
                    if (args[0].equalsIgnoreCase("login") && args[1].equals(this.password)) {
                        // The host is appended and the date put in the map; put replaces any
                        // earlier date for the same player.
                        this.ips.add(p.getAddress().getHostName());
                        this.loginDates.put(p, LocalDate.now());
                        p.sendMessage(color(this.getConfig().getString("messages.login")));
                        c.sendMessage(color(this.getConfig().getString("messages.console-login-notify").replace("{player}", p.getName())));
                    } else {
                        p.sendMessage(color("&2[&aCommandProtect&2] &cThe password is not correct!"));
                    }
                } else {
                    p.sendMessage(color(this.getConfig().getString("messages.login-no-permission")));
                }
            }
        }
        // Always true, so Bukkit never prints the usage text for this command.
        return true;
    }

    // Configuration related methods.

    public void defaultConfiguration() {

        // One list serves as the default for both "messages:" and "protectedcommands:".
        // copyDefaults(true) and saveConfig then write every missing default key into config.yml.
        List<String> l = new ArrayList<>();
        l.add("/pl");
        l.add("/op");
        l.add("/?");
        // The single quotes are part of the string itself.
        l.add("'/bukkit:plugins'");

        getConfig().addDefault("messages:", l);
        getConfig().addDefault("login:", "&2[&aCommandProtect&2] &fYou have logged in succesfully!");
        getConfig().addDefault("login-succes:", "&2[&aCommandProtect&2] &cYou have already logged in!");
        getConfig().addDefault("logout-succes:", "&2[&aCommandProtect&2] &fYou have closed session correctly!");
        getConfig().addDefault("logout-error:", "&2[&aCommandProtect&2] &cYou are not logged in the plugin!");
        getConfig().addDefault("login-no-permission:", "&2[&aCommandProtect&2] &cYou don't have permission to log in!");
        getConfig().addDefault("commandblocked:", "&2[&aCommandProtect&2] &cYou dont have permissions to do that!");
        getConfig().addDefault("console-try-command:", "&2[&aCommandProtect&2] &cThe player {player} has tried to execute a command blocked by CommandProtect!");
        getConfig().addDefault("console-login-notify:", "&2[&aCommandProtect&2] &cThe player {player} has logged in successfully on CommandProtect!");
        getConfig().addDefault("console-logout-notify:", "&2[&aCommandProtect&2] &cThe player {player} has logout in successfully on CommandProtect!");
        getConfig().addDefault("menu-no-permission:", "&2[&aCommandProtect&2] &cYou don't have permission to display the help menu!");
        getConfig().addDefault("loggedplayers-no-permission:", "&2[&aCommandProtect&2] &cYou don't have permission to display the logged players menu!");
        getConfig().addDefault("reload:", "&2[&aCommandProtect&2] &fThe config has been reloaded succesfully!");
        getConfig().addDefault("reload-no-permission:", "&2[&aCommandProtect&2] &cYou don't have permission to reload the configuration!");
        getConfig().addDefault("protectedcommands:", l);
        getConfig().addDefault("password:", "WriteASecurePassword");
        getConfig().addDefault("config:", "4");

        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    /**
     * getStringList gives an empty list when the key is missing, which means nothing is blocked. A
     * missing password gives null, which no argument equals.
     */
    public void loadVariables() {
        commandprotect = getConfig().getStringList("protectedcommands");
        password = getConfig().getString("password");
        // A new empty list on every call, so each reload forgets all logged-in hosts.
        ips = new ArrayList<>();
    }

    /**
     * Writes the bundled config.yml if none exists, then parses it with a separate
     * YamlConfiguration only to catch syntax or read errors; that parsed copy is thrown away.
     * Returns false after disabling the plugin, and true once the plugin's own config has been
     * reloaded.
     */
    public boolean loadConfig() {
        if (!new File(this.getDataFolder() + File.separator + "config.yml").exists()) {
            saveDefaultConfig();
        }
        try {
            new YamlConfiguration().load(new File(this.getDataFolder() + File.separator + "config.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            System.out.println("[CommandProtect] An error has ocurred! Check config.yml");
            System.out.println("[CommandProtect] A more detailed description of the error below.");
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            e.printStackTrace();
            // Disabling here together with returning false lets onEnable stop before it registers
            // listeners over a broken config.
            Bukkit.getPluginManager().disablePlugin(this);
            return false;
        }
        // The validation parse does not feed getConfig(), so the plugin's own config is re-read
        // from disk here.
        reloadConfig();
        loadConfiguration();
        return true;
    }

    /**
     * copyDefaults(true) merges the bundled defaults into the in-memory config; saveDefaultConfig
     * writes the bundled file only if config.yml does not exist yet, so it never overwrites edits.
     */
    public void loadConfiguration() {
        getConfig().options().copyDefaults(true);
        saveDefaultConfig();
    }

    // Getters & setters.

    public List<String> getCommandProtect() {
        return commandprotect;
    }

    public void setCommandProtect(List<String> commandprotect) {
        this.commandprotect = commandprotect;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the field itself, so the listener's reads and removals act on the live login state;
     * setIPs replaces that list outright.
     */
    public List<String> getIPs() {
        return ips;
    }

    public void setIPs(List<String> ips) {
        this.ips = ips;
    }

    /**
     * The live map, so a caller's changes alter who counts as logged in.
     */
    public HashMap<Player, LocalDate> getLoggedPlayers() {
        return loginDates;
    }

    // Custom methods.

    public String color(String s) {
        // Turns '&' codes into section-sign colour codes; for example "&aHi" becomes green "Hi".
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
