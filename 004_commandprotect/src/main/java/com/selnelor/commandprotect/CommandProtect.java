/*
 * Lets a server owner block chosen commands until a player logs in with a shared password. On
 * enable it creates config.yml if needed and checks that it parses. It then caches the protected
 * command list and the password, and registers Eventos, which cancels matching commands. The
 * /cmdprotect handler shows a help menu, reloads the config, or records a login by adding the
 * player's host name to IPs and the player to loginDates. The listener treats a player as logged
 * in only when both are present. inicializaVariables must run after every load or reload, because
 * the listener reads only these cached fields.
 */
package com.selnelor.commandprotect;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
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

public final class CommandProtect extends JavaPlugin {

    //Definim totes les variables necesaries.
    private List<String> commandProtect;
    /**
     * Read from the Password key and compared case-sensitively with the second argument of the
     * login subcommand.
     */
    private String password;
    /**
     * Host names of players who logged in, kept as a list rather than a set, so one host logged in
     * twice appears twice.
     */
    private List<String> IPs;
    /**
     * Keyed by the Player object; only the presence of a key is checked by the listener, and the
     * stored date is not read in the code here.
     */
    private final HashMap<Player, LocalDate> loginDates = new HashMap<>();

    @Override
    public void onEnable() {
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.YELLOW + "CommandProtect has been: " + ChatColor.GREEN + "ENABLED");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.YELLOW + "The plugin version is currently: " + ChatColor.AQUA + "v1.3");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.YELLOW + "Author: " + ChatColor.AQUA + "ExampleDev");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.YELLOW + "All the rights reserved.");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
        //Cargamos la configuracion.
        if (!loadConfig()) {
            return;
        }
        //Handlers.
        inicializaVariables();
        getServer().getPluginManager().registerEvents(new Eventos(this), this);
    }

    @Override
    public void onDisable() {
        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.YELLOW + "CommandProtect has been: " + ChatColor.RED + "DISABLED");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.YELLOW + "Author: " + ChatColor.AQUA + "ExampleDev");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.YELLOW + "All the rights reserved.");
        console.sendMessage(ChatColor.YELLOW + "[" + ChatColor.DARK_GREEN + "CommandProtect" + ChatColor.YELLOW + "] " + ChatColor.DARK_GRAY + "=+=+=+=+=+=+=+= " + ChatColor.GREEN + "CommandProtect" + ChatColor.DARK_GRAY + " =+=+=+=+=+=+=+=");
        //Cerramos todas las tasks.
        this.getServer().getScheduler().cancelTasks(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // label is the name actually typed, so this branch runs only for the literal cmdprotect
        // label, not for an alias. The method returns true on every path, so Bukkit never shows
        // the usage message.
        if (label.equalsIgnoreCase("cmdprotect")) {
            //Ensenyem al jugador un menu simple de ajuda.
            if(args.length == 0) {
                    if (sender.hasPermission("cmdprotect.help")){
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.1")));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.2")));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.3")));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.4")));
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.5")));
                    }else{
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.Menu-No-Permission")));
                    }
            }else{
                //Ajuda
                if(args.length == 1) {
                    if (args[0].equalsIgnoreCase("help")){
                        if (sender.hasPermission("cmdprotect.help")){
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.1")));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.2")));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.3")));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.4")));
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.5")));
                        }else{
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Menu.Menu-No-Permission")));
                        }
                    }
                    //Recarregar configuracio
                    else if(args[0].equalsIgnoreCase("reload")) {
                        if (sender.hasPermission("cmdprotect.reload")) {
                            //Recarregem la totalidad del fitxer config.
                            this.reloadConfig();
                            // Besides refreshing the list and password, this replaces IPs with an
                            // empty list, so logged-in players are blocked again until they log in
                            // again. loadConfig is not called here, so a file that fails to parse
                            // is not reported on reload.
                            inicializaVariables();
                            //Missatge al jugador.
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.Reload")));
                        }else{
                            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.Reload-No-Permission")));
                        }
                    }
                }else{
                    //Login
                    if(sender instanceof Player) {
                        if (args.length == 2) {
                            Player p = (Player) sender;
                            // For example, with Password set to secret, "/cmdprotect login secret"
                            // gives args ["login","secret"] and succeeds. Any other pair of
                            // arguments, including a wrong first word, gets the Error-Login
                            // message.
                            if(args[0].equalsIgnoreCase("login") && args[1].equals(password)) {
                                IPs.add(p.getAddress().getHostName());
                                // put replaces any earlier date for the same player; the host name
                                // above is still appended again.
                                loginDates.put(p, LocalDate.now());
                                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.Login")));
                            }else{
                                p.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("Messages.Error-Login")));
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Registers in-memory defaults, then copyDefaults(true) and saveConfig write every missing
     * default key into config.yml. The same three-entry list l is the default for three keys.
     */
    public void defaultConfiguration() {
        List<String> l = new ArrayList<>();
        l.add("/plugins");
        l.add("/op");
        l.add("/?");
        getConfig().addDefault("Messages:", l);
        getConfig().addDefault("Login:", "&2[&aCommandProtect&2] &fYou have logged in succesfully!");
        getConfig().addDefault("Error-Login:", "&2[&aCommandProtect&2] &cThe password is not correct!");
        getConfig().addDefault("CommandBlocked:", "&cYou dont have permissions to do that!");
        getConfig().addDefault("Reload:", "&2[&aCommandProtect&2] &fThe config has been reloaded succesfully!");
        getConfig().addDefault("Reload-No-Permission:", "&2[&aCommandProtect&2] &cYou don't have permission to reload the configuration!");
        getConfig().addDefault("Menu:", l);
        getConfig().addDefault("Menu-No-Permission:", "&2[&aCommandProtect&2] &cYou don't have permission to display the help menu!");
        getConfig().addDefault("1", "&8------------------------------ &a&lCommandProtect &8------------------------------");
        getConfig().addDefault("2", "  &b/cmdprotect help - Displays this commands menu.");
        getConfig().addDefault("3", "  &b/cmdprotect login [pass] - It gives you permission to execute blocked commands.");
        getConfig().addDefault("4", "  &b/cmdprotect reload - Recharge all messages from the plugin settings.");
        getConfig().addDefault("5", "&8---------------------------------------------------------------------------");
        getConfig().addDefault("ProtectedCommands:", l);
        getConfig().addDefault("Password:", "WriteASecurePassword");
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    /**
     * getStringList yields an empty list for a missing key, leaving nothing protected. getString
     * yields null, and then equals never matches, so no login can succeed.
     */
    public void inicializaVariables() {
        this.commandProtect = getConfig().getStringList("ProtectedCommands");
        this.password = getConfig().getString("Password");
        IPs = new ArrayList<>();
    }
    
    //Config
    
    public boolean loadConfig(){
        // Copies the bundled config.yml into the data folder only when no file exists there yet.
        if (!new File(getDataFolder() + File.separator + "config.yml").exists()) {
            this.saveDefaultConfig();
        }
        try {   
            // Parses the file into a throwaway YamlConfiguration only to surface I/O or YAML
            // syntax errors; the parsed result is discarded.
            new YamlConfiguration().load(new File(getDataFolder() + File.separator + "config.yml"));
        }catch (IOException | InvalidConfigurationException e ) {
            //Aqui es donde salta la excepción. Tenemos que informar de que ocurara un error critico al plugin no se active.
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            System.out.println("[CommandProtect] An error has ocurred! Check config.yml");
            System.out.println("[CommandProtect] A more detailed description of the error below.");
            System.out.println("[CommandProtect] --- --- --- --- --- --- CommandProtect --- --- --- --- --- ---");
            e.printStackTrace();
            //Desactivame el plugin.
            Bukkit.getPluginManager().disablePlugin(this);
            return false;
        }
        // Loads the file that passed the parse check above into the plugin's own configuration,
        // which getConfig returns from then on.
        this.reloadConfig();
        loadConfiguration();
        return true;
    }
    
    /**
     * copyDefaults(true) makes defaults from the bundled file count as copied values.
     * saveDefaultConfig writes the bundled file only when config.yml is absent, so after
     * loadConfig it leaves the existing file alone.
     */
    public void loadConfiguration(){
        this.getConfig().options().copyDefaults(true);
        this.saveDefaultConfig();
    }
    
    //Getters & Setters.
    
    public List<String> getCommandProtect(){
        return this.commandProtect;
    }
    
    public void setCommandProtect(List<String> param){
        this.commandProtect = param;
    }
    public String getPassword(){
        return this.password;
    }
    
    public void setPassword(String param){
        this.password = param;
    }
    
    /**
     * Returns the live list, so removals made by Eventos on quit change the plugin's own state.
     */
    public List<String> getIPs(){
        return this.IPs;
    }
    
    public void setIPs(List<String> param){
        this.IPs = param;
    }
    
    /**
     * Returns the live map, which Eventos reads on every command and modifies on quit.
     */
    public HashMap<Player, LocalDate> getLoginDates(){
        return this.loginDates;
    }
}
