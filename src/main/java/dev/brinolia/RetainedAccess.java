/*
 * Answers block, light and biome lookups for one captured column and its eight neighbours, so code
 * that takes an IBlockAccess can read ColumnData snapshots. at picks the owning column from a
 * 3-by-3 array, and when it gives null, edge clamps the position onto the center column. Heights
 * below VisualChunk.MIN_Y are raised to it and heights outside 0 to 255 get fixed answers, so no
 * read lands below the captured range. No tile entities are reported.
 */
package dev.brinolia;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;

final class RetainedAccess implements IBlockAccess {
    private final ColumnData center;
    /**
     * Laid out in rows of z, then x, so index 4 is the center column; a null entry is handled like
     * a position out of range.
     */
    private final ColumnData[] neighbors;
    private final WorldType worldType;
    private final boolean noSky;

    RetainedAccess(VisualChunk center, ColumnData[] neighbors) {
        this(center, neighbors, center.worldType, center.noSky);
    }

    RetainedAccess(ColumnData center, ColumnData[] neighbors, WorldType worldType, boolean noSky) {
        this.center = center;
        this.neighbors = neighbors;
        this.worldType = worldType;
        this.noSky = noSky;
    }

    /**
     * Example: a block in the column at dx = -1, dz = 1 maps to index (1 + 1) * 3 + 0 = 6;
     * anything more than one column away returns null.
     */
    private ColumnData at(BlockPos position) {
        int dx = (position.func_177958_n() >> 4) - center.xPosition;
        int dz = (position.func_177952_p() >> 4) - center.zPosition;
        return dx < -1 || dx > 1 || dz < -1 || dz > 1 ? null : neighbors[(dz + 1) * 3 + dx + 1];
    }

    /**
     * Clamps x and z into the center column's 16 blocks and lifts y to MIN_Y, borrowing the
     * nearest center block where no snapshot covers the position.
     */
    private BlockPos edge(BlockPos position) {
        int minX = center.xPosition << 4, minZ = center.zPosition << 4;
        return new BlockPos(Math.max(minX, Math.min(minX + 15, position.func_177958_n())), Math.max(VisualChunk.MIN_Y, position.func_177956_o()),
                Math.max(minZ, Math.min(minZ + 15, position.func_177952_p())));
    }

    public IBlockState func_180495_p(BlockPos position) {
        if (position.func_177956_o() < 0 || position.func_177956_o() >= 256) return Blocks.field_150350_a.func_176223_P();
        if (position.func_177956_o() < VisualChunk.MIN_Y) position = new BlockPos(position.func_177958_n(), VisualChunk.MIN_Y, position.func_177952_p());
        ColumnData owner = at(position);
        return owner == null ? center.getBlockState(edge(position)) : owner.getBlockState(position);
    }

    public TileEntity func_175625_s(BlockPos position) { return null; }

    private int light(EnumSkyBlock type, BlockPos position) {
        if (type == EnumSkyBlock.SKY && noSky) return 0;
        if (position.func_177956_o() < 0 || position.func_177956_o() >= 256) return type.field_77198_c;
        if (position.func_177956_o() < VisualChunk.MIN_Y)
            position = new BlockPos(position.func_177958_n(), VisualChunk.MIN_Y, position.func_177952_p());
        ColumnData owner = at(position);
        return owner == null ? center.getLightFor(type, edge(position)) : owner.getLightFor(type, position);
    }

    /**
     * When the block's func_149710_n is true, its own light is skipped and the brightest of its
     * six adjacent positions is used instead.
     */
    private int lightWithNeighbors(EnumSkyBlock type, BlockPos position) {
        if (!func_180495_p(position).func_177230_c().func_149710_n()) return light(type, position);
        int result = 0;
        for (EnumFacing side : EnumFacing.values())
            result = Math.max(result, light(type, position.func_177972_a(side)));
        return result;
    }

    /**
     * Packs sky light from bit 20 up and block light, raised to at least minimumBlockLight, from
     * bit 4 up; e.g. sky 15 and block 7 give 15 << 20 | 7 << 4.
     */
    public int func_175626_b(BlockPos position, int minimumBlockLight) {
        return lightWithNeighbors(EnumSkyBlock.SKY, position) << 20 | Math.max(minimumBlockLight,
                lightWithNeighbors(EnumSkyBlock.BLOCK, position)) << 4;
    }

    public boolean func_175623_d(BlockPos position) { return func_180495_p(position).func_177230_c().isAir(this, position); }
    /**
     * Indexes the biome bytes by z low bits times 16 plus x low bits, reads the byte unsigned, and
     * falls back to BiomeGenBase.field_76772_c for an id with no biome.
     */
    public BiomeGenBase func_180494_b(BlockPos position) {
        ColumnData owner = at(position);
        if (owner == null) {
            owner = center;
            position = edge(position);
        }
        BiomeGenBase result = BiomeGenBase.func_150568_d(owner.getBiomeArray()[(position.func_177952_p() & 15) << 4 | (position.func_177958_n() & 15)] & 255);
        return result == null ? BiomeGenBase.field_76772_c : result;
    }
    public boolean func_72806_N() { return false; }
    public int func_175627_a(BlockPos position, EnumFacing side) { return 0; }
    public WorldType func_175624_G() { return worldType; }
    public boolean isSideSolid(BlockPos position, EnumFacing side, boolean defaultValue) {
        return position.func_177956_o() < 0 || position.func_177956_o() >= 256 ? defaultValue
                : func_180495_p(position).func_177230_c().isSideSolid(this, position, side);
    }
}
