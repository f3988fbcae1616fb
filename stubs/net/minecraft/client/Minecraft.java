package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.server.integrated.IntegratedServer;

/** Stand-in for Minecraft 1.8.9's Minecraft: the client's state that the launcher sets and brinolia reads. */
public class Minecraft {
    private static Minecraft instance;
    public final File field_71412_D;
    public final GameSettings field_71474_y = new GameSettings();
    public final SimpleReloadableResourceManager resources = new SimpleReloadableResourceManager();
    public WorldClient field_71441_e;
    public Entity renderViewEntity;
    public IntegratedServer integratedServer;
    public ServerData currentServerData;

    public Minecraft(File directory) {
        field_71412_D = directory;
        instance = this;
    }

    public static Minecraft func_71410_x() { return instance; }
    public Entity func_175606_aa() { return renderViewEntity; }
    public IResourceManager func_110442_L() { return resources; }
    /**
     * This checks only that the server is non-null; the game also requires its integrated server
     * to be running.
     */
    public boolean func_71356_B() { return integratedServer != null; }
    public IntegratedServer func_71401_C() { return integratedServer; }
    public ServerData func_147104_D() { return currentServerData; }
}
