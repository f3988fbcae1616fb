package net.minecraftforge.fml.common.eventhandler;

/** Stand-in for Forge's Event: what an event bus posts. */
public class Event {
}
