package net.minecraft.entity.player;

import net.minecraft.entity.Entity;

/** Stand-in for Minecraft 1.8.9's EntityPlayer: the player, an entity. */
public class EntityPlayer extends Entity {
}
