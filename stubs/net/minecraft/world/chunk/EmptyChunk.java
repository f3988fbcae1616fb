package net.minecraft.world.chunk;

import net.minecraft.world.World;

/** Stand-in for Minecraft 1.8.9's EmptyChunk: what a provider answers where no chunk is loaded. */
public class EmptyChunk extends Chunk {
    public EmptyChunk(World world, int x, int z) { super(world, x, z); }
}
