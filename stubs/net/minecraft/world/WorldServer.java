package net.minecraft.world;

/** Stand-in for Minecraft 1.8.9's WorldServer: the integrated server's world, for its seed. */
public class WorldServer {
    private final long seed;

    public WorldServer(long seed) { this.seed = seed; }

    public long func_72905_C() { return seed; }
}
