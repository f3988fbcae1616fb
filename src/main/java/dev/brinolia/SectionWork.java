/*
 * Tracks which vertical sections of a column still need work, as bits 3 to 15 per ALL. pending is
 * worked off top-down through next and complete, while invalidate gathers debounced checks that
 * due releases.
 */
package dev.brinolia;

final class SectionWork {
    static final int ALL = 0xfff8;
    int pending;
    private int checks;
    private int forced;
    private long firstTick;
    private long dueTick;

    void queue(int mask) { pending |= mask & ALL; }

    void invalidate(int mask, boolean immediate, long tick) {
        mask &= ALL;
        if (mask == 0) return;
        if (checks == 0) firstTick = tick;
        checks |= mask;
        if (immediate) forced |= mask;
        // Checks fall due two ticks after the latest invalidation, but no later than six after the
        // first; e.g. calls at ticks 10 and 15 give due tick 16.
        dueTick = Math.min(tick + 2L, firstTick + 6L);
    }

    boolean due(long tick) { return checks != 0 && tick >= dueTick; }
    boolean checking() { return checks != 0; }
    int requested() { return checks; }
    int forced() { return forced; }
    int outstanding() { return pending | checks; }
    void checked() {
        forced = 0;
        checks = 0;
    }
    void cancel() {
        forced = 0;
        checks = 0;
        pending = 0;
    }
    int next() {
        return pending == 0 ? -1 : 31 - Integer.numberOfLeadingZeros(pending);
    }
    void complete(int y) { pending &= ~(1 << y); }
}
