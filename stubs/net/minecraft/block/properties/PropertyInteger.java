package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for Minecraft 1.8.9's PropertyInteger: the whole numbers from min to max. */
public class PropertyInteger implements IProperty<Integer> {
    private final String name;
    private final List<Integer> values = new ArrayList<>();

    private PropertyInteger(String name, int min, int max) {
        this.name = name;
        for (int value = min; value <= max; value++) values.add(value);
    }

    /**
     * There are no range checks here, while the game rejects a negative min or a max not above
     * min.
     */
    public static PropertyInteger func_177719_a(String name, int min, int max) { return new PropertyInteger(name, min, max); }

    public String func_177701_a() { return name; }
    public Collection<Integer> func_177700_c() { return values; }
    public String func_177702_a(Integer value) { return value.toString(); }
}
