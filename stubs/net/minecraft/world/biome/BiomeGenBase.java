package net.minecraft.world.biome;

/** Stand-in for Minecraft 1.8.9's BiomeGenBase: plains, id 1, and the lookup by id. */
public class BiomeGenBase {
    private static final BiomeGenBase[] BIOMES = new BiomeGenBase[256];
    public static final BiomeGenBase field_76772_c = new BiomeGenBase(1);

    private BiomeGenBase(int id) { BIOMES[id] = this; }

    public static BiomeGenBase func_150568_d(int id) { return id >= 0 && id < BIOMES.length ? BIOMES[id] : null; }
}
