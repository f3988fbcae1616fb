/*
 * Tracks the set of cell keys in a square ring band around a center and reports which keys entered
 * or left it on each update. update compares its arguments with the last stored ones and returns a
 * shared unchanged result when none differ. Otherwise it rebuilds the band, diffs it against the
 * previous set and stores the new state. clear empties the set so the next update rebuilds and
 * reports every key as entered.
 */
package dev.brinolia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class WorkingBand {
    static final class Delta {
        final List<Long> entered;
        final List<Long> exited;
        /**
         * False only for the shared EMPTY result, whose lists are immutable.
         */
        final boolean changed;

        Delta(List<Long> entered, List<Long> exited, boolean changed) {
            this.entered = entered;
            this.exited = exited;
            this.changed = changed;
        }
    }

    private static final Delta EMPTY =
            new Delta(Collections.emptyList(), Collections.emptyList(), false);

    private Set<Long> active = new HashSet<>();
    private int x;
    private int z;
    private int radius;
    private int visual;
    private boolean initialized;
    private boolean enabled;

    boolean contains(long key) {
        return active.contains(key);
    }

    void clear() {
        active.clear();
        // Resetting this flag makes the next update skip the unchanged-input check even if its
        // arguments match the last ones.
        initialized = false;
    }

    Delta update(int centerX, int centerZ, int vanillaRadius, int visibleRadius, boolean on) {
        if (initialized
                && x == centerX
                && z == centerZ
                && radius == vanillaRadius
                && visual == visibleRadius
                && enabled == on) {
            return EMPTY;
        }

        Set<Long> next = new HashSet<>();
        // When off, next stays empty, so every active key is reported as exited.
        if (on) {
            // The band is the outermost rings (at most three) of the vanilla radius, clipped to the visible radius.
            int inner = Math.max(0, vanillaRadius - 2);
            int outer = Math.min(vanillaRadius, visibleRadius);
            // A visible radius below inner runs no ring and leaves the band empty. Each ring r
            // above zero holds 8r cells, so vanilla 5 with visible 10 gives rings 3 to 5, or 96
            // keys.
            for (int r = inner; r <= outer; r++) {
                if (r == 0) {
                    // Ring 0 is the single center cell.
                    next.add(Visibility.key(centerX, centerZ));
                    continue;
                }
                for (int dx = -r; dx <= r; dx++) {
                    next.add(Visibility.key(centerX + dx, centerZ - r));
                    next.add(Visibility.key(centerX + dx, centerZ + r));
                }
                // Side columns skip the corner rows already added above, so ring 1 adds 3 + 3 + 1
                // + 1 = 8 keys.
                for (int dz = -r + 1; dz <= r - 1; dz++) {
                    next.add(Visibility.key(centerX - r, centerZ + dz));
                    next.add(Visibility.key(centerX + r, centerZ + dz));
                }
            }
        }

        List<Long> entered = new ArrayList<>();
        List<Long> exited = new ArrayList<>();
        for (long key : next) {
            if (!active.contains(key)) entered.add(key);
        }
        for (long key : active) {
            if (!next.contains(key)) exited.add(key);
        }

        // The new set replaces the old one, so the old set is never changed after the diff.
        active = next;
        x = centerX;
        z = centerZ;
        radius = vanillaRadius;
        visual = visibleRadius;
        enabled = on;
        initialized = true;
        return new Delta(entered, exited, true);
    }
}
