package dev.brinolia;

import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;

import org.lwjgl.opengl.GL11;

/**
 * DEBUG TERRAIN PASS: the drawing of one column, a GL display list per section of flat-coloured
 * block faces, built one section at a time.
 */
final class DebugMesh {
    /**
     * Corners of each face in EnumFacing order, four to a face, each as x<<2 | y<<1 | z.
     */
    private static final String CORNERS = "045123760264157301324675";
    /**
     * Brightness by face direction, so the shape of the terrain reads without textures.
     */
    private static final float[] SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};

    long visibleBits;
    boolean borderOverlap;
    private final int[] lists = new int[16];
    private int completed;
    private long sections;
    private boolean empty;
    private int x, z;

    void buildSection(VisualChunk chunk, RetainedAccess access, int section) {
        x = chunk.xPosition;
        z = chunk.zPosition;
        // A rebuilt section replaces its earlier list, so a section that emptied out is cleared.
        if (lists[section] == 0) lists[section] = GL11.glGenLists(1);
        GL11.glNewList(lists[section], GL11.GL_COMPILE);
        GL11.glBegin(GL11.GL_QUADS);
        boolean faces = false;
        for (int y = Math.max(VisualChunk.MIN_Y, section * 16); y < section * 16 + 16; y++)
            for (int dz = 0; dz < 16; dz++) for (int dx = 0; dx < 16; dx++) {
                BlockPos position = new BlockPos(x << 4 | dx, y, z << 4 | dz);
                IBlockState state = access.func_180495_p(position);
                Block block = state.func_177230_c();
                if (block == Blocks.field_150350_a) continue;
                int color = block.func_180659_g(state).field_76291_p;
                for (EnumFacing side : EnumFacing.values()) {
                    BlockPos next = position.func_177972_a(side);
                    if (access.func_180495_p(next).func_177230_c().func_149662_c()) continue;
                    // Lit by the brighter of sky and block light in front of the face.
                    int light = access.func_175626_b(next, 0);
                    float shade = SHADE[side.ordinal()] * (0.25F + 0.05F * Math.max(light >> 20 & 15, light >> 4 & 15));
                    GL11.glColor3f((color >> 16 & 255) / 255F * shade, (color >> 8 & 255) / 255F * shade, (color & 255) / 255F * shade);
                    for (int i = 0; i < 4; i++) {
                        int corner = CORNERS.charAt(side.ordinal() * 4 + i) - '0';
                        GL11.glVertex3f(dx + (corner >> 2), y + (corner >> 1 & 1), dz + (corner & 1));
                    }
                    faces = true;
                }
            }
        GL11.glEnd();
        GL11.glEndList();
        completed |= 1 << section;
        sections = faces ? sections | 1L << section : sections & ~(1L << section);
    }

    int completedSections() { return completed; }

    long sectionBits() { return sections; }

    boolean ready() { return completed != 0 || empty; }

    void markEmpty() { empty = true; }

    /**
     * Frees the lists and returns the mesh to new, so it is built again from nothing.
     */
    void delete() {
        for (int i = 0; i < 16; i++) if (lists[i] != 0) GL11.glDeleteLists(lists[i], 1);
        Arrays.fill(lists, 0);
        completed = 0;
        sections = 0L;
        empty = false;
    }

    long distance(int cameraX, int cameraZ) { return Visibility.distance(cameraX, cameraZ, x, z); }

    /**
     * Draws the visible sections of each mesh relative to the camera, skipping columns beyond
     * visualRadius. Border overlaps are pushed back in depth so vanilla terrain at the same place
     * wins. The GL state is left as it was found.
     */
    static void drawAll(List<DebugMesh> meshes, Entity camera, float partialTicks, int visualRadius) {
        double cameraX = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * partialTicks;
        double cameraY = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * partialTicks;
        double cameraZ = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * partialTicks;
        int chunkX = Visibility.chunk(cameraX), chunkZ = Visibility.chunk(cameraZ);
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_POLYGON_BIT | GL11.GL_CURRENT_BIT);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glPolygonOffset(1.0F, 1.0F);
        for (DebugMesh mesh : meshes) {
            long bits = mesh.sections & mesh.visibleBits;
            if (bits == 0L || mesh.distance(chunkX, chunkZ) > visualRadius) continue;
            if (mesh.borderOverlap) GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
            else GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glPushMatrix();
            GL11.glTranslated((mesh.x << 4) - cameraX, -cameraY, (mesh.z << 4) - cameraZ);
            for (int section = 0; section < 16; section++) if ((bits & 1L << section) != 0L) GL11.glCallList(mesh.lists[section]);
            GL11.glPopMatrix();
        }
        GL11.glPopAttrib();
    }
}
