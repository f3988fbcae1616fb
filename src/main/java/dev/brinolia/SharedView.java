/*
 * Widens the far plane of the current projection matrix to Visibility.farPlane and keeps its near
 * plane, then restores the prior matrix mode.
 */
package dev.brinolia;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class SharedView {
    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);

    static void extendProjection(int visualRadius) {
        int previousMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        MATRIX.clear();
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, MATRIX);
        if (MATRIX.get(11) == -1.0F && MATRIX.get(15) == 0.0F) {
            // Near is recovered from the column-major perspective terms, since m14 / (m10 - 1)
            // equals n; any matrix that fails the perspective test is left as it was.
            float near = MATRIX.get(14) / (MATRIX.get(10) - 1.0F);
            float far = Visibility.farPlane(visualRadius);
            MATRIX.put(10, -(far + near) / (far - near));
            MATRIX.put(14, -(2.0F * far * near) / (far - near));
            GL11.glLoadMatrix(MATRIX);
        }
        GL11.glMatrixMode(previousMode);
    }
}
