package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft 1.8.9's SimpleReloadableResourceManager: a reload tells every listener. */
public class SimpleReloadableResourceManager implements IReloadableResourceManager {
    private final List<IResourceManagerReloadListener> listeners = new ArrayList<>();

    /**
     * The game also calls the new listener at once.
     */
    public void func_110542_a(IResourceManagerReloadListener listener) { listeners.add(listener); }

    public void reload() { for (IResourceManagerReloadListener listener : listeners) listener.func_110549_a(this); }
}
