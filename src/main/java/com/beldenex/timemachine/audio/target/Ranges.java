/*
 * Holds an ordered list of start/end pairs, a cursor that next() advances, and the summed length
 * of all pairs. Values are multiplied by a caller's total, such as a sample count or a duration,
 * to get absolute positions.
 */
package com.beldenex.timemachine.audio.target;

import java.util.ArrayList;
import java.util.List;

public class Ranges {
    private final ArrayList<Range> mRanges;
    /**
     * Starts before the first range. next() keeps incrementing past the end and returns null until
     * reset is called.
     */
    private int mCurr = -1;
    private final double mSum;

    private Ranges(ArrayList<Range> ranges, double sum) {
        mRanges = ranges;
        mSum = sum;
    }

    void reset() {
        mCurr = -1;
    }

    Range next() {
        mCurr++;
        return (mCurr >= mRanges.size()) ? null : mRanges.get(mCurr);
    }

    double getSum() {
        return mSum;
    }

    public double getSumTotal(double total) {
        return mSum * total;
    }

    static Ranges of(List<Double> ranges) {
        ArrayList<Range> list = new ArrayList<>();
        double sum = 0;
        // Pairs are taken two at a time: [0.1, 0.2, 0.5, 0.7] gives ranges [0.1, 0.2] and [0.5,
        // 0.7] with a sum of about 0.3. An odd-length list throws on the last get.
        for (int i = 0; i < ranges.size(); i += 2) {
            final Range range = new Range(ranges.get(i), ranges.get(i + 1));
            list.add(range);
            sum += (range.end - range.start);
        }
        return new Ranges(list, sum);
    }

    public static Ranges of(double start, double end) {
        ArrayList<Range> list = new ArrayList<>();
        list.add(new Range(start,end));
        return new Ranges(list, end-start);
    }

    @Override
    public String toString() {
        return mRanges.toString();
    }

    /**
     * The copy shares the Range objects, which are immutable, but its cursor starts at -1 again.
     */
    public Ranges copy() {
        ArrayList<Range> rangesList = new ArrayList<>(mRanges);
        return new Ranges(rangesList, mSum);
    }

    static class Range {
        final double start;
        final double end;

        public Range(double start, double end) {
            this.start = start;
            this.end = end;
        }

        public double getStartTotal(double total) {
            return start * total;
        }

        public double getEndTotal(double total) {
            return end * total;
        }

        @Override
        public String toString() {
            return "[start=" + start + ", end=" + end + "]";
        }
    }

}
