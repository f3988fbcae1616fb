package net.minecraft.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

/** Stand-in for Minecraft 1.8.9's BlockState: every state of a block, one for each combination of values. */
public class BlockState {
    private final List<IBlockState> states = new ArrayList<>();

    public BlockState(Block block, IProperty<?>... properties) {
        List<Map<IProperty, Comparable>> combinations = Collections.singletonList(new LinkedHashMap<>());
        // Properties are combined in the order given, while the game sorts them by name first.
        for (IProperty<?> property : properties) {
            List<Map<IProperty, Comparable>> next = new ArrayList<>();
            for (Map<IProperty, Comparable> combination : combinations)
                for (Comparable value : property.func_177700_c()) {
                    Map<IProperty, Comparable> extended = new LinkedHashMap<>(combination);
                    extended.put(property, value);
                    next.add(extended);
                }
            combinations = next;
        }
        for (Map<IProperty, Comparable> combination : combinations) states.add(new StateImplementation(block, ImmutableMap.copyOf(combination)));
    }

    /**
     * This returns the live, mutable list, while the game returns an ImmutableList.
     */
    public List<IBlockState> func_177619_a() { return states; }

    public class StateImplementation implements IBlockState {
        private final Block block;
        private final ImmutableMap<IProperty, Comparable> properties;

        StateImplementation(Block block, ImmutableMap<IProperty, Comparable> properties) { this.block = block; this.properties = properties; }

        public Collection<IProperty> func_177227_a() { return properties.keySet(); }
        public ImmutableMap<IProperty, Comparable> func_177228_b() { return properties; }
        public Block func_177230_c() { return block; }

        public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            Map<IProperty, Comparable> wanted = new HashMap<>(properties);
            if (!properties.containsKey(property)) throw new IllegalArgumentException("No property " + property.func_177701_a());
            wanted.put(property, value);
            for (IBlockState state : states) if (state.func_177228_b().equals(wanted)) return state;
            throw new IllegalArgumentException("No value " + value + " for " + property.func_177701_a());
        }
    }
}
