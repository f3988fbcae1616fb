package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

/** Stand-in for Minecraft 1.8.9's GlStateManager: fog distances, passed to GL. */
public class GlStateManager {
    public static void func_179102_b(float start) { GL11.glFogf(GL11.GL_FOG_START, start); }
    public static void func_179153_c(float end) { GL11.glFogf(GL11.GL_FOG_END, end); }
}
