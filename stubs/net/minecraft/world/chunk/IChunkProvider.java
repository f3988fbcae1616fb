package net.minecraft.world.chunk;

/** Stand-in for Minecraft 1.8.9's IChunkProvider: the chunk at a position. */
public interface IChunkProvider {
    Chunk func_73154_d(int x, int z);
}
