// Stand-in for Bukkit's FileConfiguration: a YAML file read over defaults, through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit's abstract FileConfiguration, filled by load calls, this class reads its file and
 * its defaults in the constructor.
 */
public class FileConfiguration
{
    private final Map<String, Object> defaults;
    private final Map<String, Object> values;
    private boolean copyDefaults;

    public FileConfiguration(InputStream defaults, File file)
    {
        this.defaults = load(defaults);
        try (InputStream in = file.exists() ? new FileInputStream(file) : null)
        {
            values = load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    // Its own options: copyDefaults is all that is asked of them.
    public FileConfiguration options()
    {
        return this;
    }

    public FileConfiguration copyDefaults(boolean copyDefaults)
    {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public String getString(String path)
    {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    // Writes the values, with the defaults merged in when they are to be copied.
    public void save(File file)
    {
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new FileWriter(file))
        {
            new Yaml(options).dump(copyDefaults ? merge(defaults, values) : values, out);
        }
        catch (IOException e)
        {
            // Bukkit's save declares IOException; this stub throws it unchecked instead.
            throw new UncheckedIOException(e);
        }
    }

    // A dotted path, looked up in the values, then in the defaults.
    private Object get(String path)
    {
        Object node = merge(defaults, values);
        for (String key : path.split("\\."))
        {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Map<String, Object> load(InputStream in)
    {
        Map<String, Object> map = in == null ? null : new Yaml().load(in);
        return map == null ? new LinkedHashMap<>() : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> under, Map<String, Object> over)
    {
        Map<String, Object> merged = new LinkedHashMap<>(under);
        for (Map.Entry<String, Object> entry : over.entrySet())
        {
            Object below = merged.get(entry.getKey());
            merged.put(entry.getKey(), below instanceof Map && entry.getValue() instanceof Map
                    ? merge((Map<String, Object>) below, (Map<String, Object>) entry.getValue()) : entry.getValue());
        }
        return merged;
    }
}
