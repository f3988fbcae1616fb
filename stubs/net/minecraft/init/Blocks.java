package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.util.ResourceLocation;

/** Stand-in for Minecraft 1.8.9's Blocks: air. */
public class Blocks {
    public static final Block field_150350_a = Block.field_149771_c.func_82594_a(new ResourceLocation("air"));
}
