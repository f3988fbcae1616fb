package net.minecraftforge.client.event;

import net.minecraft.entity.Entity;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Stand-in for Forge's EntityViewRenderEvent: fog set-up of the view from an entity. */
public class EntityViewRenderEvent extends Event {
    public final Entity entity;

    public EntityViewRenderEvent(Entity entity) { this.entity = entity; }

    /**
     * Forge's version can be canceled, and its density is used only then; this one cannot.
     */
    public static class FogDensity extends EntityViewRenderEvent {
        public float density;

        public FogDensity(Entity entity, float density) {
            super(entity);
            this.density = density;
        }
    }

    public static class RenderFogEvent extends EntityViewRenderEvent {
        public final int fogMode;

        public RenderFogEvent(Entity entity, int fogMode) {
            super(entity);
            this.fogMode = fogMode;
        }
    }
}
