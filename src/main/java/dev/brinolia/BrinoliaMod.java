/*
 * Keeps terrain meshes for chunks around the camera after the client unloads them, out to a
 * configurable visual radius, and draws them on every world render. Chunk load and unload events
 * move each column between liveChunks, the cache of captured VisualChunk snapshots, and border
 * columns that mirror still-loaded chunks. A DiskCache, drained each client tick, feeds in more
 * snapshots. Every render pass syncs the world, prunes or adopts cache entries by distance, builds
 * at most one mesh section through buildNext, and draws the ready meshes nearest first. Dropped
 * meshes wait on a garbage list until the next tick or render pass, and per-entry SectionWork bit
 * masks over sections 0 to 15 track what still needs building.
 */
package dev.brinolia;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.culling.ClippingHelperImpl;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(modid = "brinolia", name = "brinolia", version = "0.8.4",
     clientSideOnly = true, acceptedMinecraftVersions = "[1.8.9]",
     acceptableRemoteVersions = "*")
public final class BrinoliaMod {
    private static final Logger LOG = LogManager.getLogger("brinolia");

    private final Minecraft mc = Minecraft.func_71410_x();
    /**
     * Snapshots of chunks not currently loaded, whether captured on unload or read from disk,
     * keyed by Visibility.key(x, z). render moves an entry out once its chunk is loaded again.
     */
    private final Map<Long, CachedChunk> cache = new HashMap<Long, CachedChunk>();
    /**
     * Chunks seen loading on the client, removed again on unload. Used to refuse disk results for
     * those keys and to save their snapshots when the world is left.
     */
    private final Map<Long, Chunk> liveChunks = new HashMap<Long, Chunk>();
    /**
     * Columns for loaded chunks in the working band, or kept by Visibility.keepMesh. Their
     * snapshots are recaptured from the live chunk by prepare.
     */
    private final Map<Long, BorderColumn> border = new HashMap<Long, BorderColumn>();
    /**
     * Meshes no longer owned by any entry, deleted in collectGarbage.
     */
    private final List<DebugMesh> garbage = new ArrayList<DebugMesh>();
    /**
     * Registered as a world listener by syncWorld and removed again when the world changes or
     * unloads. Block updates reach terrainChanged through it.
     */
    private final TerrainUpdates terrainUpdates = new TerrainUpdates(this::terrainChanged);
    private final WorkingBand workingBand = new WorkingBand();
    /**
     * Keys of chunks that have loaded but are not yet queued as border columns. syncBorder drains
     * them once loadedAt finds the chunk, or once the key leaves the working band.
     */
    private final Set<Long> pendingLive = new HashSet<Long>();
    private WorldClient world;
    private Configuration config;

    private int visualRadius = 32; private boolean debugOverlay;
    private boolean diskEnabled = true;
    private boolean borderEnabled = true;
    /**
     * clientTicks rises by one per END client tick and is the clock passed to every SectionWork
     * due/invalidate call and to the 100-tick refresh age.
     */
    private long clientTicks; private int borderDrawn, borderPending;
    /**
     * invalidateMeshes is set by the resource reload listener. The next collectGarbage then
     * deletes and requeues every mesh.
     */
    private boolean diskReadsPaused; private DiskCache disk; private boolean invalidateMeshes;
    /**
     * Counters shown only by status().
     */
    private int eligibleCount, drawnCount, pendingCount;

    /**
     * Pairs a stored snapshot with its mesh. The constructor queues only sections present in the
     * snapshot that the mesh has not completed, so passing in an already built mesh rebuilds
     * nothing it already has.
     */
    private static final class CachedChunk {
        final VisualChunk chunk; final DebugMesh mesh; final SectionWork work = new SectionWork();
        CachedChunk(VisualChunk chunk) { this(chunk, new DebugMesh()); }

        CachedChunk(VisualChunk chunk, DebugMesh mesh) {
            this.chunk = chunk; this.mesh = mesh; work.queue(chunk.sectionMask() & ~mesh.completedSections());
            // A snapshot with no sections would never get queued work, so a mesh that is not yet
            // ready is marked empty here instead.
            if (chunk.sectionMask() == 0 && !mesh.ready()) mesh.markEmpty();
        }
    }

    /**
     * Column for a chunk that is still loaded. snapshot stays null until prepare first captures
     * the live chunk. refreshed holds the clientTicks of the last capture, and deferred is folded
     * back into the queue by queueBorder and transferWork.
     */
    private static final class BorderColumn {
        final int x, z; final DebugMesh mesh; final SectionWork work = new SectionWork();
        VisualChunk snapshot; long refreshed; int deferred;
        BorderColumn(int x, int z) { this(x, z, new DebugMesh(), null); }
        BorderColumn(int x, int z, DebugMesh mesh, VisualChunk snapshot) {
            this.x = x; this.z = z; this.mesh = mesh; this.snapshot = snapshot; mesh.borderOverlap = true;
            // SectionWork.ALL is bits 3 to 15, the same section range that differences() compares. A
            // column with no snapshot yet therefore queues every section from 3 up.
            work.queue(snapshot == null ? SectionWork.ALL : snapshot.sectionMask() & ~mesh.completedSections());
        }
    }

    /**
     * Reads the four settings, registers this object on both event buses, adds the client command
     * and hooks resource reloads. Every numeric setting is clamped to 1 through Integer.MAX_VALUE
     * by getInt.
     */
    @Mod.EventHandler public void init(FMLInitializationEvent event) {
        File configFile = new File(mc.field_71412_D, "config/brinolia.cfg");
        int previousRadius = 32;
        File previousFile = new File(mc.field_71412_D, "config/visualchunkcache.cfg");
        // Only when brinolia.cfg is absent does visualDistance from visualchunkcache.cfg become
        // the default.
        if (!configFile.exists() && previousFile.isFile()) {
            Configuration previous = new Configuration(previousFile); previous.load();
            previousRadius = previous.getInt("visualDistance", "rendering", 32, 1, Integer.MAX_VALUE, "");
        }
        // previousRadius is only the default, so an existing visualDistance in brinolia.cfg always
        // wins over the older file.
        config = new Configuration(configFile); config.load();
        visualRadius = config.getInt("visualDistance", "rendering", previousRadius, 1, Integer.MAX_VALUE,
                "Cached visual radius in chunks; independent of vanilla render distance.");
        debugOverlay = config.getBoolean("debugOverlay", "rendering", false,
                "Show the brinolia debug overlay in the top left. Toggle with /brinolia debug.");
        diskEnabled = config.getBoolean("diskCache", "storage", true,
                "Save/load world-specific visual snapshots on disk.");
        borderEnabled = config.getBoolean("borderQueue", "rendering", true,
                "Force draw the three outer rings inside vanilla render distance. /brinolia border on|off");
        // Saves only when loading had to add missing keys or defaults.
        if (config.hasChanged()) config.save();
        MinecraftForge.EVENT_BUS.register(this); FMLCommonHandler.instance().bus().register(this);
        ClientCommandHandler.instance.func_71560_a(new Control());
        ((IReloadableResourceManager)mc.func_110442_L()).func_110542_a(manager -> invalidateMeshes = true);
        LOG.info("DEBUG terrain cache ready; all unloaded client chunks; visual={}; /brinolia distance <chunks>", visualRadius);
    }

    private void discard(CachedChunk entry) { garbage.add(entry.mesh); }

    /**
     * Resets all per-world state. Cached meshes go to garbage rather than being deleted here.
     */
    private void clear() {
        for (CachedChunk entry : cache.values()) discard(entry);
        cache.clear(); clearBorder(); liveChunks.clear();
        pendingCount = 0; drawnCount = 0; eligibleCount = 0;
    }

    private void clearBorder() {
        for (BorderColumn entry : border.values()) garbage.add(entry.mesh);
        border.clear(); workingBand.clear(); pendingLive.clear(); borderPending = 0; borderDrawn = 0;
    }

    /**
     * Runs whenever the client world reference differs from the tracked one. saveLiveForExit must
     * come before clear, which empties liveChunks, and before openDisk replaces disk; otherwise
     * the old world's loaded chunks would be lost or written into the new world's scope.
     */
    private void syncWorld() {
        if (world != mc.field_71441_e) {
            saveLiveForExit();
            if (world != null) world.func_72848_b(terrainUpdates);
            clear(); world = mc.field_71441_e; if (world != null) world.func_72954_a(terrainUpdates); openDisk();
        }
    }

    /**
     * Chooses a disk scope. Singleplayer combines values from the integrated server with a
     * "|seed=" suffix. Multiplayer uses the server entry's string trimmed and lower-cased in
     * Locale.ROOT, so case differences share one scope. The scope also includes a value from the
     * world provider. This also clears diskReadsPaused, which ends the pause set by /brinolia
     * clear.
     */
    private void openDisk() {
        disk = null; diskReadsPaused = false; if (!diskEnabled || world == null) return;
        String kind, identity;
        if (mc.func_71356_B() && mc.func_71401_C() != null) {
            kind = "world"; identity = mc.func_71401_C().func_71270_I() +
                    "|seed=" + mc.func_71401_C().func_71218_a(0).func_72905_C();
        } else if (mc.func_147104_D() != null) {
            kind = "server"; identity = mc.func_147104_D().field_78845_b.trim().toLowerCase(Locale.ROOT);
        } else { LOG.warn("No reliable world/server identity; disk cache disabled for this session"); return; }
        disk = new DiskCache(DiskCache.scope(mc.field_71412_D.toPath().resolve(".brinolia/cached_chunk_data"),
                kind, identity, world.field_73011_w.func_177502_q()));
        LOG.info("Visual disk cache: {}", disk.directory());
    }

    /**
     * Writes a snapshot of every loaded live chunk that belongs to the tracked world. It then
     * nulls disk so later saves are skipped until openDisk runs again.
     */
    private void saveLiveForExit() {
        if (disk == null) return;
        for (Chunk chunk : liveChunks.values()) if (chunk.func_177410_o() && chunk.func_177412_p() == world) disk.save(VisualChunk.capture(chunk));
        disk = null;
    }

    /**
     * Drains finished disk reads. A result is kept only if reads are not paused, it carries a
     * chunk, neither the cache nor liveChunks already holds the key (loaded data is never
     * overwritten by disk data), and it lies within visualRadius of the camera.
     */
    private void pollDisk() {
        if (disk == null) return; DiskCache.Result result;
        while ((result = disk.poll()) != null) {
            if (!diskReadsPaused && result.chunk != null && !cache.containsKey(result.key) && !liveChunks.containsKey(result.key)) {
                Entity current = mc.func_175606_aa();
                if (current != null && Visibility.distance(Visibility.chunk(current.field_70165_t),
                        Visibility.chunk(current.field_70161_v), result.chunk.xPosition, result.chunk.zPosition) <= visualRadius) {
                    cache.put(result.key, new CachedChunk(result.chunk));
                    // Meshes are built from a 3x3 neighbourhood in accessFor, so the eight
                    // neighbours must be rebuilt once this snapshot arrives.
                    dirtyNeighbors(result.chunk.xPosition, result.chunk.zPosition);
                }
            }
        }
        Entity camera = mc.func_175606_aa();
        // New reads are requested around the camera chunk, and the predicate skips keys already
        // held in memory.
        if (camera != null && !diskReadsPaused) disk.request(Visibility.chunk(camera.field_70165_t), Visibility.chunk(camera.field_70161_v),
                visualRadius, key -> cache.containsKey(key) || liveChunks.containsKey(key));
    }

    /**
     * Captures the chunk's final state into the cache as it unloads. The mesh is taken from a
     * border column first, then from the old cache entry, and otherwise a new one is made, so the
     * geometry on screen survives the handoff.
     */
    @SubscribeEvent public void unloaded(ChunkEvent.Unload event) {
        if (!event.world.field_72995_K || event.world != mc.field_71441_e) return;
        Chunk chunk = event.getChunk(); if (chunk instanceof EmptyChunk) return; syncWorld();
        long key = Visibility.key(chunk.field_76635_g, chunk.field_76647_h);
        liveChunks.remove(key); VisualChunk snapshot = VisualChunk.capture(chunk);
        BorderColumn prepared = border.remove(key); CachedChunk previous = cache.remove(key);
        DebugMesh drawable = prepared != null ? prepared.mesh : previous != null ? previous.mesh : new DebugMesh();
        CachedChunk retained = new CachedChunk(snapshot, drawable); cache.put(key, retained);
        // The old cache mesh is discarded only when it was not reused. When a border column
        // existed, its mesh won, so the older cached mesh is dropped.
        if (previous != null && previous.mesh != retained.mesh) discard(previous);
        if (prepared != null) {
            // Keeps only sections that exist in the new snapshot or already have built geometry.
            retained.work.queue(transferWork(prepared, snapshot)); retained.work.pending &= snapshot.sectionMask() | retained.mesh.completedSections();
        } else if (previous != null) {
            // Carries over the old entry's unfinished and forced work, plus any section whose
            // content differs from the new capture.
            retained.work.queue(previous.work.pending | previous.work.forced() | differences(previous.chunk, snapshot, SectionWork.ALL));
            retained.work.pending &= snapshot.sectionMask() | retained.mesh.completedSections();
        }
        // A cached entry is never a border overlap. The snapshot is also persisted when a disk
        // cache is open.
        retained.mesh.visibleBits = -1L; retained.mesh.borderOverlap = false; pendingLive.remove(key); if (disk != null) disk.save(snapshot);
    }

    /**
     * Invalidates the border columns inside the inclusive chunk rectangle. Cached entries are not
     * touched. The products are computed in long to avoid int overflow. A rectangle of 4096
     * columns or fewer (64 by 64, for example) is walked key by key; larger ones scan the border
     * map instead.
     */
    private void terrainChanged(int minX, int minZ, int maxX, int maxZ, int sections, boolean force) {
        long columns = (long)maxX - minX + 1L;
        if (columns * ((long)maxZ - minZ + 1L) <= 4096L)
            for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) { BorderColumn entry = border.get(Visibility.key(x, z)); if (entry != null) entry.work.invalidate(sections, force, clientTicks); }
        else for (BorderColumn entry : border.values()) if (entry.x >= minX && entry.x <= maxX && entry.z >= minZ && entry.z <= maxZ) entry.work.invalidate(sections, force, clientTicks);
    }

    private static int differences(VisualChunk before, VisualChunk after, int mask) {
        // Sections 0 to 2 are never compared, so a change confined to them produces no rebuild.
        // With mask SectionWork.ALL, a change in section 5 alone returns 0x20.
        int changed = 0; for (int section = 3; section < 16; section++) if ((mask & 1 << section) != 0 && !after.sameSection(before, section)) changed |= 1 << section;
        return changed;
    }

    /**
     * Everything a border column still owed, plus whatever changed between its last snapshot and
     * the fresh capture, becomes the cached entry's starting work.
     */
    private static int transferWork(BorderColumn prepared, VisualChunk fresh) {
        return prepared.work.pending | prepared.work.forced() | prepared.deferred | differences(prepared.snapshot, fresh, SectionWork.ALL);
    }

    /**
     * Dirties sections 3 to 15 of all eight neighbours.
     */
    private void dirtyNeighbors(int x, int z) { dirtyNeighbors(x, z, SectionWork.ALL); }

    /**
     * Forces the given sections on each of the eight surrounding cached or border entries. The
     * centre column (dx = dz = 0) is skipped.
     */
    private void dirtyNeighbors(int x, int z, int sections) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) if (dx != 0 || dz != 0) {
            long key = Visibility.key(x + dx, z + dz); CachedChunk cached = cache.get(key);
            if (cached != null) cached.work.invalidate(sections, true, clientTicks);
            BorderColumn live = border.get(key); if (live != null) live.work.invalidate(sections, true, clientTicks);
        }
    }

    /**
     * Records the loaded chunk and queues it for border adoption. Neighbours are dirtied now only
     * when no cached snapshot exists; otherwise render compares the snapshot with the live chunk
     * and dirties only the sections that changed.
     */
    @SubscribeEvent public void loaded(ChunkEvent.Load event) {
        if (!event.world.field_72995_K || event.world != mc.field_71441_e) return; syncWorld();
        long key = Visibility.key(event.getChunk().field_76635_g, event.getChunk().field_76647_h);
        liveChunks.put(key, event.getChunk()); pendingLive.add(key); if (!cache.containsKey(key)) dirtyNeighbors(event.getChunk().field_76635_g, event.getChunk().field_76647_h);
    }

    /**
     * Acts only when the visual radius exceeds the vanilla distance. After the projection is
     * widened, ClippingHelperImpl is recomputed so culling matches the larger view.
     */
    @SubscribeEvent public void cameraFog(EntityViewRenderEvent.FogDensity event) {
        if (mc.field_71441_e == null || visualRadius <= mc.field_71474_y.field_151451_c) return;
        SharedView.extendProjection(visualRadius); ClippingHelperImpl.func_78558_a();
    }

    @SubscribeEvent public void distanceFog(EntityViewRenderEvent.RenderFogEvent event) {
        if (mc.field_71441_e == null || visualRadius <= mc.field_71474_y.field_151451_c) return;
        if (mc.field_71441_e.field_73011_w.func_76568_b((int)event.entity.field_70165_t, (int)event.entity.field_70161_v)) return;
        // A negative fogMode starts the fog at 0; otherwise the start is derived from
        // visualRadius.
        GlStateManager.func_179102_b(event.fogMode < 0 ? 0f : Visibility.fogStart(visualRadius));
        GlStateManager.func_179153_c(Visibility.fogEnd(visualRadius));
    }

    /**
     * Builds the 3x3 neighbour array indexed (dz + 1) * 3 + (dx + 1); for dx = 1, dz = -1 that is
     * slot 2. A loaded neighbour is read live, otherwise its cached snapshot is used, or null if
     * there is none. Slot 4 is overwritten with the snapshot being meshed, so the centre never
     * reads the live chunk.
     */
    private RetainedAccess accessFor(VisualChunk center) {
        ColumnData[] neighbors = new ColumnData[9];
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            int x = center.xPosition + dx, z = center.zPosition + dz;
            Chunk live = world.func_72863_F().func_73154_d(x, z);
            CachedChunk cached = cache.get(Visibility.key(x, z));
            neighbors[(dz + 1) * 3 + dx + 1] = live instanceof EmptyChunk || !live.func_177410_o()
                    ? (cached == null ? null : cached.chunk) : ColumnData.live(live);
        }
        neighbors[4] = center; return new RetainedAccess(center, neighbors);
    }

    /**
     * Ignores unloads of any world other than the tracked one, and saves loaded chunks before
     * state is cleared.
     */
    @SubscribeEvent public void worldUnloaded(WorldEvent.Unload event) {
        if (!event.world.field_72995_K || event.world != world) return; saveLiveForExit();
        world.func_72848_b(terrainUpdates);
        clear(); world = null;
    }

    /**
     * True when the client world currently has this snapshot's chunk loaded.
     */
    private boolean live(VisualChunk cached) {
        Chunk chunk = mc.field_71441_e.func_72863_F().func_73154_d(cached.xPosition, cached.zPosition);
        return !(chunk instanceof EmptyChunk) && chunk.func_177410_o();
    }

    private long distance(VisualChunk chunk, int cameraX, int cameraZ) {
        return Visibility.distance(cameraX, cameraZ, chunk.xPosition, chunk.zPosition);
    }

    /**
     * On a resource reload, every mesh is deleted in place and its work requeued. Border snapshots
     * are nulled so that prepare recaptures them and queues all their sections.
     */
    private void collectGarbage() {
        for (DebugMesh mesh : garbage) mesh.delete(); garbage.clear();
        if (invalidateMeshes) {
            for (CachedChunk entry : cache.values()) { entry.mesh.delete(); entry.work.queue(entry.chunk.sectionMask()); }
            for (BorderColumn entry : border.values()) { entry.mesh.delete(); entry.snapshot = null; entry.work.queue(SectionWork.ALL); }
            invalidateMeshes = false; drawnCount = 0;
        }
    }

    /**
     * Only the END phase counts, so clientTicks rises by exactly one per client tick.
     */
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        clientTicks++; syncWorld(); collectGarbage(); pollDisk();
    }

    /**
     * Returns null for an empty or not-yet-loaded chunk, so callers need only a single null check.
     */
    private Chunk loadedAt(int x, int z) {
        Chunk chunk = world.func_72863_F().func_73154_d(x, z);
        return chunk instanceof EmptyChunk || !chunk.func_177410_o() ? null : chunk;
    }

    /**
     * Turns a cached entry into a border column that shares its mesh and snapshot and keeps its
     * outstanding work. The extra invalidate call is stamped two ticks in the past.
     */
    private BorderColumn adoptCached(int x, int z, CachedChunk retained) {
        BorderColumn entry = new BorderColumn(x, z, retained.mesh, retained.chunk);
        entry.work.queue(retained.work.outstanding()); entry.work.invalidate(SectionWork.ALL, false, clientTicks - 2L);
        entry.mesh.visibleBits = -1L; return entry;
    }

    /**
     * Keys hold x in the high 32 bits and z in the low 32, so a key of 0x00000002FFFFFFFF decodes
     * to x = 2, z = -1. Chunks that are not loaded are ignored.
     */
    private void queueBorder(long key) {
        int x = (int)(key >> 32), z = (int)key; if (loadedAt(x, z) == null) return;
        BorderColumn entry = border.get(key);
        if (entry == null) {
            CachedChunk retained = cache.remove(key);
            entry = retained == null ? new BorderColumn(x, z) : adoptCached(x, z, retained);
            border.put(key, entry);
        } else if (entry.mesh.visibleBits == 0L) { entry.work.queue(entry.deferred); entry.deferred = 0; entry.work.invalidate(SectionWork.ALL, false, clientTicks - 2L); }
    }

    /**
     * Runs in three passes. When the working band changes, border columns outside it are deleted
     * unless keepMesh still wants them, and newly entered keys are queued. Next, pendingLive is
     * drained. Last, visibility is set for every remaining column.
     */
    private void syncBorder(int x, int z, int radius) {
        WorkingBand.Delta delta = workingBand.update(x, z, radius, visualRadius, borderEnabled);
        if (delta.changed) {
            for (Iterator<Map.Entry<Long, BorderColumn>> it = border.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Long, BorderColumn> pair = it.next(); BorderColumn entry = pair.getValue();
                if (workingBand.contains(pair.getKey())) continue;
                long d = Visibility.distance(x, z, entry.x, entry.z);
                if (borderEnabled && Visibility.keepMesh(d, entry.mesh.ready(), visualRadius)) continue;
                // This mesh is deleted directly rather than via garbage, since the entry is
                // removed here and nothing else holds it.
                entry.mesh.delete(); it.remove();
            }
            for (long key : delta.entered) queueBorder(key);
        }
        for (Iterator<Long> it = pendingLive.iterator(); it.hasNext();) {
            long key = it.next(); if (!workingBand.contains(key)) { it.remove(); continue; }
            if (loadedAt((int)(key >> 32), (int)key) != null) {
                queueBorder(key);
                it.remove();
            }
        }
        for (Map.Entry<Long, BorderColumn> pair : border.entrySet()) {
            BorderColumn entry = pair.getValue(); long d = Visibility.distance(x, z, entry.x, entry.z);
            // Visible if the column is in the band, or if the border queue is on and keepMesh
            // keeps it; && binds tighter than ||.
            entry.mesh.visibleBits = workingBand.contains(pair.getKey()) || borderEnabled &&
                    Visibility.keepMesh(d, entry.mesh.ready(), visualRadius) ? -1L : 0L;
            // An idle visible column whose snapshot is at least 100 ticks old is invalidated, so
            // loaded columns are rechecked against the live chunk periodically.
            if (entry.mesh.visibleBits != 0L && entry.snapshot != null && !entry.work.checking() && entry.work.pending == 0 &&
                    clientTicks - entry.refreshed >= 100L) entry.work.invalidate(SectionWork.ALL, false, clientTicks);
        }
    }

    /**
     * Recaptures the live chunk when the column has no snapshot or its check is due. relevant
     * covers sections present now or already built. The first capture queues all of relevant.
     * Later ones compare only the requested sections: if sections 3 to 5 (0x38) are requested and
     * only section 4 differs, changed is 0x10, and that section is also dirtied on the neighbours.
     */
    private void prepare(BorderColumn entry) {
        if (entry.snapshot != null && !entry.work.due(clientTicks)) return;
        Chunk live = loadedAt(entry.x, entry.z); if (live == null) return;
        VisualChunk fresh = VisualChunk.capture(live); int relevant = fresh.sectionMask() | entry.mesh.completedSections();
        if (entry.snapshot == null) entry.work.queue(relevant);
        else {
            int changed = differences(entry.snapshot, fresh, entry.work.requested());
            entry.work.queue((changed | entry.work.forced()) & relevant);
            if (changed != 0) dirtyNeighbors(entry.x, entry.z, changed);
        }
        entry.work.pending &= relevant;
        entry.snapshot = fresh; entry.refreshed = clientTicks; entry.work.checked();
        if (relevant == 0) entry.mesh.markEmpty();
    }

    /**
     * A cached entry has no live chunk to compare with, so a due check simply requeues its
     * requested sections.
     */
    private void prepare(CachedChunk entry) {
        if (entry.work.due(clientTicks)) { entry.work.queue(entry.work.requested()); entry.work.checked(); }
        entry.work.pending &= entry.chunk.sectionMask() | entry.mesh.completedSections();
        if (entry.chunk.sectionMask() == 0 && entry.mesh.completedSections() == 0) entry.mesh.markEmpty();
    }

    /**
     * Lower is more urgent. 0 is a nearby mesh that is not ready or has pending sections it never
     * built, 1 is a ready mesh that only needs rebuilds, and 2 is anything outside the vanilla
     * radius. Border columns always count as nearby.
     */
    private int priority(DebugMesh mesh, SectionWork work, boolean nearby) {
        if (!nearby) return 2;
        return mesh.ready() && (work.pending & ~mesh.completedSections()) == 0 ? 1 : 0;
    }

    /**
     * Makes up to four attempts and builds at most one section per call. Each attempt takes the
     * lowest priority, then the nearest candidate. Border columns are scanned first and a later
     * candidate must be strictly nearer to replace one, so border columns win ties. An attempt
     * whose work.next is negative after prepare trimmed the queue tries again.
     */
    private void buildNext(List<CachedChunk> visible, int x, int z, int radius) {
        for (int attempt = 0; attempt < 4; attempt++) {
            BorderColumn liveJob = null; CachedChunk cachedJob = null; int bestPriority = Integer.MAX_VALUE; long bestDistance = Long.MAX_VALUE;
            for (BorderColumn entry : border.values()) {
                if (entry.mesh.visibleBits == 0L || entry.work.pending == 0 && !entry.work.due(clientTicks)) continue;
                int p = priority(entry.mesh, entry.work, true); long d = Visibility.distance(x, z, entry.x, entry.z);
                if (p < bestPriority || p == bestPriority && d < bestDistance) { liveJob = entry; cachedJob = null; bestPriority = p; bestDistance = d; }
            }
            for (CachedChunk entry : visible) {
                if (entry.work.pending == 0 && !entry.work.due(clientTicks)) continue;
                long d = distance(entry.chunk, x, z); int p = priority(entry.mesh, entry.work, d <= radius);
                if (p < bestPriority || p == bestPriority && d < bestDistance) { cachedJob = entry; liveJob = null; bestPriority = p; bestDistance = d; }
            }
            if (liveJob == null && cachedJob == null) return;
            DebugMesh mesh; SectionWork work; VisualChunk snapshot;
            // prepare leaves the snapshot null when the chunk is not loaded; the work is then
            // cancelled and the call ends without building.
            if (liveJob != null) { prepare(liveJob); mesh = liveJob.mesh; work = liveJob.work; snapshot = liveJob.snapshot; if (snapshot == null) { work.cancel(); return; } }
            else {
                prepare(cachedJob); mesh = cachedJob.mesh; work = cachedJob.work; snapshot = cachedJob.chunk;
            }
            int section = work.next(); if (section < 0) continue;
            mesh.buildSection(snapshot, accessFor(snapshot), section); work.complete(section); return;
        }
    }

    /**
     * Order matters here: the world sync and garbage run first, then the border band, then the
     * cache walk, which decides visibility before buildNext picks work and before the draw list is
     * gathered.
     */
    @SubscribeEvent public void render(RenderWorldLastEvent event) {
        syncWorld(); collectGarbage(); Entity camera = mc.func_175606_aa();
        if (world == null || camera == null) return;
        int cameraX = Visibility.chunk(camera.field_70165_t), cameraZ = Visibility.chunk(camera.field_70161_v);
        int vanillaRadius = mc.field_71474_y.field_151451_c; syncBorder(cameraX, cameraZ, vanillaRadius);
        List<CachedChunk> visible = new ArrayList<CachedChunk>();
        for (Iterator<CachedChunk> it = cache.values().iterator(); it.hasNext();) {
            CachedChunk entry = it.next(); long d = distance(entry.chunk, cameraX, cameraZ);
            // A cached chunk that is loaded again either moves into the border (when keepMesh
            // wants it) or loses its mesh. In the second case its snapshot is compared with the
            // live chunk so that neighbours rebuild only the sections that changed.
            if (live(entry.chunk)) {
                if (borderEnabled && Visibility.keepMesh(d, entry.mesh.ready(), visualRadius)) {
                    long key = Visibility.key(entry.chunk.xPosition, entry.chunk.zPosition); BorderColumn current = border.get(key);
                    // The cached entry is adopted unless a ready border mesh already exists. A
                    // border mesh it replaces goes to garbage unless the two share a mesh.
                    if (current == null || !current.mesh.ready()) {
                        if (current != null && current.mesh != entry.mesh) garbage.add(current.mesh);
                        border.put(key, adoptCached(entry.chunk.xPosition, entry.chunk.zPosition, entry));
                    } else if (current.mesh != entry.mesh) discard(entry);
                    it.remove(); continue;
                } else {
                Chunk current = loadedAt(entry.chunk.xPosition, entry.chunk.zPosition);
                int changed = differences(entry.chunk, VisualChunk.capture(current), SectionWork.ALL); entry.mesh.delete();
                if (changed != 0) dirtyNeighbors(entry.chunk.xPosition, entry.chunk.zPosition, changed); it.remove(); continue;
                }
            }
            // Cache entries that fail all three tests lose their mesh and queued work but keep
            // their snapshot in the cache.
            if (Visibility.show(d, true, false, vanillaRadius, visualRadius) ||
                    Visibility.border(d, borderEnabled, vanillaRadius, visualRadius) ||
                    borderEnabled && Visibility.keepMesh(d, entry.mesh.ready(), visualRadius)) {
                entry.mesh.visibleBits = -1L; entry.mesh.borderOverlap = Visibility.insideNative(d, vanillaRadius);
                // A mesh that is not ready requeues every section present in its snapshot, or is
                // marked empty when there are none.
                if (!entry.mesh.ready()) { entry.work.queue(entry.chunk.sectionMask()); if (entry.chunk.sectionMask() == 0) entry.mesh.markEmpty(); }
                visible.add(entry);
            } else { entry.mesh.delete(); entry.work.cancel(); }
        }
        eligibleCount = visible.size(); buildNext(visible, cameraX, cameraZ, vanillaRadius); pendingCount = 0;
        List<DebugMesh> draw = new ArrayList<DebugMesh>();
        for (CachedChunk entry : visible) { if (entry.mesh.ready()) draw.add(entry.mesh); if (entry.work.outstanding() != 0) pendingCount++; }
        List<DebugMesh> edges = new ArrayList<DebugMesh>(); borderPending = 0;
        // Only visible, ready border meshes with at least one section bit set are drawn.
        for (BorderColumn entry : border.values()) { if (entry.mesh.visibleBits == 0L) continue; if (entry.mesh.ready() && entry.mesh.sectionBits() != 0L) edges.add(entry.mesh);
            if (entry.work.outstanding() != 0) borderPending++; }
        borderDrawn = edges.size(); draw.addAll(edges);
        // Draws are sorted by mesh distance to the camera chunk, nearest first.
        draw.sort(Comparator.comparingLong(mesh -> mesh.distance(cameraX, cameraZ))); drawnCount = draw.size();
        DebugMesh.drawAll(draw, camera, event.partialTicks, visualRadius);
    }

    /**
     * Adds two lines to the left debug text while the overlay is enabled.
     */
    @SubscribeEvent public void overlay(RenderGameOverlayEvent.Text event) {
        if (!debugOverlay) return;
        event.left.add("brinolia: DEBUG TERRAIN PASS");
        event.left.add(status());
    }

    private String status() {
        return "cached=" + cache.size() + " eligible=" + eligibleCount + " drawn=" + drawnCount +
                " queued=" + pendingCount + " vanilla=" + mc.field_71474_y.field_151451_c +
                " visual=" + visualRadius + " minY=" + VisualChunk.MIN_Y +
                " debug=" + (debugOverlay ? "on" : "off") + " disk=" + (diskEnabled ? "on" : "off") +
                " edgeDrawn=" + borderDrawn + " edgeQueued=" + borderPending;
    }

    /**
     * Client-side command with permission level 0; func_71519_b always returns true, so any sender
     * may use it.
     */
    private final class Control extends CommandBase {
        public String func_71517_b() { return "brinolia"; }
        public String func_71518_a(ICommandSender sender) {
            return "/brinolia distance <chunks> | debug [on|off] | disk [on|off] | border [on|off] | status | clear";
        }
        public int func_82362_a() { return 0; }
        public boolean func_71519_b(ICommandSender sender) { return true; }
        /**
         * Each setting change is written to the config straight away. A subcommand that does not
         * match falls through to the usage error, while no arguments or "status" just prints the
         * status lines.
         */
        public void func_71515_b(ICommandSender sender, String[] args) throws CommandException {
            if (args.length == 2 && "distance".equals(args[0])) {
                // Numbers outside 1 to Integer.MAX_VALUE, or text that is not a number, make
                // func_175764_a throw, and the radius stays unchanged.
                visualRadius = func_175764_a(args[1], 1, Integer.MAX_VALUE);
                config.get("rendering", "visualDistance", 32).set(visualRadius); config.save();
                sender.func_145747_a(new ChatComponentText("[brinolia] Visual distance set to " +
                        visualRadius + " chunks. Vanilla distance remains " + mc.field_71474_y.field_151451_c + "."));
                return;
            }
            if ((args.length == 1 || args.length == 2) && "debug".equals(args[0])) {
                boolean enabled;
                if (args.length == 1) enabled = !debugOverlay;
                else if ("on".equalsIgnoreCase(args[1])) enabled = true;
                else if ("off".equalsIgnoreCase(args[1])) enabled = false;
                else throw new WrongUsageException(func_71518_a(sender));
                debugOverlay = enabled; config.get("rendering", "debugOverlay", false).set(debugOverlay); config.save();
                sender.func_145747_a(new ChatComponentText("[brinolia] Debug overlay " + (debugOverlay ? "on" : "off") + "."));
                return;
            }
            if ((args.length == 1 || args.length == 2) && "border".equals(args[0])) {
                if (args.length == 1) borderEnabled = !borderEnabled;
                else if ("on".equalsIgnoreCase(args[1])) borderEnabled = true;
                else if ("off".equalsIgnoreCase(args[1])) borderEnabled = false;
                else throw new WrongUsageException(func_71518_a(sender));
                // Turning the border queue off drops every border column and mesh at once.
                if (!borderEnabled) clearBorder();
                config.get("rendering", "borderQueue", true).set(borderEnabled); config.save();
                sender.func_145747_a(new ChatComponentText("[brinolia] Border queue " +
                        (borderEnabled ? "on" : "off") + "."));
                return;
            }
            if ((args.length == 1 || args.length == 2) && "disk".equals(args[0])) {
                boolean enabled;
                if (args.length == 1) enabled = !diskEnabled;
                else if ("on".equalsIgnoreCase(args[1])) enabled = true;
                else if ("off".equalsIgnoreCase(args[1])) enabled = false;
                else throw new WrongUsageException(func_71518_a(sender));
                // The old disk cache is disabled before the scope is reopened. When a cache opens,
                // every snapshot in memory is written to it.
                diskEnabled = enabled; if (disk != null) disk.disable(); openDisk();
                if (disk != null) for (CachedChunk entry : cache.values()) disk.save(entry.chunk);
                config.get("storage", "diskCache", true).set(diskEnabled); config.save();
                sender.func_145747_a(new ChatComponentText("[brinolia] disk " + (diskEnabled ? "on" : "off") + "."));
                return;
            }
            if (args.length == 1 && "clear".equals(args[0])) {
                for (CachedChunk entry : cache.values()) discard(entry); cache.clear(); clearBorder();
                // Reads stay paused until openDisk next runs, on a world change or a disk toggle.
                // liveChunks is kept, so loaded chunks are still handled.
                eligibleCount = drawnCount = pendingCount = 0; diskReadsPaused = true;
            } else if (args.length != 0 && !(args.length == 1 && "status".equals(args[0])))
                throw new WrongUsageException(func_71518_a(sender));
            sender.func_145747_a(new ChatComponentText("[brinolia] " + status()));
            if (disk != null) sender.func_145747_a(new ChatComponentText("[brinolia] " +
                    disk.directory() + " (" + disk.status() + ")"));
        }
        /**
         * Tab completion offers subcommands for the first argument, on/off for the toggles and
         * sample radii for distance, and nothing beyond that.
         */
        public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
            if (args.length == 1) return func_71530_a(args, "distance", "debug", "disk", "border", "status", "clear");
            if (args.length == 2 && ("debug".equals(args[0]) || "disk".equals(args[0]) || "border".equals(args[0]))) return func_71530_a(args, "on", "off");
            if (args.length == 2 && "distance".equals(args[0])) return func_71530_a(args, "16", "32", "64", "100");
            return null;
        }
    }
}
