package net.minecraftforge.common.config;

/** Stand-in for Forge's Property: one configuration value, written back to its Configuration. */
public class Property {
    private final Configuration config;
    private final String name;

    Property(Configuration config, String name) {
        this.config = config;
        this.name = name;
    }

    public String getString() { return config.values.getProperty(name); }
    public void set(int value) { config.put(name, Integer.toString(value)); }
    public void set(boolean value) { config.put(name, Boolean.toString(value)); }
}
