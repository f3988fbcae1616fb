package net.minecraft.client.settings;

/** Stand-in for Minecraft 1.8.9's GameSettings: the render distance in chunks. */
public class GameSettings {
    public int field_151451_c = 8;
}
