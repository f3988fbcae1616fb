package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraft.world.chunk.IChunkProvider;

/** Stand-in for Minecraft 1.8.9's ChunkProviderClient: the loaded chunks, else an EmptyChunk. */
public class ChunkProviderClient implements IChunkProvider {
    public final Map<Long, Chunk> chunks = new HashMap<>();
    private final EmptyChunk blank;

    public ChunkProviderClient(World world) { blank = new EmptyChunk(world, 0, 0); }

    /**
     * This puts x in the high 32 bits, while the game's chunk key puts z there.
     */
    public static long key(int x, int z) { return (long) x << 32 | z & 0xffffffffL; }

    public Chunk func_73154_d(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        return chunk == null ? blank : chunk;
    }
}
