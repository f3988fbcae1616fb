package net.minecraft.client.resources;

/** Stand-in for Minecraft 1.8.9's IReloadableResourceManager: takes reload listeners. */
public interface IReloadableResourceManager extends IResourceManager {
    void func_110542_a(IResourceManagerReloadListener listener);
}
