/*
 * Unit-tests the pieces the jobs rely on, each in isolation: the snapshot byte format and its
 * error messages, state decoding against the block registry, directory naming, the disk cache's
 * handling of a corrupt file, the region index's nearest-first search, the border band, section
 * debouncing, change padding, neighbour and light lookups, and the visibility rules. Test chunks
 * are built directly on a client world, with stone up to y 59 and a chosen top block. Each failure
 * case corrupts one field of a known-good snapshot and checks the exact `IOException` message.
 */
package dev.brinolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.Chunk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on: snapshot format, disk index, bands, debounce, change ranges,
 * neighbour lookups and visibility.
 */
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Looks up the block by resource name in the block registry and returns its default state.
     */
    private static IBlockState state(String name) { return Block.field_149771_c.func_82594_a(new ResourceLocation(name)).func_176223_P(); }

    /** A chunk of stone up to y 59, lit by the sky above. */
    private static Chunk chunk(int x, int z, String top) {
        Chunk chunk = new Chunk(new WorldClient(new WorldProvider(0, false)), x, z);
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int y = 0; y < 60; y++)
            chunk.func_177436_a(new BlockPos(x << 4 | dx, y, z << 4 | dz), y == 59 ? state(top) : state("stone"));
        chunk.func_76603_b();
        return chunk;
    }

    private static byte[] bytes(VisualChunk chunk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        chunk.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static void rejected(byte[] bytes, String message) {
        try {
            // Each case must fail with exactly the given message, so a fault caught by an earlier
            // check counts as a failure of the test.
            VisualChunk.read(new DataInputStream(new ByteArrayInputStream(bytes)));
            fail("accepted; expected " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test public void snapshotRoundTripKeepsAPropertyAndReadRejectsEachFault() throws Exception {
        Chunk live = chunk(2, -3, "stone");
        IProperty level = state("water").func_177227_a().iterator().next();
        IBlockState water = state("water").func_177226_a(level, 5);
        // Block (33, 59, −48) lies inside chunk (2, −3), which spans x 32..47 and z −48..−33. A
        // water level of 5 is not the default state, so a non-default property has to survive the
        // round trip.
        live.func_177436_a(new BlockPos(33, 59, -48), water);
        VisualChunk snapshot = VisualChunk.capture(live);
        VisualChunk copy = VisualChunk.read(new DataInputStream(new ByteArrayInputStream(bytes(snapshot))));
        assertEquals(-3, copy.zPosition);
        // `assertSame` requires the read to resolve to the registry's own state instance, not
        // merely an equal one.
        assertSame(water, copy.getBlockState(new BlockPos(33, 59, -48)));
        // Sections 3 to 15 include section 3, which spans y 48..63 and holds the water at y 59.
        for (int s = 3; s < 16; s++) assertTrue(copy.sameSection(snapshot, s));

        // Offsets into the snapshot: heights at 286, palette size at 798, then stone (21 bytes)
        // and air (19), sections 0-2 as 8 bytes each, and section 3's length and 3584 states.
        byte[] stone = bytes(VisualChunk.capture(chunk(0, 0, "stone")));
        byte[] bad = stone.clone();
        bad[0] ^= 1;
        rejected(bad, "Unsupported brinolia snapshot header/cutoff");
        bad = stone.clone();
        ByteBuffer.wrap(bad).putShort(286, (short) 49);
        rejected(bad, "Invalid height summary");
        bad = stone.clone();
        ByteBuffer.wrap(bad).putInt(798, -1);
        rejected(bad, "Invalid palette size");
        bad = stone.clone();
        // 866 = 798 + 4 (palette size) + 21 (stone) + 19 (air) + 3 × 8 (sections 0–2), which is
        // where section 3's length sits.
        ByteBuffer.wrap(bad).putInt(866, 4096);
        rejected(bad, "Invalid state section length");
        bad = stone.clone();
        // The states start at 866 + 4 = 870 and take 3584 × 2 bytes, so this int is the one that
        // follows the states.
        ByteBuffer.wrap(bad).putInt(870 + 3584 * 2, -1);
        rejected(bad, "Missing section lighting");
    }

    private static void state(String message, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Strings are written with `writeUTF` and numbers as 4-byte ints, forming a record of
        // block name, property count, then name and value pairs.
        for (Object field : fields) if (field instanceof String) out.writeUTF((String) field); else out.writeInt((Integer) field);
        try {
            SnapshotStates.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            fail("accepted; expected " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test public void snapshotStatesRefuseWhatTheRegistryLacks() throws Exception {
        state("Missing block minecraft:marble", "marble");
        // "water" has properties, so a count of 0 does not match it.
        state("Incompatible property count", "water", 0);
        state("Missing state property depth", "water", 1, "depth", "3");
        state("Unsupported property value 16", "water", 1, "level", "16");
    }

    @Test public void diskCacheDropsACorruptFileAndKeepsWorldsApart() throws Exception {
        Path root = folder.getRoot().toPath();
        // The uppercase 'A' is escaped to "_0041" while 'a' is kept, so the two names differ even
        // on a file system that ignores case.
        assertFalse(DiskCache.scope(root, "world", "A|seed=1", 0).equals(DiskCache.scope(root, "world", "a|seed=1", 0)));
        Path directory = DiskCache.scope(root, "server", "play.example:25565", 0);
        Files.createDirectories(directory);
        // Three bytes under a valid "x.z.bin" name are enough for the constructor to index the
        // file, but they cannot be read as a snapshot.
        Files.write(directory.resolve("3.-4.bin"), new byte[] {1, 2, 3});
        DiskCache cache = new DiskCache(directory);
        cache.request(3, -4, 1, key -> false);
        DiskCache.Result result = null;
        // Polls for up to 500 × 10 ms while the reader thread works.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            result = cache.poll();
        }
        assertEquals(Visibility.key(3, -4), result.key);
        assertNull(result.chunk);
        assertFalse(Files.exists(directory.resolve("3.-4.bin")));
        // The failed read counts once as read and once as failed. The index entry is removed,
        // leaving 0 columns.
        assertEquals("0 columns, 0 reads queued, 1 read, 1 failed", cache.status());
    }

    @Test public void regionIndexFindsNearestFirstAcrossRegionsAndPrunes() {
        RegionIndex index = new RegionIndex();
        int[][] columns = {{40, 40}, {1, 0}, {0, 1}, {-33, 5}, {31, 0}, {-1, -1}, {0, 0}};
        // The index stores only positions here, so the paths can be null.
        for (int[] column : columns) index.put(column[0], column[1], null);
        List<String> found = new ArrayList<>();
        // Distances from (0, 0): (0, 0) is 0, three columns are at 1, and (31, 0) is at 31. (−33,
        // 5) and (40, 40) lie beyond 32.
        for (RegionIndex.Column column : index.nearby(0, 0, 32)) found.add(column.x + "," + column.z);
        // Ties go by key, and (-1, -1) packs to the lowest.
        assertEquals("[0,0, -1,-1, 0,1, 1,0, 31,0]", found.toString());
        // Region x -2 lies outside the query; (40, 40) is in a walked region but out of range.
        assertEquals(6, index.lastExamined);
        index.remove(40, 40);
        index.nearby(0, 0, 32);
        assertEquals(5, index.lastExamined);
        assertEquals(6, index.size());
        // Searching at `Integer.MAX_VALUE` finds nothing, so the range arithmetic does not wrap
        // around to negative positions.
        assertEquals(0, index.nearby(Integer.MAX_VALUE, 0, 1).size());
        // A radius of 0 still finds the column at the exact position.
        assertEquals(1, index.nearby(-33, 5, 0).size());
    }

    @Test public void workingBandHoldsTheOuterRingsAndReportsChanges() {
        WorkingBand band = new WorkingBand();
        WorkingBand.Delta delta = band.update(0, 0, 5, 10, true);
        // At radius 5 the band covers the rings at distances 3 to 5: an 11 × 11 square less the
        // inner 5 × 5, which is 121 − 25 = 96.
        assertEquals(96, delta.entered.size());
        assertTrue(band.contains(Visibility.key(3, -3)) && band.contains(Visibility.key(-5, 5)) && !band.contains(Visibility.key(2, 0)));
        assertFalse(band.update(0, 0, 5, 10, true).changed);
        // A one-column step swaps a west edge for an east edge of equal size.
        delta = band.update(1, 0, 5, 10, true);
        assertEquals(delta.entered.size(), delta.exited.size());
        assertTrue(delta.exited.contains(Visibility.key(-5, 0)) && delta.entered.contains(Visibility.key(6, 0)));
        // Disabling the band reports every held column as exited.
        assertEquals(96, band.update(1, 0, 5, 10, false).exited.size());
        // With a visual distance of 2, the rings at distances 3 to 5 are all out of range, so
        // nothing enters.
        assertEquals(0, band.update(0, 0, 5, 2, true).entered.size());
        band.update(0, 0, 1, 1, true);
        // At radius 1 the band's lower edge is clipped at 0, so the centre column is included.
        assertTrue(band.contains(Visibility.key(0, 0)));
    }

    @Test public void sectionWorkDebouncesAndBuildsHighestFirst() {
        SectionWork work = new SectionWork();
        work.invalidate(1 << 5, false, 100L);
        work.invalidate(1 << 6, true, 105L);
        // The change at 105 is not yet due at 105, only a tick later, at 106.
        assertFalse(work.due(105L));
        assertTrue(work.due(106L));
        assertEquals(1 << 6, work.forced());
        work.invalidate(0x7, true, 200L);
        // 0x60 is sections 5 and 6. The sections invalidated at 200 do not count as requested yet.
        assertEquals(0x60, work.requested());
        work.queue(0xffff);
        // Queueing all 16 sections leaves bits 0–2 out of `pending`.
        assertEquals(0xfff8, work.pending);
        // `next` takes the highest pending section first, and `complete` moves on to the next one
        // down.
        assertEquals(15, work.next());
        work.complete(15);
        assertEquals(14, work.next());
        work.cancel();
        assertEquals(-1, work.next());
        assertEquals(0, work.outstanding());
    }

    @Test public void terrainUpdatesPadSectionsAndColumns() {
        // y 63 is the top block of section 3, so section 4 above it is marked as well: 0x18.
        assertEquals(0x18, TerrainUpdates.sections(63, 63));
        assertEquals(0, TerrainUpdates.sections(10, 48));
        assertEquals(0x8, TerrainUpdates.sections(20, 49));
        assertEquals(0x8000, TerrainUpdates.sections(255, 300));
        List<String> calls = new ArrayList<>();
        TerrainUpdates updates = new TerrainUpdates((minX, minZ, maxX, maxZ, sections, urgent) ->
                calls.add(minX + " " + minZ + " " + maxX + " " + maxZ + " " + sections + " " + urgent));
        updates.func_174960_a(new BlockPos(15, 70, -16));
        updates.func_147585_a(0, 0, 0, 100, 10, 100);
        updates.func_147585_a(-1, 80, 0, -1, 80, 0);
        // Block x 15 and block z −16 sit on chunk edges, so the range grows to chunks 1 and −2. y
        // 70 is inside section 4, giving 16. For (−1, 80, 0), both columns on each axis are
        // touched, and y 80, the bottom block of section 5, also marks section 4, giving 48.
        assertEquals("[0 -2 1 -1 16 true, -1 -1 0 0 48 false]", calls.toString());
    }

    @Test public void retainedAccessReadsNeighboursEdgesAndLight() throws Exception {
        VisualChunk center = VisualChunk.capture(chunk(0, 0, "grass"));
        ColumnData[] neighbors = new ColumnData[9];
        neighbors[4] = center;
        neighbors[5] = ColumnData.live(chunk(1, 0, "sand"));
        // Index 4 is the centre and index 5 is the +x neighbour, which is why block x 16 reads
        // sand.
        RetainedAccess access = new RetainedAccess(center, neighbors);
        assertSame(state("sand"), access.func_180495_p(new BlockPos(16, 59, 3)));
        // A missing neighbour, and a column two away, read from the centre's nearest edge.
        assertSame(state("grass"), access.func_180495_p(new BlockPos(-1, 59, 3)));
        assertSame(state("grass"), access.func_180495_p(new BlockPos(40, 59, 40)));
        assertSame(state("stone"), access.func_180495_p(new BlockPos(3, 2, 3)));
        assertSame(Blocks.field_150350_a.func_176223_P(), access.func_180495_p(new BlockPos(3, 256, 3)));
        // Sky light is packed in bits 20 and up and block light in bits 4 and up, the same fields
        // `DebugMesh` unpacks.
        assertEquals(15 << 20, access.func_175626_b(new BlockPos(3, 60, 3), 0));
        // Inside the stone, the result is the second argument, 5, in the block-light field.
        assertEquals(5 << 4, access.func_175626_b(new BlockPos(3, 58, 3), 5));
        assertEquals(15 << 20, access.func_175626_b(new BlockPos(17, 60, 3), 0));
        // With this flag set, the sky field is 0 and only the block-light field is filled.
        assertEquals(EnumSkyBlock.BLOCK.field_77198_c << 4, new RetainedAccess(center, neighbors, center.worldType, true).func_175626_b(new BlockPos(3, 60, 3), 0));
    }

    @Test public void visibilityRules() {
        assertTrue(Visibility.show(9, true, false, 8, 32));
        // Distance 8 is drawn by vanilla at render distance 8, and 33 lies beyond the visual
        // distance of 32. Setting the third flag hides even distance 9.
        assertFalse(Visibility.show(8, true, false, 8, 32) || Visibility.show(33, true, false, 8, 32) || Visibility.show(9, true, true, 8, 32));
        assertTrue(Visibility.border(6, true, 8, 32) && Visibility.border(8, true, 8, 32));
        // With vanilla distance 8, the border is distances 6 to 8. A visual distance of 6 shuts
        // out distance 7.
        assertFalse(Visibility.border(5, true, 8, 32) || Visibility.border(9, true, 8, 32) || Visibility.border(7, true, 8, 6));
        assertTrue(Visibility.border(0, true, 1, 32));
        assertFalse(Visibility.keepMesh(33, true, 32) || Visibility.keepMesh(3, false, 32));
        assertEquals(-1, (int) Visibility.key(-1, -1));
        // x goes in the high 32 bits and z in the low 32 bits, which is how `DiskCache.poll`
        // splits the key.
        assertEquals(-1, Visibility.key(-1, -1) >> 32);
        // The chunk index rounds down, so −0.5 falls in chunk −1, not chunk 0.
        assertEquals(-1, Visibility.chunk(-0.5));
        // The distance is computed in longs, so the extremes give 2³² − 1 instead of overflowing.
        assertEquals(4294967295L, Visibility.distance(Integer.MIN_VALUE, 0, Integer.MAX_VALUE, 0));
        assertEquals(2048F, Visibility.farPlane(32), 0F);
        assertTrue(Visibility.farPlane(100) > 2048F && Visibility.fogStart(100) < Visibility.fogEnd(100));
    }
}
