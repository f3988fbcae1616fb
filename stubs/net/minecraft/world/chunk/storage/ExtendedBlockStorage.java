package net.minecraft.world.chunk.storage;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.world.chunk.NibbleArray;

/** Stand-in for Minecraft 1.8.9's ExtendedBlockStorage: one 16-block section, indexed y<<8|z<<4|x. */
public class ExtendedBlockStorage {
    private final char[] data = new char[4096];
    private final NibbleArray blockLight = new NibbleArray();
    private final NibbleArray skyLight;

    public ExtendedBlockStorage(boolean sky) { skyLight = sky ? new NibbleArray() : null; }

    public char[] func_177487_g() { return data; }
    public NibbleArray func_76661_k() { return blockLight; }
    public NibbleArray func_76671_l() { return skyLight; }

    public IBlockState func_177485_a(int x, int y, int z) {
        IBlockState state = Block.field_176229_d.func_148745_a(data[y << 8 | z << 4 | x]);
        return state == null ? Blocks.field_150350_a.func_176223_P() : state;
    }

    /**
     * No block counts are kept here, unlike Minecraft, which counts the section's non-air and
     * ticking blocks.
     */
    public void func_177484_a(int x, int y, int z, IBlockState state) { data[y << 8 | z << 4 | x] = (char) Block.field_176229_d.func_148747_b(state); }
}
