package net.minecraftforge.event.world;

import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Stand-in for Forge's WorldEvent: an event of a world, such as its unloading. */
public class WorldEvent extends Event {
    public final World world;

    public WorldEvent(World world) { this.world = world; }

    public static class Unload extends WorldEvent {
        public Unload(World world) { super(world); }
    }
}
