/*
 * Keeps an undoable stack of cuts made on a recording and maps between positions in the edited
 * view (0..1 of what remains) and positions in the original, also 0..1. Each addDeletedRange call
 * takes a cut in view coordinates, rebuilds the whole interval layout from the previous top entry,
 * and pushes it; removeDeletedRange pops it. After every push or pop, the kept absolute spans for
 * the full view are recomputed into a cache. getRanges(), scale and unscale read that cache. The
 * stack survives through saveState and getInstance as Parcelable entries.
 */
package com.beldenex.timemachine.audio.target;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.util.ArrayList;
import java.util.List;

public class DeletedRanges implements IDeletedRanges {

    /**
     * Bundle key under which saveState stores the stack and getInstance looks for it.
     */
    private static final String KEY_DELETED_RANGES = "deletedRanges";

    /**
     * Tolerance for isLittle and isClose; kept pieces no wider than this are dropped after each
     * cut.
     */
    private static final double EPSILON = 1e-6;

    /**
     * Stack of cuts, newest last; each entry holds the full layout valid after its cut, so mapping
     * reads only the top entry.
     */
    private final ArrayList<DeletedRange> mDeletedRanges;
    /**
     * Flat list of start, end pairs of kept absolute spans for the whole view, e.g. 0, 0.2, 0.4,
     * 1.0 after cutting 0.2..0.4 from an uncut recording.
     */
    private List<Double> mZerOneRanges;

    /**
     * One piece of a layout: start and end are positions in the edited view, startAbsolute and
     * endAbsolute the matching span of the original. The ratio of the two widths is the stretch
     * used to map positions inside a kept piece.
     */
    static class Interval implements Parcelable {
        public final double start;
        public final double end;
        public final double startAbsolute;
        public final double endAbsolute;
        public final boolean deleted;

        public Interval(double start, double end, double startAbsolute, double endAbsolute, boolean deleted) {
            super();
            this.start = start;
            this.end = end;
            this.startAbsolute = startAbsolute;
            this.endAbsolute = endAbsolute;
            this.deleted = deleted;
        }

        public static final Creator<Interval> CREATOR = new Creator<Interval>() {

            @Override
            public Interval[] newArray(int size) {
                return new Interval[size];
            }

            @Override
            public Interval createFromParcel(Parcel source) {
                // Fields are read in the same order writeToParcel writes them, with the flag
                // stored as one byte.
                return new Interval(
                        source.readDouble(), // start
                        source.readDouble(), // end
                        source.readDouble(), // startAbsolute
                        source.readDouble(), // endAbsolute
                        source.readByte() == 1 // deleted
                );
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(start);
            dest.writeDouble(end);
            dest.writeDouble(startAbsolute);
            dest.writeDouble(endAbsolute);
            dest.writeByte((byte) (deleted ? 1 : 0));
        }

        @Override
        public String toString() {
            return f(start) + f(end) + f(startAbsolute) + f(endAbsolute) + (deleted ? "deleted" : "alive");
        }

        /**
         * Two decimals plus a trailing space, formatted in the default locale.
         */
        private String f(double val) {
            return String.format("%.2f ", val);
        }
    }

    /**
     * One cut as it was requested, in view coordinates of the layout before it, together with the
     * whole layout after it.
     */
    static class DeletedRange implements Parcelable {
        public final double start;
        public final double end;
        public final Interval[] intervals;

        public DeletedRange(double start, double end, Interval[] intervals) {
            super();
            this.start = start;
            this.end = end;
            this.intervals = intervals;
        }

        public static final Creator<DeletedRange> CREATOR = new Creator<DeletedRange>() {

            @Override
            public DeletedRange[] newArray(int size) {
                return new DeletedRange[size];
            }

            @Override
            public DeletedRange createFromParcel(Parcel source) {
                // Reads back start, end and the interval array in the order writeToParcel wrote
                // them.
                return new DeletedRange(
                        source.readDouble(), // start
                        source.readDouble(), // end
                        source.createTypedArray(Interval.CREATOR) // intervals
                );

            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(start);
            dest.writeDouble(end);
            dest.writeTypedArray(intervals, 0);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < intervals.length; i++) {
                sb.append(" ( ").append(intervals[i].toString()).append(" ) ");
            }
            sb.append("]");
            return start + " " + end + " " + sb.toString();
        }
    }

    /**
     * A null bundle, or one without the key, gives an empty stack, meaning nothing is cut.
     */
    public static DeletedRanges getInstance(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_DELETED_RANGES)) {
            return new DeletedRanges(new ArrayList<DeletedRange>());
        } else {
            return new DeletedRanges(
                    savedInstanceState.<DeletedRange>getParcelableArrayList(KEY_DELETED_RANGES));
        }
    }

    private DeletedRanges(ArrayList<DeletedRange> deletedRanges) {
        mDeletedRanges = deletedRanges;
        // Starts as the kept spans of the restored stack: the whole recording, 0..1, when empty.
        mZerOneRanges = getRangesInternal();
    }

    /**
     * Records a cut from start to end in the current view's 0..1 coordinates and pushes the
     * resulting layout. The remaining pieces are stretched by reverseScale so they fill 0..1
     * again, and idx tracks where the next piece begins in the new view.
     */
    @Override
    public void addDeletedRange(double start, double end) {

        double deleteSize = end - start;
        // For a cut of width 0.2, the remaining 0.8 is stretched by 1.25 back to full length.
        double reverseScale = (1 / (1 - deleteSize));
        double idx = 0.0;

        List<Interval> intervals = new ArrayList<>();

        if (mDeletedRanges.size() != 0) {

            DeletedRange previousDeletedRange = mDeletedRanges.get(mDeletedRanges.size() - 1);
            Interval[] previousInterval = previousDeletedRange.intervals;
            int startIntervalIndex = -1;
            int endIntervalIndex = -1;
            // Finds the live piece holding the cut's start (start within [iv.start, iv.end)) and
            // the one holding its end (end within (iv.start, iv.end]); deleted pieces are skipped.
            for (int i = 0; i < previousInterval.length; i++) {
                Interval interval = previousInterval[i];
                if (!interval.deleted) {
                    if (interval.start <= start && interval.end > start) {
                        startIntervalIndex = i;
                    }
                    if (interval.start < end && interval.end >= end) {
                        endIntervalIndex = i;
                    }
                }
            }
            if (startIntervalIndex == -1 && endIntervalIndex == -1)
                SysLog.e("TM", "START OR END INTERVAL UNDEFINED: " + startIntervalIndex + " " + endIntervalIndex);
            // Rebuilds the layout piece by piece in the previous order, so idx only grows.
            for (int i = 0; i < previousInterval.length; i++) {
                Interval interval = previousInterval[i];
                double size = interval.end - interval.start;
                double sizeAbs = interval.endAbsolute - interval.startAbsolute;
                // Absolute width per unit of view width for this piece, used to turn view offsets
                // inside it into absolute ones.
                double scale = sizeAbs / size;
                if (interval.deleted) {
                    // An earlier cut stays as a zero-width marker at the current position, keeping
                    // its absolute span.
                    intervals.add(new Interval(idx, idx, interval.startAbsolute, interval.endAbsolute, true));
                } else {
                    // Pieces wholly before or after the cut keep their absolute span and only get
                    // their new, stretched view width.
                    if (i < startIntervalIndex) {
                        intervals.add(new Interval(idx, size * reverseScale + idx, interval.startAbsolute,
                                interval.endAbsolute, false));
                        idx += size * reverseScale;
                    } else if (i > endIntervalIndex) {
                        intervals.add(new Interval(idx, size * reverseScale + idx, interval.startAbsolute,
                                interval.endAbsolute, false));
                        idx += size * reverseScale;
                    } else if (i == startIntervalIndex && i == endIntervalIndex) {
                        double l = start - interval.start;

                        if (!isLittle(l)) {
                            intervals.add(new Interval(idx, l * reverseScale + idx, interval.startAbsolute,
                                    interval.startAbsolute + l * scale, false));
                        }

                        intervals.add(new Interval(l * reverseScale + idx, l * reverseScale + idx, interval.startAbsolute
                                + l * scale, interval.startAbsolute + l * scale + deleteSize
                                * scale, true));

                        // The second argument is l plus the length after the cut, so this tests
                        // whether that trailing length is negligible.
                        if (!isClose(l, start - interval.start + (interval.end - end))) {
                            intervals
                                    .add(new Interval(l * reverseScale + idx, (start - interval.start) * reverseScale
                                            + idx + (interval.end - end) * reverseScale, interval.startAbsolute + l
                                            * scale + deleteSize * scale, interval.endAbsolute, false));
                        }
                        // idx advances by the kept length of the piece on both sides of the cut,
                        // stretched.
                        idx += (start - interval.start) * reverseScale + (interval.end - end) * reverseScale;
                    } else if (i == startIntervalIndex) {
                        double l = start - interval.start;
                        if (!isLittle(l)) {
                            intervals.add(new Interval(idx, l * reverseScale + idx, interval.startAbsolute,
                                    interval.startAbsolute + l * scale, false));
                        }

                        intervals
                                .add(new Interval(l * reverseScale + idx, size * reverseScale + idx, interval.startAbsolute
                                        + l * scale, interval.endAbsolute, true));
                        idx += (start - interval.start) * reverseScale;
                    } else if (i == endIntervalIndex) {
                        double l = end - interval.start;
                        intervals.add(new Interval(idx, l * reverseScale + idx, interval.startAbsolute, interval.startAbsolute
                                + l * scale, true));
                        if (!isClose(size, l)) {
                            intervals.add(new Interval(idx, (size - l) * reverseScale + idx, interval.startAbsolute
                                    + l * scale, interval.endAbsolute, false));
                        }
                        idx += (interval.end - end) * reverseScale;
                    } else {
                        SysLog.e("TM_RANGES_CALC", "WTF!");
                    }
                }

            }
        } else {
            // First cut: view and absolute coordinates still coincide, so the layout comes
            // straight from start and end. Cutting 0.2..0.4 gives view 0..0.25 for absolute
            // 0..0.2, a deleted marker at 0.25 for 0.2..0.4, and view 0.25..1 for 0.4..1.
            double l = start;
            if (!isLittle(l)) {
                intervals.add(new Interval(0.0, l * reverseScale, .0, start, false));
            }
            intervals.add(new Interval(l * reverseScale, l * reverseScale, start, end, true));
            // The tail is skipped when the cut reaches the end, since start * reverseScale is then
            // 1.
            if (!isClose(l * reverseScale, 1.0)) {
                intervals.add(new Interval(l * reverseScale, 1.0, end, 1.0, false));
            }
        }
        List<Interval> filtered = new ArrayList<Interval>();
        for (Interval iv : intervals) {
            // Deleted markers are kept whatever their width, so their absolute spans survive.
            if (iv.deleted || Math.abs(iv.end - iv.start) > EPSILON) { // filter all little intervals
                filtered.add(iv);
            }
        }

        mDeletedRanges.add(new DeletedRange(start, end, filtered.toArray(new Interval[filtered.size()])));

        SysLog.d("TM_RANGES_DELETED", mDeletedRanges.get(mDeletedRanges.size() - 1).toString());

        // Refreshes the cache that getRanges(), scale and unscale read.
        mZerOneRanges = getRangesInternal();
    }

    /**
     * Maps a view window to the absolute kept spans inside it as flat start, end pairs, taken from
     * the top layout; deleted pieces contribute nothing. Take view 0..0.25 for absolute 0..0.2 and
     * view 0.25..1 for 0.4..1, both with stretch 0.8. The window 0.1..0.5 gives 0.08, 0.2, 0.4,
     * 0.6.
     */
    private List<Double> getRangesInternal(double initialStart, double initialEnd) {
        List<Double> ranges = new ArrayList<Double>();
        // With no cuts the window itself is the answer, since view and absolute coincide.
        if (mDeletedRanges.size() == 0) {
            ranges.add(initialStart);
            ranges.add(initialEnd);
        } else {
            Interval[] intervals = mDeletedRanges.get(mDeletedRanges.size() - 1).intervals;

            double start = initialStart;
            double end = initialEnd;
            if (start < 0) {
                Log.e("TM", "INITIAL_START < 0");
                double scaleFactor = 1.0;
                // if start is negative take the scale from the first non-deleted interval
                for (Interval iv : intervals) {
                    if (!iv.deleted) {
                        scaleFactor = (iv.endAbsolute - iv.startAbsolute) / (iv.end - iv.start);
                        break;
                    }
                }
                double startOffset = start * scaleFactor;

                ranges.add(startOffset);
                if (end < 0) {
                    double endOffset = end * scaleFactor;
                    ranges.add(endOffset);
                    return ranges;
                } else {
                    ranges.add(0.0);
                    start = 0.0;
                    end = initialEnd;
                }

            }

            // Each live piece overlapping the window contributes the part of its absolute span
            // under the window, found through its stretch; pairs come out in layout order.
            for (Interval iv : intervals) {
                double scaleFactor = (iv.endAbsolute - iv.startAbsolute) / (iv.end - iv.start);

                if (iv.deleted)
                    continue;
                if (iv.end <= start) {
                    continue;
                } else if (iv.start >= end) {
                    continue;
                } else if (iv.start <= start && iv.end >= end) {
                    // our range inside iv
                    // --iv--s-------e--iv--
                    ranges.add(iv.startAbsolute + (start - iv.start) * scaleFactor);
                    ranges.add(iv.endAbsolute - (iv.end - end) * scaleFactor);
                } else if (iv.start < start && iv.end >= start && iv.end <= end) {
                    // interval starts before our start and ends inside
                    // -- iv -----s-----e------
                    ranges.add(iv.endAbsolute - (iv.end - start) * scaleFactor);
                    ranges.add(iv.endAbsolute);
                } else if (iv.start >= start && iv.start <= end && iv.end > end) {
                    // interval starts inside our range and ends after it
                    // s------iv------e------
                    ranges.add(iv.startAbsolute);
                    ranges.add((end - iv.start) * scaleFactor + iv.startAbsolute);
                } else if (iv.start >= start && iv.end <= end) {
                    // iv totally inside our range
                    // s----iv here---e
                    ranges.add(iv.startAbsolute);
                    ranges.add(iv.endAbsolute);
                }
            }
        }
        return ranges;
    }

    /**
     * Equality within EPSILON, used to decide when a piece or tail is empty.
     */
    public static boolean isClose(double d1, double d2) {
        return isLittle(d1 - d2);
    }

    public static boolean isLittle(double d) {
        return Math.abs(d) < EPSILON;
    }

    @Override
    public void removeDeletedRange() {
        if (!mDeletedRanges.isEmpty()) {
            mDeletedRanges.remove(mDeletedRanges.size() - 1);
            mZerOneRanges = getRangesInternal();
        }
    }

    private List<Double> getRangesInternal() {
        return getRangesInternal(0.0, 1.0);
    }

    @Override
    public void saveState(Bundle outState) {
        // Only the stack is saved; on restore the constructor rebuilds the cache from it.
        outState.putParcelableArrayList(KEY_DELETED_RANGES, mDeletedRanges);
    }

    /**
     * Clamps both ends into 0..1 before mapping, so the window never reaches outside the view.
     */
    @Override
    public Ranges getRanges(double offsetStart, double offsetEnd) {
        if (offsetStart < 0) {
            offsetStart = 0.0;
        }

        if (offsetEnd > 1) {
            offsetEnd = 1.0;
        }
        if (offsetStart > 1) {
            offsetStart = 1.0;
        }
        if (offsetEnd < 0) {
            offsetEnd = 0.0;
        }

        return Ranges.of(getRangesInternal(offsetStart, offsetEnd));
    }

    @Override
    public Ranges getRanges() {
        return Ranges.of(mZerOneRanges);
    }

    /**
     * Maps a relative position to an absolute one: val times the total kept length, plus the gaps
     * it passes. A gap is passed when the position mapped so far lies past the kept span before
     * it. With ranges 0, 0.2, 0.4, 1.0, the value 0.5 gives 0.5 * 0.8 + 0.2 = 0.6.
     */
    @Override
    public double scale(double val) {
        // Works on the cached full-view spans, so it reflects the latest push or pop.
        List<Double> rr = mZerOneRanges;
        double kept = Ranges.of(rr).getSum();
        double signalLen = 0.0;
        double offset = 0;
        for (int i = 0; i < rr.size(); i += 2) {
            double start = rr.get(i);
            double end = rr.get(i + 1);
            if (i == 0) {
                offset = start;
            }

            // The gap before span i is added only once the position mapped so far lies past the
            // end of span i-1. That position includes the offset from earlier gaps, so gaps are
            // crossed one after another.
            if (i == 0 || val * kept + offset > rr.get(i - 1)) {
                if (i == 0) {
                    offset = start;
                } else {
                    offset += start - rr.get(i - 1);
                }
            }
            // signalLen totals the widths of all spans, whatever val is, and scales val in the
            // result.
            signalLen += end - start;
        }

        return val * signalLen + offset;

    }

    /**
     * Inverse of scale: subtracts the leading start and every gap before val, then divides by the
     * total kept length. With ranges 0, 0.2, 0.4, 1.0, the value 0.6 gives (0.6 - 0.2) / 0.8 =
     * 0.5.
     */
    @Override
    public double unscale(double val) {
        List<Double> rr = mZerOneRanges;
        double signalLen = 0.0;
        double offset = 0;
        boolean inside = false;
        for (int i = 0; i < rr.size(); i += 2) {
            double start = rr.get(i);
            double end = rr.get(i + 1);
            // A span counts once val is strictly past its start, and val is inside when it is also
            // at most its end. So val 0 with a first span starting at 0 is not inside.
            if (val > start) {
                if (i == 0) {
                    offset = start;
                } else {
                    offset += start - rr.get(i - 1);
                }
                if (val <= end) {
                    inside = true;
                }
            }
            signalLen += end - start;
        }

        // Positions in a cut gap, before the first span or after the last give -1, e.g. 0.3 for
        // the ranges above.
        if (!inside) {
            return -1.0;
        }
        return (val - offset) / signalLen;

    }
}
