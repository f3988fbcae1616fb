package dev.brinolia;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.chunk.Chunk;

/**
 * One column of blocks, light and biomes at a chunk position, either a snapshot or a loaded chunk.
 */
abstract class ColumnData {
    final int xPosition, zPosition;

    ColumnData(int x, int z) {
        xPosition = x;
        zPosition = z;
    }

    abstract IBlockState getBlockState(BlockPos position);
    abstract int getLightFor(EnumSkyBlock type, BlockPos position);
    abstract byte[] getBiomeArray();

    /**
     * A view that answers from the loaded chunk itself, so it follows the chunk's changes.
     */
    static ColumnData live(Chunk chunk) {
        return new ColumnData(chunk.field_76635_g, chunk.field_76647_h) {
            @Override IBlockState getBlockState(BlockPos position) { return chunk.func_177435_g(position); }
            @Override int getLightFor(EnumSkyBlock type, BlockPos position) { return chunk.func_177413_a(type, position); }
            @Override byte[] getBiomeArray() { return chunk.func_76605_m(); }
        };
    }
}
