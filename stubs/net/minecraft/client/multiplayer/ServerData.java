package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft 1.8.9's ServerData: a server's address, only a name here; nothing connects. */
public class ServerData {
    public final String field_78845_b;

    public ServerData(String address) { field_78845_b = address; }
}
