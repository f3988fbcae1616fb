package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockState;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ObjectIntIdentityMap;
import net.minecraft.util.RegistryNamespacedDefaultedByKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.IBlockAccess;

/**
 * Stand-in for Minecraft 1.8.9's Block: the name and state registries, holding the few blocks the
 * launcher's terrain uses under their game ids (state id = block id << 4 | meta), and the members
 * brinolia calls.
 */
public class Block {
    public static final RegistryNamespacedDefaultedByKey<ResourceLocation, Block> field_149771_c = new RegistryNamespacedDefaultedByKey<>();
    public static final ObjectIntIdentityMap<IBlockState> field_176229_d = new ObjectIntIdentityMap<>();

    static {
        register(0, "air", new Block(new MapColor(0), false));
        register(1, "stone", new Block(new MapColor(0x707070), true));
        register(2, "grass", new Block(new MapColor(0x7fb238), true));
        register(3, "dirt", new Block(new MapColor(0x976d4d), true));
        register(9, "water", new Block(new MapColor(0x4040ff), false, PropertyInteger.func_177719_a("level", 0, 15)));
        register(12, "sand", new Block(new MapColor(0xf7e9a3), true));
    }

    private final BlockState states;
    private final MapColor color;
    private final boolean opaque;

    public Block(MapColor color, boolean opaque, IProperty<?>... properties) {
        this.color = color;
        this.opaque = opaque;
        states = new BlockState(this, properties);
    }

    private static void register(int id, String name, Block block) {
        field_149771_c.func_177775_a(id, new ResourceLocation(name), block);
        int meta = 0;
        // The meta here is each state's place in the state list, while the game takes it from the
        // block's own state-to-meta mapping; for water, levels 0 to 15 give the same ids either
        // way.
        for (IBlockState state : block.states.func_177619_a()) field_176229_d.func_148746_a(state, id << 4 | meta++);
    }

    public IBlockState func_176223_P() { return states.func_177619_a().get(0); }
    public boolean func_149662_c() { return opaque; }
    public MapColor func_180659_g(IBlockState state) { return color; }
    public boolean func_149710_n() { return false; }
    public boolean isAir(IBlockAccess world, BlockPos position) { return this == Blocks.field_150350_a; }
    public boolean isSideSolid(IBlockAccess world, BlockPos position, EnumFacing side) { return opaque; }
}
