package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for Forge's Configuration: values kept as "category.name=value" lines, a plain format of
 * its own. An absent key takes its default, which the next save writes.
 */
public class Configuration {
    final Properties values = new Properties();
    private final File file;
    private boolean changed;

    public Configuration(File file) { this.file = file; }

    public void load() {
        if (!file.isFile()) return;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            values.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                values.store(out, null);
            }
            changed = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasChanged() { return changed; }

    void put(String name, String value) {
        values.setProperty(name, value);
        changed = true;
    }

    private Property get(String category, String key, String defaultValue) {
        String name = category + "." + key;
        if (!values.containsKey(name)) put(name, defaultValue);
        return new Property(this, name);
    }

    public Property get(String category, String key, int defaultValue) { return get(category, key, Integer.toString(defaultValue)); }
    public Property get(String category, String key, boolean defaultValue) { return get(category, key, Boolean.toString(defaultValue)); }

    /** The stored value clamped to [min, max]; the default where it is not a number. */
    public int getInt(String name, String category, int defaultValue, int min, int max, String comment) {
        // The comment argument is ignored here; Forge stores it with the property and writes it to
        // the file.
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(get(category, name, defaultValue).getString().trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        // Text that is neither true nor false gives false here; Forge gives the default.
        return Boolean.parseBoolean(get(category, name, defaultValue).getString().trim());
    }
}
