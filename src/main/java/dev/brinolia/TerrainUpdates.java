/*
 * Receives world change callbacks and turns each changed block box into a chunk rectangle plus a
 * section mask for Listener. The box grows by one block on every side first, so an edit on a chunk
 * or section boundary also marks the neighbour. Single-position notifications are urgent and range
 * notifications are not, and all other callbacks are ignored.
 */
package dev.brinolia;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IWorldAccess;

final class TerrainUpdates implements IWorldAccess {
    interface Listener {
        void changed(int minX, int minZ, int maxX, int maxZ, int sections, boolean urgent);
    }

    private final Listener listener;

    TerrainUpdates(Listener listener) {
        this.listener = listener;
    }
    /**
     * The shift floors negatives, so block -1 maps to chunk -1 and block 16 maps to chunk 1.
     */
    private static int chunk(long coordinate) {
        return (int) Math.max(-134217728L, Math.min(134217727L, coordinate >> 4));
    }
    /**
     * Example: y1 = y2 = 64 pads to 63..65 and yields sections 3 and 4, mask 0x18. A change at or
     * below y 48 pads to a range under MIN_Y and yields 0.
     */
    static int sections(int y1, int y2) {
        int min = (int) Math.max(VisualChunk.MIN_Y, Math.min(y1, y2) - 1L), max = (int) Math.min(255L, Math.max(y1, y2) + 1L);
        if (min > max) return 0;
        int mask = 0;
        for (int y = min >> 4; y <= max >> 4; y++) mask |= 1 << y;
        return mask & SectionWork.ALL;
    }
    private void changed(int x1, int y1, int z1, int x2, int y2, int z2, boolean urgent) {
        int sections = sections(y1, y2);
        // A zero mask means nothing in the captured height range changed, so the listener is not
        // called.
        if (sections != 0)
            listener.changed(chunk(Math.min(x1, x2) - 1L), chunk(Math.min(z1, z2) - 1L),
                    chunk(Math.max(x1, x2) + 1L), chunk(Math.max(z1, z2) + 1L), sections, urgent);
    }

    public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {
        changed(x1, y1, z1, x2, y2, z2, false);
    }
    public void func_174960_a(BlockPos position) {
        changed(position.func_177958_n(), position.func_177956_o(), position.func_177952_p(),
                position.func_177958_n(), position.func_177956_o(), position.func_177952_p(), true);
    }
    public void func_174959_b(BlockPos position) { func_174960_a(position); }
    public void func_72704_a(String name, double x, double y, double z, float volume, float pitch) {}
    public void func_85102_a(EntityPlayer player, String name, double x, double y, double z, float volume, float pitch) {}
    public void func_180442_a(int id, boolean ignoreRange, double x, double y, double z,
            double vx, double vy, double vz, int... args) {}
    public void func_72703_a(Entity entity) {}
    public void func_72709_b(Entity entity) {}
    public void func_174961_a(String name, BlockPos position) {}
    public void func_180440_a(int id, BlockPos position, int data) {}
    public void func_180439_a(EntityPlayer player, int id, BlockPos position, int data) {}
    public void func_180441_b(int id, BlockPos position, int progress) {}
}
