// Stand-in for the Bukkit API, which no reachable registry serves: enables and disables plugins and hands events
// to the @EventHandler methods of the listeners that enabled plugins registered.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hands each event to listeners of enabled plugins in registration order, unlike Bukkit, which
 * orders handlers by priority and honours ignoreCancelled.
 */
public class PluginManager {

    private final Set<JavaPlugin> enabled = new HashSet<>();
    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        if (!isPluginEnabled(plugin)) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        listeners.put(listener, plugin);
    }

    // An exception out of onEnable is printed and the plugin disabled.
    public void enablePlugin(JavaPlugin plugin) {
        enabled.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            System.out.println("Error occurred while enabling " + plugin.getClass().getName());
            e.printStackTrace(System.out);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
        }
    }

    public boolean isPluginEnabled(JavaPlugin plugin) {
        return enabled.contains(plugin);
    }

    public void callEvent(Object event) {
        for (Map.Entry<Listener, JavaPlugin> entry : listeners.entrySet()) {
            if (!isPluginEnabled(entry.getValue())) {
                continue;
            }
            // Bukkit also scans the listener's non-public declared methods.
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + entry.getKey());
                        e.getCause().printStackTrace(System.out);
                    }
                }
            }
        }
    }
}
