package net.minecraft.client.resources;

/** Stand-in for Minecraft 1.8.9's IResourceManager: only a type here. */
public interface IResourceManager {
}
