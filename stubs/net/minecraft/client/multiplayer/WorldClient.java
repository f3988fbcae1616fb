package net.minecraft.client.multiplayer;

import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;

/** Stand-in for Minecraft 1.8.9's WorldClient: the client's world, whose chunks the host loads. */
public class WorldClient extends World {
    public final ChunkProviderClient chunks;

    public WorldClient(WorldProvider provider) {
        super(provider, true);
        chunkProvider = chunks = new ChunkProviderClient(this);
    }
}
