// Stand-in for a Bukkit server, which can't be had here: `java -jar stubs.jar <plugin jar or folder>...` loads each
// plugin by its plugin.yml, enables it, then reads lines from standard input until `stop` or the end of input:
//   join NAME IP [op]        a player joins from that address
//   quit NAME                the player leaves
//   chat NAME /command args  the player types a command
//   block command args       a command block runs it
//   anything else            the console runs it
// Plugins keep their data in plugins/<name>/ under the working folder.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final BlockCommandSender commandBlock = new BlockCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        SpigotUpdateService.install();
        Server server = new Server();
        Bukkit.server = server;
        for (String arg : args) {
            server.load(new File(arg));
        }
        server.plugins.forEach(server.pluginManager::enablePlugin);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.handle(line.trim());
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        server.plugins.forEach(server.pluginManager::disablePlugin);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @SuppressWarnings("unchecked")
    private void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(String.valueOf(description.get("version"))), new File("plugins", (String) description.get("name")));
        for (String name : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand(plugin));
        }
        plugins.add(plugin);
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" ", 3);
        if (words[0].equals("join")) {
            String[] address = words[2].split(" ");
            InetAddress ip = InetAddress.getByAddress(address[0], InetAddress.getByName(address[0]).getAddress());
            Player player = new Player(words[1], new InetSocketAddress(ip, 25565), address.length > 1 && address[1].equals("op"));
            players.put(player.getName(), player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if (words[0].equals("quit")) {
            pluginManager.callEvent(new PlayerQuitEvent(players.remove(words[1])));
        } else if (words[0].equals("chat")) {
            Player player = players.get(words[1]);
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, words[2]);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatch(player, words[2]);
            }
        } else if (words[0].equals("block")) {
            serverCommand(commandBlock, line.substring("block ".length()));
        } else if (!line.isEmpty()) {
            serverCommand(console, line);
        }
    }

    private void serverCommand(CommandSender sender, String command) {
        ServerCommandEvent event = new ServerCommandEvent(sender, command);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatch(sender, command);
        }
    }

    // Runs a command of an enabled plugin; a leading slash is dropped.
    private void dispatch(CommandSender sender, String command) {
        String[] words = command.replaceFirst("^/", "").split(" ");
        // Only commands declared in loaded plugins' plugin.yml are known here, so /pl gives
        // "Unknown command". In Bukkit, /pl is an alias of the built-in plugins command, which
        // lists the plugins.
        PluginCommand pluginCommand = getPluginCommand(words[0]);
        // In this stub, a command of a disabled plugin gets the unknown-command reply. Bukkit's
        // PluginCommand instead throws a CommandException saying that the plugin is disabled.
        if (pluginCommand == null || !pluginManager.isPluginEnabled(pluginCommand.getPlugin())) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            pluginCommand.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }
}
