package net.minecraft.client.renderer.culling;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;

/** Stand-in for Minecraft 1.8.9's ClippingHelper: the matrices the frustum is taken from. */
public class ClippingHelper {
    public final FloatBuffer projection = BufferUtils.createFloatBuffer(16), modelview = BufferUtils.createFloatBuffer(16);
}
