package net.minecraft.util;

/** Stand-in for Minecraft 1.8.9's BlockPos: an immutable block position. */
public class BlockPos {
    /**
     * Without equals or hashCode, positions with equal coordinates stay unequal here, unlike
     * Minecraft, whose Vec3i compares coordinates.
     */
    private final int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int func_177958_n() { return x; }
    public int func_177956_o() { return y; }
    public int func_177952_p() { return z; }

    public BlockPos func_177972_a(EnumFacing side) {
        return new BlockPos(x + side.func_82601_c(), y + side.func_96559_d(), z + side.func_82599_e());
    }
}
