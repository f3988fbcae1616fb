package net.minecraft.block.material;

/** Stand-in for Minecraft 1.8.9's MapColor: a block's colour on maps. */
public class MapColor {
    public final int field_76291_p;

    public MapColor(int color) { field_76291_p = color; }
}
