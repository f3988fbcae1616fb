package net.minecraft.world;

/** Stand-in for Minecraft 1.8.9's IBlockAccess: only a type here. */
public interface IBlockAccess {
}
