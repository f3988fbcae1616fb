package net.minecraft.entity;

/** Stand-in for Minecraft 1.8.9's Entity: its position and its position at the last tick. */
public class Entity {
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70142_S, field_70137_T, field_70136_U;
}
