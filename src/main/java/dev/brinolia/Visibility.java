/*
 * Holds the distance and range rules used by RegionIndex, SharedView and the snapshot code. Chunk
 * distance is Chebyshev, show selects the ring beyond the vanilla radius out to the visual radius,
 * and fog and the far plane scale with the visual radius in blocks.
 */
package dev.brinolia;

public final class Visibility {
    private Visibility() {}

    public static int chunk(double coordinate) { return (int) Math.floor(coordinate) >> 4; }

    /**
     * Long arithmetic keeps the difference from overflowing for extreme int inputs.
     */
    public static long distance(int playerX, int playerZ, int x, int z) {
        return Math.max(Math.abs((long) playerX - x), Math.abs((long) playerZ - z));
    }

    public static boolean show(long distance, boolean compatible, boolean vanillaLoaded, int vanillaRadius, int visualRadius) {
        return compatible && !vanillaLoaded && distance > vanillaRadius && distance <= visualRadius;
    }

    public static boolean insideNative(long distance, int vanillaRadius) { return distance >= 0 && distance <= vanillaRadius; }

    /**
     * True for the outer three rings of the native area, e.g. radius 8 gives distances 6 to 8,
     * provided they also lie within the visual radius.
     */
    public static boolean border(long distance, boolean compatible, int vanillaRadius, int visualRadius) {
        return compatible && distance <= visualRadius && distance >= Math.max(0L, vanillaRadius - 2L)
                && insideNative(distance, vanillaRadius);
    }

    public static boolean keepMesh(long distance, boolean compatible, int visualRadius) {
        return compatible && distance >= 0 && distance <= visualRadius;
    }

    /**
     * x fills the high 32 bits and z, masked as unsigned, the low 32, so key(1, -1) is 0x1FFFFFFFF
     * and distinct pairs never collide.
     */
    public static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /**
     * Covers the diagonal of the radius plus two chunks, adds 512, and never drops below 2048;
     * radius 32 gives about 1281, so 2048 is used.
     */
    public static float farPlane(int visualRadius) {
        return (float) Math.max(2048.0, (visualRadius + 2.0) * 16.0 * Math.sqrt(2.0) + 512.0);
    }

    public static float fogEnd(int visualRadius) {
        return (float) (visualRadius * 16.0);
    }

    public static float fogStart(int visualRadius) {
        return fogEnd(visualRadius) * 0.75F;
    }
}
