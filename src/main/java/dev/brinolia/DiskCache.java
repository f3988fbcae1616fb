package dev.brinolia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongPredicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * World-specific snapshots on disk, one file per column, indexed in a RegionIndex. Reads run on one
 * background thread so the game thread never waits on the disk; poll() hands them back.
 */
final class DiskCache {
    private static final Logger LOG = LogManager.getLogger("brinolia");

    static final class Result {
        final long key;
        final VisualChunk chunk;

        Result(long key, VisualChunk chunk) {
            this.key = key;
            this.chunk = chunk;
        }
    }

    private final Path directory;
    private final RegionIndex index = new RegionIndex();
    /**
     * Keys read or being read and not yet polled. Only the game thread touches it.
     */
    private final Set<Long> queued = new HashSet<>();
    private final Queue<Result> finished = new ConcurrentLinkedQueue<>();
    private final ThreadPoolExecutor reader = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "brinolia disk reader");
                thread.setDaemon(true);
                return thread;
            });
    private volatile boolean disabled;
    private int reads, failures;

    /**
     * Lowercase letters, digits and '-' stay; any other char becomes '_' and four hex digits. Names
     * stay distinct, even where a file system ignores case, and safe on any file system.
     */
    static Path scope(Path root, String kind, String identity, int dimension) {
        StringBuilder name = new StringBuilder();
        for (char c : identity.toCharArray())
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-') name.append(c);
            else name.append(String.format("_%04x", (int) c));
        return root.resolve(kind).resolve(name.toString()).resolve("dim" + dimension);
    }

    DiskCache(Path directory) {
        this.directory = directory;
        // An idle reader thread ends, so a cache left behind by a world change holds none.
        reader.allowCoreThreadTimeOut(true);
        try {
            Files.createDirectories(directory);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.bin")) {
                for (Path file : files) {
                    String[] name = file.getFileName().toString().split("\\.");
                    if (name.length == 3 && name[0].matches("-?\\d+") && name[1].matches("-?\\d+"))
                        index.put(Integer.parseInt(name[0]), Integer.parseInt(name[1]), file);
                }
            }
        } catch (IOException e) {
            LOG.warn("Visual disk cache unavailable at {}: {}", directory, e.toString());
            disabled = true;
        }
    }

    Path directory() { return directory; }

    private Path file(int x, int z) { return directory.resolve(x + "." + z + ".bin"); }

    /**
     * Writes to a temporary file first and moves it over the column's file, so no half-written
     * file is ever read. A failure is logged and counted, never thrown into the game.
     */
    void save(VisualChunk chunk) {
        if (disabled) return;
        Path file = file(chunk.xPosition, chunk.zPosition), temporary = directory.resolve(file.getFileName() + ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                chunk.write(out);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            index.put(chunk.xPosition, chunk.zPosition, file);
        } catch (IOException e) {
            failures++;
            LOG.warn("Could not save column {}, {}: {}", chunk.xPosition, chunk.zPosition, e.toString());
        }
    }

    /**
     * Queues reads of the stored columns within radius, nearest first, that skip does not exclude
     * and that are not queued already.
     */
    void request(int x, int z, int radius, LongPredicate skip) {
        if (disabled) return;
        for (RegionIndex.Column column : index.nearby(x, z, radius)) {
            if (skip.test(column.key) || !queued.add(column.key)) continue;
            reader.execute(() -> finished.add(new Result(column.key, read(column.path))));
        }
    }

    private static VisualChunk read(Path file) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return VisualChunk.read(in);
        } catch (IOException e) {
            LOG.warn("Dropping unreadable snapshot {}: {}", file, e.toString());
            return null;
        }
    }

    /**
     * The next finished read, or null. A rejected file comes back with a null chunk and is removed
     * from the index and deleted, so it is not read again.
     */
    Result poll() {
        Result result = finished.poll();
        if (result == null) return null;
        queued.remove(result.key);
        reads++;
        if (result.chunk == null) {
            failures++;
            int x = (int) (result.key >> 32), z = (int) result.key;
            index.remove(x, z);
            try {
                Files.deleteIfExists(file(x, z));
            } catch (IOException e) {
                LOG.warn("Could not delete {}: {}", file(x, z), e.toString());
            }
        }
        return result;
    }

    void disable() {
        disabled = true;
        reader.shutdownNow();
    }

    String status() {
        return index.size() + " columns, " + queued.size() + " reads queued, " + reads + " read, " + failures + " failed";
    }
}
