package net.minecraft.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/** Stand-in for Minecraft 1.8.9's RegistryNamespacedDefaultedByKey: names to objects and back. */
public class RegistryNamespacedDefaultedByKey<K, V> {
    private final BiMap<K, V> entries = HashBiMap.create();

    public void func_177775_a(int id, K key, V value) { entries.put(key, value); }
    /**
     * Null for unknown keys; Minecraft returns the registry's default.
     */
    public V func_82594_a(K key) { return entries.get(key); }
    public K func_177774_c(V value) { return entries.inverse().get(value); }
    public boolean func_148741_d(K key) { return entries.containsKey(key); }
}
