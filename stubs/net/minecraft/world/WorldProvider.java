package net.minecraft.world;

/** Stand-in for Minecraft 1.8.9's WorldProvider: a dimension id and whether it has a sky. */
public class WorldProvider {
    private final int dimension;
    private final boolean noSky;

    public WorldProvider(int dimension, boolean noSky) { this.dimension = dimension; this.noSky = noSky; }

    public int func_177502_q() { return dimension; }
    public boolean func_177495_o() { return noSky; }
    /** The overworld shows no thick fog anywhere. */
    public boolean func_76568_b(int x, int z) { return false; }
}
