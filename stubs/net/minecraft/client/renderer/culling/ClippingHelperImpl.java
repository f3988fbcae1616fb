package net.minecraft.client.renderer.culling;

import org.lwjgl.opengl.GL11;

/** Stand-in for Minecraft 1.8.9's ClippingHelperImpl: takes the frustum's matrices from GL again. */
public class ClippingHelperImpl extends ClippingHelper {
    private static final ClippingHelperImpl INSTANCE = new ClippingHelperImpl();

    public static ClippingHelper func_78558_a() {
        INSTANCE.projection.clear();
        INSTANCE.modelview.clear();
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, INSTANCE.projection);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, INSTANCE.modelview);
        return INSTANCE;
    }
}
