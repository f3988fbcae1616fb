package net.minecraft.world.chunk;

/** Stand-in for Minecraft 1.8.9's NibbleArray: 4096 values of four bits. */
public class NibbleArray {
    private final byte[] data = new byte[2048];

    public int func_177480_a(int index) { return data[index >> 1] >> (index & 1) * 4 & 15; }

    public void func_177482_a(int index, int value) {
        int shift = (index & 1) * 4;
        data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }
}
