/*
 * Drives the whole game through `Main`, as a player would, and checks the results in printed chat
 * and status lines, the overlay, GL state, screenshots and files on disk. Each test starts one or
 * more `Game`s in a fresh temporary folder. A `Game` sends text lines through `act` and reads
 * numeric figures back from `/brinolia status`. Tests that need background disk reads poll with
 * `until`, so they do not depend on thread timing.
 */
package dev.brinolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * One test a job, driven as a player would through the launcher: chat lines, overlay, files.
 */
public class JobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A start of the game at render distance 4, and what it prints. */
    private static final class Game {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final Main main;

        Game(File directory, String... options) throws Exception {
            List<String> args = new ArrayList<>(Arrays.asList("--gameDir", directory.getPath(), "--renderDistance", "4"));
            args.addAll(Arrays.asList(options));
            // The print stream is built with auto-flush, so every reply lands in `printed` by the
            // time `act` returns.
            main = new Main(args.toArray(new String[0]), new PrintStream(printed, true));
        }

        String act(String... lines) {
            // Resetting first means the returned text holds only what these lines printed.
            printed.reset();
            for (String line : lines) main.act(line);
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }

        int figure(String name) {
            // The leading space stops a name from matching the tail of a longer one, such as
            // `drawn` inside `edgeDrawn`.
            Matcher matcher = Pattern.compile(" " + name + "=(\\d+)").matcher(act("/brinolia status"));
            assertTrue(matcher.find());
            return Integer.parseInt(matcher.group(1));
        }

        /** Frames until the status figure is reached, as disk reads finish in the background. */
        void until(String name, int value) throws InterruptedException {
            // Gives the background reader at most 200 frames of 10 ms each, about two seconds,
            // before the final assertion reports the figure actually reached.
            for (int i = 0; i < 200 && figure(name) != value; i++) {
                act("frames 1");
                Thread.sleep(10);
            }
            assertEquals(value, figure(name));
        }
    }

    @Test public void startWritesDefaultsAndTakesTheOlderVisualDistance() throws Exception {
        File directory = folder.newFolder();
        new Game(directory);
        String config = new String(Files.readAllBytes(new File(directory, "config/brinolia.cfg").toPath()), StandardCharsets.UTF_8);
        // A first start with no config writes every default, including a 32-chunk visual distance.
        for (String value : new String[] {"rendering.visualDistance=32", "rendering.debugOverlay=false", "storage.diskCache=true", "rendering.borderQueue=true"})
            assertTrue(config, config.contains(value));

        File older = folder.newFolder();
        Files.createDirectories(new File(older, "config").toPath());
        // Only the older config file exists here, so the visual figure of 20 can come from nowhere
        // else.
        Files.write(new File(older, "config/visualchunkcache.cfg").toPath(), "rendering.visualDistance=20\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(20, new Game(older).figure("visual"));
    }

    @Test public void unloadedChunksAreKeptAndDrawn() throws Exception {
        Game game = new Game(folder.newFolder());
        // The border is turned off so that only retained columns are counted. Moving 300 blocks
        // leaves the starting columns unloaded, and each of them becomes a snapshot.
        game.act("/brinolia border off", "frames 1", "move 0 300", "frames 1");
        // 81 is a 9 by 9 square of columns, which matches a render distance of 4 on each side of
        // the start.
        assertEquals(81, game.figure("cached"));
        game.act("frames 30");
        assertTrue(game.figure("drawn") > 0);
    }

    @Test public void farPlaneAndFogMoveOutOnlyPastTheVanillaDistance() throws Exception {
        Game game = new Game(folder.newFolder());
        game.act("frames 1");
        // At the default visual distance of 32, the far plane and the fog end follow `Visibility`.
        // The far plane is recovered from the matrix, so it gets a small tolerance.
        assertEquals(Visibility.farPlane(32), farPlane(), 5F);
        assertEquals(Visibility.fogEnd(32), GL11.glGetFloat(GL11.GL_FOG_END), 0F);
        game.act("/brinolia distance 4", "frames 1");
        // With the visual distance at 4, equal to the vanilla distance, the vanilla values return:
        // 4 chunks × 16 = 64 blocks for the fog end, and 64 × √2 for the far plane.
        assertEquals(64F * (float) Math.sqrt(2.0), farPlane(), 0.1F);
        assertEquals(64F, GL11.glGetFloat(GL11.GL_FOG_END), 0F);
    }

    private static float farPlane() {
        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, matrix);
        // For a perspective matrix in column-major order, element 14 is −2fn/(f−n) and element 10
        // is −(f+n)/(f−n). Element 10 plus 1 is −2n/(f−n), so the quotient is f, the far distance.
        return matrix.get(14) / (matrix.get(10) + 1F);
    }

    @Test public void borderRingsAreDrawnAndABlockChangeThereIsRebuilt() throws Exception {
        Game game = new Game(folder.newFolder());
        game.act("frames 250");
        // 72 is the 9 by 9 square less its inner 3 by 3. That is the ring of columns at distances
        // 2 to 4, the same band `WorkingBand` holds two rings inside the render distance.
        assertEquals(72, game.figure("edgeDrawn"));
        File before = folder.newFile("before.png"), again = folder.newFile("again.png"), after = folder.newFile("after.png");
        game.act("screenshot " + before, "frames 10", "screenshot " + again);
        // Two identical screenshots ten frames apart show the picture is stable. Any later
        // difference must therefore come from the block change.
        assertArrayEquals(Files.readAllBytes(before.toPath()), Files.readAllBytes(again.toPath()));
        // A floating block two chunks north, inside the border rings and in view.
        game.act("set 8 80 -24 stone", "frames 10", "screenshot " + after);
        assertFalse(Arrays.equals(Files.readAllBytes(before.toPath()), Files.readAllBytes(after.toPath())));
    }

    @Test public void snapshotsAreReadBackForTheSameWorldOnly() throws Exception {
        File directory = folder.newFolder();
        Game first = new Game(directory, "--world", "Test", "--seed", "5");
        first.act("frames 1", "move 0 300", "frames 1");
        first.main.quit();
        // Halfway between: the columns unloaded on walking away and those saved on leaving.
        Game second = new Game(directory, "--world", "Test", "--seed", "5", "--z", "150");
        // The second start sits between both sets of snapshots, so it should read back both sets
        // of 81 together, which is 162.
        second.until("cached", 162);
        // A different seed, or a server instead of a world, maps to a different `DiskCache.scope`
        // directory. The same folder therefore yields no columns.
        for (String[] other : new String[][] {{"--world", "Test", "--seed", "6", "--z", "150"}, {"--server", "test.example", "--z", "150"}}) {
            Game game = new Game(directory, other);
            game.act("frames 20");
            assertEquals(0, game.figure("cached"));
        }
    }

    @Test public void resourceReloadRebuildsMeshes() throws Exception {
        Game game = new Game(folder.newFolder());
        game.act("frames 250");
        assertEquals(72, game.figure("drawn"));
        game.act("reload", "frames 1");
        // A reload drops the built meshes, so fewer columns are drawn until the meshes are
        // rebuilt.
        assertTrue(game.figure("drawn") < 72);
        game.act("frames 250");
        assertEquals(72, game.figure("drawn"));
    }

    @Test public void distanceIsSetKeptAndRefused() throws Exception {
        File directory = folder.newFolder();
        Game game = new Game(directory);
        assertTrue(game.act("/brinolia distance 48").contains("Visual distance set to 48 chunks"));
        // A fresh `Game` on the same folder reads 48, so the command also wrote the config.
        assertEquals(48, new Game(directory).figure("visual"));
        // Both refused values must leave the earlier 48 in place.
        assertTrue(game.act("/brinolia distance 0").contains("too small"));
        assertTrue(game.act("/brinolia distance far").contains("not a valid number"));
        assertEquals(48, game.figure("visual"));
    }

    @Test public void debugTogglesTheOverlay() throws Exception {
        Game game = new Game(folder.newFolder());
        // With the overlay off, the overlay line prints nothing at all.
        assertEquals("", game.act("overlay"));
        assertTrue(game.act("/brinolia debug").contains("Debug overlay on."));
        String overlay = game.act("overlay");
        assertTrue(overlay, overlay.startsWith("brinolia: DEBUG TERRAIN PASS") && overlay.contains("debug=on"));
        game.act("/brinolia debug off");
        assertEquals("", game.act("overlay"));
        assertTrue(game.act("/brinolia debug maybe").startsWith("Usage: /brinolia"));
    }

    @Test public void diskOffSavesNothingAndOnSavesWhatIsCached() throws Exception {
        Game game = new Game(folder.newFolder());
        assertTrue(game.act("/brinolia disk off").contains("disk off."));
        String status = game.act("frames 1", "move 0 300", "frames 1", "/brinolia status");
        // With the disk off, the columns are still cached in memory, but the status shows no cache
        // directory.
        assertTrue(status, status.contains("cached=81") && status.contains("disk=off") && !status.contains(".brinolia"));
        game.act("/brinolia disk on");
        // Turning the disk back on stores what is already cached. The count appears in the
        // `DiskCache.status` form, "N columns".
        assertTrue(game.act("/brinolia status").contains("(81 columns"));
    }

    @Test public void borderOffDropsTheRingsAndOnBringsThemBack() throws Exception {
        Game game = new Game(folder.newFolder());
        game.act("frames 30");
        assertTrue(game.figure("edgeDrawn") > 0);
        assertTrue(game.act("/brinolia border off").contains("Border queue off."));
        game.act("frames 30");
        assertEquals(0, game.figure("edgeDrawn"));
        game.act("/brinolia border on", "frames 30");
        assertTrue(game.figure("edgeDrawn") > 0);
    }

    @Test public void statusAndClear() throws Exception {
        Game game = new Game(folder.newFolder());
        String status = game.act("frames 1", "move 0 300", "frames 1", "/brinolia status");
        assertTrue(status, status.startsWith("[brinolia] cached=81 ") && status.contains("(81 columns"));
        assertTrue(game.act("/brinolia clear").contains("cached=0"));
        game.act("frames 20");
        // Twenty frames later the count is still 0, so nothing fills the cache again by itself.
        assertEquals(0, game.figure("cached"));
        assertTrue(game.act("/brinolia status now").startsWith("Usage: /brinolia"));
    }

    @Test public void tabCompletion() throws Exception {
        Game game = new Game(folder.newFolder());
        // Completions list the subcommands that start with the typed prefix, in the command's own
        // order.
        assertEquals("distance debug disk", game.act("tab /brinolia d").trim());
        assertEquals("on off", game.act("tab /brinolia border ").trim());
        assertEquals("16 32 64 100", game.act("tab /brinolia distance ").trim());
        // `status` takes no argument, so it must not be offered on/off.
        assertNotEquals("on off", game.act("tab /brinolia status ").trim());
    }
}
