// Stand-in for the Bukkit API, which no reachable registry serves: settings read from and saved to a file,
// looked up by dotted paths ("messages.login"), with a second configuration that gives the defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Reads nested maps by dotted path, with the defaults behind null values; its string readers
 * accept other values than Bukkit's.
 */
public abstract class FileConfiguration {

    protected Map<String, Object> values = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public abstract void load(Reader reader) throws IOException, InvalidConfigurationException;

    protected abstract String saveToString(Map<String, Object> map);

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Map<String, Object> map = options.copyDefaults() && defaults != null ? merge(values, defaults.values) : values;
        Files.write(file.toPath(), saveToString(map).getBytes(StandardCharsets.UTF_8));
    }

    public FileConfigurationOptions options() {
        return options;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    // A text, or a number or boolean as its text; null where the path holds neither.
    public String getString(String path) {
        Object value = get(path);
        // Unlike Bukkit, which gives the text of any non-null value, a list or section gives null
        // here.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : null;
    }

    public List<String> getStringList(String path) {
        Object value = get(path);
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    // Any non-null item is kept as its text, where Bukkit keeps only strings and
                    // primitive wrappers.
                    list.add(item.toString());
                }
            }
        }
        return list;
    }

    // The values over the defaults, section by section.
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> values, Map<String, Object> defaults) {
        Map<String, Object> merged = new LinkedHashMap<>(values);
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object value = merged.get(entry.getKey());
            if (value == null) {
                merged.put(entry.getKey(), entry.getValue());
            } else if (value instanceof Map && entry.getValue() instanceof Map) {
                merged.put(entry.getKey(), merge((Map<String, Object>) value, (Map<String, Object>) entry.getValue()));
            }
        }
        return merged;
    }
}
