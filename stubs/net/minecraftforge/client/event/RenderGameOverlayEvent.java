package net.minecraftforge.client.event;

import java.util.ArrayList;

import net.minecraftforge.fml.common.eventhandler.Event;

/** Stand-in for Forge's RenderGameOverlayEvent: the debug text's left lines. */
public class RenderGameOverlayEvent extends Event {
    public static class Text extends RenderGameOverlayEvent {
        public final ArrayList<String> left = new ArrayList<>();
    }
}
