package net.minecraft.client.resources;

/** Stand-in for Minecraft 1.8.9's IResourceManagerReloadListener: told when resources reload. */
public interface IResourceManagerReloadListener {
    void func_110549_a(IResourceManager manager);
}
