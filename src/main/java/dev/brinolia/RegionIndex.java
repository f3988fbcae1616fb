/*
 * Indexes chunk columns, each tagged with a file path, in 32-by-32 regions keyed first by x >> 5
 * and then by z >> 5. nearby can therefore visit only the regions that overlap a square query
 * rather than every column. put and remove keep the nested maps free of empty regions and rows,
 * size sums the leaf maps, and lastExamined holds how many columns the latest nearby call tested.
 */
package dev.brinolia;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

final class RegionIndex {
    /**
     * The key is Visibility.key(x, z), the same long used as the leaf map key, and it also breaks
     * ties in the sort in nearby.
     */
    static final class Column {
        final long key;
        final int x;
        final int z;
        final Path path;

        Column(int x, int z, Path path) {
            this.x = x;
            this.z = z;
            this.path = path;
            this.key = Visibility.key(x, z);
        }
    }

    private final NavigableMap<Integer, NavigableMap<Integer, Map<Long, Column>>> regions = new TreeMap<>();
    int lastExamined;

    /**
     * Putting the same x and z again replaces the earlier column. The arithmetic shift floors, so
     * x = -1 falls in region -1 and x = 31 in region 0.
     */
    void put(int x, int z, Path path) {
        regions.computeIfAbsent(x >> 5, ignored -> new TreeMap<>())
                .computeIfAbsent(z >> 5, ignored -> new HashMap<>())
                .put(Visibility.key(x, z), new Column(x, z, path));
    }

    /**
     * Pruning empty maps keeps nearby and size from visiting dead regions; removing an absent
     * column changes nothing.
     */
    void remove(int x, int z) {
        NavigableMap<Integer, Map<Long, Column>> row = regions.get(x >> 5);
        if (row == null) return;
        Map<Long, Column> region = row.get(z >> 5);
        if (region == null) return;
        region.remove(Visibility.key(x, z));
        if (region.isEmpty()) row.remove(z >> 5);
        if (row.isEmpty()) regions.remove(x >> 5);
    }

    /**
     * Returns the columns within Chebyshev distance radius, nearest first, with ties ordered by
     * key. Long arithmetic and the clamp in region stop centerX + radius from wrapping; e.g.
     * center 40 with radius 10 gives regions 0 to 1 on that axis. Columns in those regions but
     * beyond the radius are counted in lastExamined and then dropped.
     */
    List<Column> nearby(int centerX, int centerZ, int radius) {
        int minRx = region((long) centerX - radius), maxRx = region((long) centerX + radius);
        int minRz = region((long) centerZ - radius), maxRz = region((long) centerZ + radius);
        List<Column> result = new ArrayList<>();
        lastExamined = 0;
        for (NavigableMap<Integer, Map<Long, Column>> row : regions.subMap(minRx, true, maxRx, true).values()) {
            for (Map<Long, Column> region : row.subMap(minRz, true, maxRz, true).values()) {
                for (Column column : region.values()) {
                    lastExamined++;
                    if (Visibility.distance(centerX, centerZ, column.x, column.z) <= radius) result.add(column);
                }
            }
        }
        result.sort(Comparator.comparingLong((Column column) -> Visibility.distance(centerX, centerZ, column.x, column.z))
                .thenComparingLong(column -> column.key));
        return result;
    }

    int size() {
        int result = 0;
        for (NavigableMap<Integer, Map<Long, Column>> row : regions.values())
            for (Map<Long, Column> region : row.values()) result += region.size();
        return result;
    }

    private static int region(long coordinate) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, coordinate)) >> 5;
    }
}
