package net.minecraft.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft 1.8.9's ObjectIntIdentityMap: objects to ids and back, -1 or null when absent. */
public class ObjectIntIdentityMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> objects = new ArrayList<>();

    public void func_148746_a(T object, int id) {
        ids.put(object, id);
        while (objects.size() <= id) objects.add(null);
        objects.set(id, object);
    }

    public int func_148747_b(T object) { Integer id = ids.get(object); return id == null ? -1 : id; }
    public T func_148745_a(int id) { return id >= 0 && id < objects.size() ? objects.get(id) : null; }
}
