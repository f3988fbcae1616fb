package net.minecraft.util;

/** Stand-in for Minecraft 1.8.9's ResourceLocation: a name with the "minecraft" domain by default. */
public class ResourceLocation {
    private final String name;

    public ResourceLocation(String name) { this.name = name.indexOf(':') < 0 ? "minecraft:" + name : name; }

    @Override public String toString() { return name; }
    @Override public boolean equals(Object other) { return other instanceof ResourceLocation && name.equals(other.toString()); }
    @Override public int hashCode() { return name.hashCode(); }
}
