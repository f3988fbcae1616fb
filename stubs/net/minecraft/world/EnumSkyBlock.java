package net.minecraft.world;

/** Stand-in for Minecraft 1.8.9's EnumSkyBlock: the two kinds of light and their default values. */
public enum EnumSkyBlock {
    SKY(15), BLOCK(0);

    public final int field_77198_c;

    EnumSkyBlock(int defaultValue) { field_77198_c = defaultValue; }
}
