/*
 * Converts block states to a portable text form and back. write stores the block's registry name,
 * the property count, and each property's name and value as strings. read rebuilds the state from
 * the block's default state and returns its numeric id from Block.field_176229_d as a char. A
 * name, property or value that the running registry lacks makes read throw IOException instead of
 * guessing.
 */
package dev.brinolia;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.ResourceLocation;

final class SnapshotStates {
    static void write(DataOutput out, IBlockState state) throws IOException {
        if (state == null) throw new IOException("Unregistered state");
        ResourceLocation name = Block.field_149771_c.func_177774_c(state.func_177230_c());
        if (name == null) throw new IOException("Unregistered block");
        out.writeUTF(name.toString());
        out.writeInt(state.func_177228_b().size());
        for (Map.Entry<IProperty, Comparable> entry : state.func_177228_b().entrySet()) {
            out.writeUTF(entry.getKey().func_177701_a());
            out.writeUTF(entry.getKey().func_177702_a(entry.getValue()));
        }
    }

    static char read(DataInput in) throws IOException {
        ResourceLocation name = new ResourceLocation(in.readUTF());
        if (!Block.field_149771_c.func_148741_d(name)) throw new IOException("Missing block " + name);
        IBlockState state = Block.field_149771_c.func_82594_a(name).func_176223_P();
        int count = in.readInt();
        // The count must match the default state's property count exactly and is capped at 32;
        // properties may come in any order.
        if (count < 0 || count > 32 || count != state.func_177228_b().size()) throw new IOException("Incompatible property count");
        for (int i = 0; i < count; i++) {
            String propertyName = in.readUTF(), value = in.readUTF();
            IProperty<?> property = null;
            // There is no break, so when several candidates share a name the last one wins.
            for (IProperty<?> candidate : state.func_177227_a())
                if (candidate.func_177701_a().equals(propertyName)) property = candidate;
            if (property == null) throw new IOException("Missing state property " + propertyName);
            state = set(state, property, value);
        }
        int id = Block.field_176229_d.func_148747_b(state);
        if (id < 0 || id > 65535) throw new IOException("Unregistered restored state");
        return (char) id;
    }

    /**
     * Compares the stored string with each allowed value's string form; an unknown value throws
     * instead of leaving the default in place.
     */
    private static <T extends Comparable<T>> IBlockState set(IBlockState state, IProperty<T> property, String name) throws IOException {
        for (T value : property.func_177700_c())
            if (property.func_177702_a(value).equals(name))
                return state.func_177226_a(property, value);
        throw new IOException("Unsupported property value " + name);
    }
}
