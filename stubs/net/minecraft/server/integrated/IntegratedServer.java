package net.minecraft.server.integrated;

import net.minecraft.world.WorldServer;

/** Stand-in for Minecraft 1.8.9's IntegratedServer: the singleplayer world's folder name and seed. */
public class IntegratedServer {
    private final String folder;
    private final WorldServer world;

    public IntegratedServer(String folder, long seed) {
        this.folder = folder;
        world = new WorldServer(seed);
    }

    public String func_71270_I() { return folder; }
    public WorldServer func_71218_a(int dimension) { return world; }
}
