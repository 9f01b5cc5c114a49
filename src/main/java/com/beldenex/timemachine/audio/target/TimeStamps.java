/*
 * Computes ruler tick times in milliseconds for a visible range from start to end. ZoomLevel.of
 * picks the coarsest level whose span fits inside the range. of then builds tick arrays for that
 * level and its two neighbours and gives each an alpha. The alphas come from a squared ratio, so
 * ticks of the next level fade in as the range grows.
 */
package com.beldenex.timemachine.audio.target;

public class TimeStamps {

    /**
     * Each entry gives an index, a tick spacing in seconds and a tick count, and its length is
     * count times spacing. The lengths rise from 5 s (L0) through 8, 25, 75, 120, 240 and 480 s to
     * 1800 s (L7).
     */
    enum ZoomLevel {
        L0(0, 1, 5),
        L1(1, 2, 4),
        L2(2, 5, 5),
        L3(3, 15, 5),
        L4(4, 30, 4),
        L5(5, 60, 4),
        L6(6, 120, 4),
        L7(7, 300, 6);
        
        private long mLevel;
        private long mMillis;
        private long mCount;

        private ZoomLevel(long level, long sec, long count) {
            this.mLevel = level;
            this.mMillis = 1000 * sec;
            this.mCount = count;
        }

        /**
         * Scans from L7 down and returns the first level whose length fits within the range. For
         * example, a 100 s range gives L3 (75 s), because L4 needs 120 s. Any range under 5 s
         * falls back to L0.
         */
        static ZoomLevel of(long start, long end) {
            long length = end - start;
            for (int i = 0; i < values().length; i++) {
                ZoomLevel zl = values()[(values().length - 1) - i];
                if (zl.length() <= length) {
                    return zl;
                }
            }
            return L0;
        }

        public long[] getTimeStamps(long start, long end) {
            // Rounds start down to a multiple of the spacing and includes the last stamp at or
            // before end. For example, L3 with start 20000 and end 100000 gives first 15000 and
            // count 5, so there are six stamps from 15000 to 90000.
            long firstStamp = (start / this.mMillis) * this.mMillis;
            int count = (int) ((end - firstStamp) / this.mMillis);
            long[] ts = new long[(count + 1)];
            for (int i = 0; i < count + 1; i++) {
                ts[i] = firstStamp + (((long) i) * this.mMillis);
            }
            return ts;
        }

        /**
         * Neighbours are found by index, so next of L7 and prev of L0 are null.
         */
        public ZoomLevel next() {
            for (ZoomLevel zl : values()) {
                if (1 + this.mLevel == zl.mLevel) {
                    return zl;
                }
            }
            return null;
        }

        public ZoomLevel prev() {
            for (ZoomLevel zl : values()) {
                if (this.mLevel - 1 == zl.mLevel) {
                    return zl;
                }
            }
            return null;
        }

        public long length() {
            return this.mCount * this.mMillis;
        }
    }

    public static class Level {
        private final float mAlpha;
        private final long[] mTimeStamps;

        Level(float alpha, long[] timeStamps) {
            this.mAlpha = alpha;
            this.mTimeStamps = timeStamps;
        }

        /**
         * Scales the 0 to 1 alpha to 0 to 255, truncating; for example, 0.5 becomes 127.
         */
        public int getAlpha() {
            return (int) (this.mAlpha * 255.0f);
        }

        public long[] getTimeStamps() {
            return this.mTimeStamps;
        }
    }

    private final Level mCurrent;
    private final Level mNext;
    private final Level mPrev;

    TimeStamps(Level prev, Level current, Level next) {
        this.mCurrent = current;
        this.mNext = next;
        this.mPrev = prev;
    }

    public static TimeStamps of(long start, long end) {
        long length = end - start;
        ZoomLevel currentLevel = ZoomLevel.of(start, end);
        ZoomLevel nextLevel = currentLevel.next();
        ZoomLevel prevLevel = currentLevel.prev();
        float alphaPrev = 0.0f;
        float alphaCurrent = 0.0f;
        float alphaNext = 0.0f;
        // isWider is false only when the range is shorter than L0's 5 s, in which case the L0
        // fallback is used.
        boolean isWider = currentLevel.length() <= length;
        double z;
        if (isWider && nextLevel == null) {
            alphaCurrent = 1.0f;
        } else if (isWider) {
            // For example, a 100 s range at L3 gives z = 25/45 ≈ 0.556, so alphaNext ≈ 0.309 and
            // alphaCurrent ≈ 0.691.
            z = (double) (length - currentLevel.length()) / (nextLevel.length() - currentLevel.length()); 
            alphaNext = (float) (z * z);
            alphaCurrent = 1.0f - alphaNext;
        } else if (prevLevel == null) {
            alphaCurrent = 1.0f;
        } else {
            z = (double) (length - prevLevel.length()) / (currentLevel.length() - prevLevel.length()); 
            alphaCurrent = (float) (z * z);
            alphaPrev = 1.0f - alphaCurrent;
        }
        Level current = new Level(alphaCurrent, currentLevel.getTimeStamps(start, end));
        // The neighbour levels get stamps even when their alpha is 0, and they are null past
        // either end of the level list.
        Level next = nextLevel == null ? null : new Level(alphaNext, nextLevel.getTimeStamps(start, end));
        Level prev = prevLevel == null ? null : new Level(alphaPrev, prevLevel.getTimeStamps(start, end));
        return new TimeStamps(prev, current, next);
    }

    public Level getPrev() {
        return this.mPrev;
    }

    public Level getCurrent() {
        return this.mCurrent;
    }

    public Level getNext() {
        return this.mNext;
    }
}
