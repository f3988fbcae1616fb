/*
 * Captures a chunk's blocks, light, biomes and height summary from y = MIN_Y upward into compact
 * arrays and serves them back through the ColumnData lookups. It also saves and loads them in a
 * versioned binary form. Sections 0 to 2 lie wholly below MIN_Y and are never stored, section 3
 * keeps only y 50 to 63, and index maps positions into these trimmed arrays. write encodes block
 * ids through a palette of state descriptions from SnapshotStates, and read checks every length
 * and index before storing anything.
 */
package dev.brinolia;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldType;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

final class VisualChunk extends ColumnData {
    static final int MIN_Y = 50;

    final WorldType worldType;
    final boolean noSky;
    /**
     * Block ids per section, null when the section held only id 0; section 3 holds 3584 entries
     * and sections 4 to 15 hold 4096.
     */
    private final char[][] states = new char[16][];
    /**
     * Per section, sky light in the high nibble and block light in the low nibble, kept for every
     * captured section even if it has no blocks.
     */
    private final byte[][] lights = new byte[16][];
    private final byte[] biomes;
    /**
     * Height summary per x and z, raised to at least MIN_Y; getLightFor uses it for sky light in
     * sections that have no light data.
     */
    private final short[] heights = new short[256];

    static VisualChunk capture(Chunk chunk) {
        return new VisualChunk(chunk, chunk.func_177412_p().func_175624_G(),
                chunk.func_177412_p().field_73011_w.func_177495_o());
    }

    VisualChunk(Chunk chunk, WorldType worldType, boolean noSky) {
        super(chunk.field_76635_g, chunk.field_76647_h);
        this.worldType = worldType;
        this.noSky = noSky;
        this.biomes = chunk.func_76605_m().clone();

        for (int i = 0; i < 256; i++) heights[i] = (short) Math.max(MIN_Y, chunk.func_177445_q()[i]);
        for (int section = 3; section < 16; section++) {
            ExtendedBlockStorage source = chunk.func_76587_i()[section];
            if (source == null) continue;

            // Section 3 starts at y 48, so first is (50 - 48) * 256 = 512 and the copy holds y 50
            // to 63; later sections start at 0.
            int first = Math.max(0, MIN_Y - section * 16) * 256;
            char[] copy = Arrays.copyOfRange(source.func_177487_g(), first, 4096);
            boolean anyBlock = false;
            for (char value : copy) if (value != 0) {
                anyBlock = true;
                break;
            }
            if (anyBlock) states[section] = copy;

            byte[] light = new byte[4096 - first];
            for (int i = first; i < 4096; i++) {
                // Sky light is 0 when the dimension has no sky or the section has no sky array.
                int sky = noSky || source.func_76671_l() == null ? 0 : source.func_76671_l().func_177480_a(i);
                light[i - first] = (byte) (sky << 4 | source.func_76661_k().func_177480_a(i));
            }
            lights[section] = light;
        }
    }

    /**
     * Used only by read, which fills heights, states and lights after construction.
     */
    private VisualChunk(int x, int z, WorldType worldType, boolean noSky, byte[] biomes) {
        super(x, z);
        this.worldType = worldType;
        this.noSky = noSky;
        this.biomes = biomes;
    }

    void write(DataOutput out) throws IOException {
        out.writeInt(1380406083);
        out.writeInt(1);
        out.writeInt(MIN_Y);
        out.writeInt(xPosition);
        out.writeInt(zPosition);
        out.writeUTF(worldType.func_77127_a());
        out.writeBoolean(noSky);
        out.write(biomes);
        for (short height : heights) out.writeShort(height);

        // LinkedHashMap numbers ids in first-seen order, scanning sections upward, and every
        // stored id is then written as its palette index.
        Map<Character, Integer> palette = new LinkedHashMap<>();
        for (char[] section : states)
            if (section != null) for (char id : section)
                if (!palette.containsKey(id)) palette.put(id, palette.size());
        out.writeInt(palette.size());
        for (char id : palette.keySet()) SnapshotStates.write(out, Block.field_176229_d.func_148745_a(id));

        for (int s = 0; s < 16; s++) {
            // A length of -1 marks an absent array, and read checks for the same marker.
            out.writeInt(states[s] == null ? -1 : states[s].length);
            if (states[s] != null) for (char id : states[s]) out.writeShort(palette.get(id));
            out.writeInt(lights[s] == null ? -1 : lights[s].length);
            if (lights[s] != null) out.write(lights[s]);
        }
    }

    static VisualChunk read(DataInput in) throws IOException {
        // The header must carry the same magic value, version 1 and the current MIN_Y, so a
        // snapshot cut at another height is rejected.
        if (in.readInt() != 1380406083 || in.readInt() != 1 || in.readInt() != MIN_Y)
            throw new IOException("Unsupported brinolia snapshot header/cutoff");
        int x = in.readInt(), z = in.readInt();
        WorldType worldType = WorldType.func_77130_a(in.readUTF());
        if (worldType == null) throw new IOException("Unknown world type");
        boolean noSky = in.readBoolean();
        byte[] biomes = new byte[256];
        in.readFully(biomes);
        VisualChunk chunk = new VisualChunk(x, z, worldType, noSky, biomes);
        for (int i = 0; i < 256; i++) {
            int height = in.readUnsignedShort();
            // 256 is accepted as a height, one above the top block.
            if (height < MIN_Y || height > 256) throw new IOException("Invalid height summary");
            chunk.heights[i] = (short) height;
        }

        int count = in.readInt();
        if (count < 0 || count > 65536) throw new IOException("Invalid palette size");
        char[] palette = new char[count];
        for (int i = 0; i < count; i++) palette[i] = SnapshotStates.read(in);
        for (int s = 0; s < 16; s++) {
            // Expected lengths mirror the constructor: 0 below section 3, so any stored array
            // there is rejected, 3584 for section 3 and 4096 above it.
            int expected = s < 3 ? 0 : (16 - Math.max(0, MIN_Y - s * 16)) * 256, length = in.readInt();
            if (length != -1) {
                if (length != expected || expected == 0) throw new IOException("Invalid state section length");
                chunk.states[s] = new char[length];
                for (int i = 0; i < length; i++) {
                    int id = in.readUnsignedShort();
                    if (id >= count) throw new IOException("Invalid palette index");
                    chunk.states[s][i] = palette[id];
                }
            }
            length = in.readInt();
            if (length != -1) {
                if (length != expected || expected == 0) throw new IOException("Invalid light section length");
                chunk.lights[s] = new byte[length];
                in.readFully(chunk.lights[s]);
            } else if (chunk.states[s] != null) throw new IOException("Missing section lighting");
        }
        return chunk;
    }

    /**
     * Offsets y from the first stored y of its section, so y 50 and y 64 both give layer 0 of
     * their sections; the low bits of z and then x pick the slot.
     */
    private int index(BlockPos position) {
        int firstY = Math.max(MIN_Y, (position.func_177956_o() >> 4) * 16);
        return (position.func_177956_o() - firstY) << 8 | (position.func_177952_p() & 15) << 4 | (position.func_177958_n() & 15);
    }

    int sectionMask() {
        int result = 0;
        for (int s = 3; s < 16; s++) if (states[s] != null) result |= 1 << s;
        return result;
    }

    /**
     * Compares one section's blocks and light but the whole column's biomes and heights, so any
     * biome or height change makes every section differ.
     */
    boolean sameSection(VisualChunk other, int y) {
        return other != null && noSky == other.noSky && worldType == other.worldType
                && Arrays.equals(states[y], other.states[y]) && Arrays.equals(lights[y], other.lights[y])
                && Arrays.equals(biomes, other.biomes) && Arrays.equals(heights, other.heights);
    }

    boolean hasSection(int y) { return states[y] != null; }

    @Override
    IBlockState getBlockState(BlockPos position) {
        int y = position.func_177956_o();
        if (y < MIN_Y || y >= 256 || states[y >> 4] == null) return Blocks.field_150350_a.func_176223_P();
        IBlockState state = Block.field_176229_d.func_148745_a(states[y >> 4][index(position)]);
        return state == null ? Blocks.field_150350_a.func_176223_P() : state;
    }

    @Override
    int getLightFor(EnumSkyBlock type, BlockPos position) {
        int y = position.func_177956_o();
        if (type == EnumSkyBlock.SKY && noSky) return 0;
        if (y < MIN_Y || y >= 256) return type.field_77198_c;
        byte[] light = lights[y >> 4];
        // Without light data, sky light is 15 at or above the column's height summary and 0 below
        // it, and block light is 0.
        if (light == null)
            return type == EnumSkyBlock.SKY
                    && y >= heights[(position.func_177952_p() & 15) << 4 | (position.func_177958_n() & 15)]
                    ? 15 : 0;
        int packed = light[index(position)] & 255;
        return type == EnumSkyBlock.SKY ? packed >> 4 : packed & 15;
    }

    @Override
    byte[] getBiomeArray() { return biomes; }

    /**
     * Counts array bytes only: two per block id and per height, one per light byte and per biome.
     */
    long payloadBytes() {
        long result = biomes.length + heights.length * 2L;
        for (int i = 0; i < 16; i++) {
            if (states[i] != null) result += states[i].length * 2L;
            if (lights[i] != null) result += lights[i].length;
        }
        return result;
    }
}
