/*
 * Parcelable snapshot of a segment manager, held in a Bundle under a single key. It holds an id,
 * the op history, and the segment/divider chain flattened into parallel arrays. save builds the
 * snapshot by walking the live chain, and of reads it back, returning null when the bundle or key
 * is absent.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class SegmentManagerState implements Parcelable {
    private static final String KEY = "segmentManagerState";

    public final long id;
    public final OpStack opStack;
    /**
     * Segment and divider ids alternate here, starting with a segment; offsets holds only the
     * divider positions, in the same left-to-right order.
     */
    public final long[] ids;
    public final double[] offsets;

    private SegmentManagerState(long id, OpStack opStack, long[] ids, double[] offsets) {
        this.id = id;
        this.opStack = opStack;
        this.ids = ids;
        this.offsets = offsets;
    }

    public static void save(Bundle bundle, long id, OpStack opStack, IDivider leftDivider) {
        // Walks the chain from left to right, alternating segments and dividers,
        // until the virtual right-most divider is reached
        ArrayList<Long> idsList = new ArrayList<>();
        ArrayList<Double> offsetsList = new ArrayList<>();
        IDivider divider = null;
        ISegment segment = leftDivider.getRightSegment();

        // The starting left divider and the closing virtual divider are not recorded. With
        // segments s0 and s1 split by divider d1, ids is [s0, d1, s1] and offsets is [offset of
        // d1]. If the first segment already ends at a virtual divider, ids holds just that
        // segment.
        do {
            if (segment != null) {
                idsList.add(segment.getId());
                divider = segment.getRightDivider();
                segment = null;
            } else {
                idsList.add(divider.getId());
                offsetsList.add(divider.getOffset());
                segment = divider.getRightSegment();
                divider = null;
            }
        } while (divider == null || !divider.isVirtual());

        long[] ids = new long[idsList.size()];
        int i = 0;
        for (Long chainId : idsList) {
            ids[i++] = chainId;
        }

        double[] offsets = new double[offsetsList.size()];
        i = 0;
        for (Double offset : offsetsList) {
            offsets[i++] = offset;
        }

        bundle.putParcelable(KEY, new SegmentManagerState(id, opStack, ids, offsets));
    }

    public static SegmentManagerState of(Bundle savedState) {
        if (savedState != null && savedState.containsKey(KEY)) {
            return savedState.getParcelable(KEY);
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in createFromParcel: id, op stack, id array,
        // offset array.
        dest.writeLong(this.id);
        dest.writeParcelable(this.opStack, 0);
        dest.writeLongArray(this.ids);
        dest.writeDoubleArray(this.offsets);
    }

    public static final Creator<SegmentManagerState> CREATOR = new Creator<SegmentManagerState>() {
        @Override
        public SegmentManagerState[] newArray(int size) {
            return new SegmentManagerState[size];
        }

        @Override
        public SegmentManagerState createFromParcel(Parcel source) {
            return new SegmentManagerState(source.readLong(),
                    (OpStack) source.readParcelable(SegmentManagerState.class.getClassLoader()),
                    source.createLongArray(),
                    source.createDoubleArray());
        }
    };
}
