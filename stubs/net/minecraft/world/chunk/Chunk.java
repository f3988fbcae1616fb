package net.minecraft.world.chunk;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/** Stand-in for Minecraft 1.8.9's Chunk: sixteen sections, biomes, a height map and sky light over it. */
public class Chunk {
    public final int field_76635_g, field_76647_h;
    private final World world;
    private final ExtendedBlockStorage[] sections = new ExtendedBlockStorage[16];
    private final byte[] biomes = new byte[256];
    private final int[] heights = new int[256];
    private boolean loaded;

    public Chunk(World world, int x, int z) {
        this.world = world;
        field_76635_g = x;
        field_76647_h = z;
    }

    public World func_177412_p() { return world; }
    public boolean func_177410_o() { return loaded; }
    public void func_177417_c(boolean loaded) { this.loaded = loaded; }
    public byte[] func_76605_m() { return biomes; }
    public int[] func_177445_q() { return heights; }
    public ExtendedBlockStorage[] func_76587_i() { return sections; }

    public IBlockState func_177435_g(BlockPos position) {
        ExtendedBlockStorage section = section(position);
        return section == null ? Blocks.field_150350_a.func_176223_P()
                : section.func_177485_a(position.func_177958_n() & 15, position.func_177956_o() & 15, position.func_177952_p() & 15);
    }

    public int func_177413_a(EnumSkyBlock type, BlockPos position) {
        ExtendedBlockStorage section = section(position);
        // An empty section gives the default even under blocks, and a world without sky gets 15
        // for sky; Minecraft gives 0 in both cases.
        if (section == null || type == EnumSkyBlock.SKY && section.func_76671_l() == null) return type.field_77198_c;
        int index = (position.func_177956_o() & 15) << 8 | (position.func_177952_p() & 15) << 4 | position.func_177958_n() & 15;
        return (type == EnumSkyBlock.SKY ? section.func_76671_l() : section.func_76661_k()).func_177480_a(index);
    }

    /** Sets a block without relighting; func_76603_b relights the column. */
    public void func_177436_a(BlockPos position, IBlockState state) {
        int y = position.func_177956_o();
        if (sections[y >> 4] == null) sections[y >> 4] = new ExtendedBlockStorage(!world.field_73011_w.func_177495_o());
        sections[y >> 4].func_177484_a(position.func_177958_n() & 15, y & 15, position.func_177952_p() & 15, state);
    }

    /** Height map and sky light: full light down to the first block that is not air, none below it. */
    public void func_76603_b() {
        for (int column = 0; column < 256; column++) {
            int light = 15;
            heights[column] = 0;
            for (int y = 255; y >= 0; y--) {
                ExtendedBlockStorage section = sections[y >> 4];
                if (section == null) continue;
                // Any block but air stops all light here; Minecraft lowers the light by each
                // block's opacity.
                if (light > 0 && section.func_177485_a(column & 15, y & 15, column >> 4).func_177230_c() != Blocks.field_150350_a) {
                    light = 0;
                    heights[column] = y + 1;
                }
                if (section.func_76671_l() != null) section.func_76671_l().func_177482_a((y & 15) << 8 | column, light);
            }
        }
    }

    private ExtendedBlockStorage section(BlockPos position) {
        int y = position.func_177956_o();
        return y < 0 || y > 255 ? null : sections[y >> 4];
    }
}
