package net.minecraft.world;

/** Stand-in for Minecraft 1.8.9's WorldType: the default type only. */
public class WorldType {
    public static final WorldType field_77137_b = new WorldType("default");
    private final String name;

    private WorldType(String name) { this.name = name; }

    public String func_77127_a() { return name; }

    /** Null for a name that is not a known type. */
    public static WorldType func_77130_a(String name) { return field_77137_b.name.equalsIgnoreCase(name) ? field_77137_b : null; }
}
