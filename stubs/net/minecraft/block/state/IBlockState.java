package net.minecraft.block.state;

import java.util.Collection;

import com.google.common.collect.ImmutableMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

/** Stand-in for Minecraft 1.8.9's IBlockState: a block with a value for each of its properties. */
public interface IBlockState {
    Collection<IProperty> func_177227_a();
    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);
    ImmutableMap<IProperty, Comparable> func_177228_b();
    Block func_177230_c();
}
