package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockPos;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

/** Stand-in for Minecraft 1.8.9's World: its provider, chunks, listeners and block changes. */
public class World {
    public final boolean field_72995_K;
    public final WorldProvider field_73011_w;
    protected IChunkProvider chunkProvider;
    private final List<IWorldAccess> listeners = new ArrayList<>();

    public World(WorldProvider provider, boolean remote) {
        field_73011_w = provider;
        field_72995_K = remote;
    }

    public IChunkProvider func_72863_F() { return chunkProvider; }
    /**
     * Always the default type here; Minecraft reads it from the world info.
     */
    public WorldType func_175624_G() { return WorldType.field_77137_b; }
    public void func_72954_a(IWorldAccess listener) { listeners.add(listener); }
    public void func_72848_b(IWorldAccess listener) { listeners.remove(listener); }

    /** Changes a block in a loaded chunk, relights it and tells the listeners. */
    public boolean func_175656_a(BlockPos position, IBlockState state) {
        Chunk chunk = chunkProvider.func_73154_d(position.func_177958_n() >> 4, position.func_177952_p() >> 4);
        if (!chunk.func_177410_o() || position.func_177956_o() < 0 || position.func_177956_o() > 255) return false;
        chunk.func_177436_a(position, state);
        chunk.func_76603_b();
        for (IWorldAccess listener : new ArrayList<>(listeners)) listener.func_174960_a(position);
        // True even when the state is unchanged; Minecraft returns false then.
        return true;
    }
}
