package net.minecraft.world;

import net.minecraft.util.BlockPos;

/** Stand-in for Minecraft 1.8.9's IWorldAccess: a world listener told of block changes. */
public interface IWorldAccess {
    void func_174960_a(BlockPos position);
}
