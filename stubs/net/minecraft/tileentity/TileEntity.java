package net.minecraft.tileentity;

/** Stand-in for Minecraft 1.8.9's TileEntity: only a type here. */
public class TileEntity {
}
