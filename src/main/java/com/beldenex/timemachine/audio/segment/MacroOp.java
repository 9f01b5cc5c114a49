/*
 * Groups several operations into one undoable step. init binds the macro and then any child not
 * yet bound. redo runs the children in array order and undo runs them in reverse, each joining the
 * children's deltas into one. Parcelling writes a count followed by each child, and the parcel
 * constructor reads them back the same way.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MacroOp extends AbsOp {

    public static final Parcelable.Creator<MacroOp> CREATOR = new Parcelable.Creator<MacroOp>() {
        public MacroOp createFromParcel(Parcel in) {
            return new MacroOp(in);
        }

        public MacroOp[] newArray(int size) {
            return new MacroOp[size];
        }
    };

    private final IOp[] mOperations;

    public MacroOp(Parcel source) {
        int size = source.readInt();
        IOp[] operations = new IOp[size];
        for (int i = 0; i < size; i++) {
            // Children are read with the class loader of this package's OpStack, so their own
            // CREATOR fields can be found.
            operations[i] = source.readParcelable(OpStack.class.getClassLoader());
        }
        mOperations = operations;
    }

    @Override
    protected MediaSegmentManager getSegmentManager() {
        return (MediaSegmentManager) super.getSegmentManager();
    }

    @Override
    public void init(ISegmentManager segmentManager) {
        super.init(segmentManager);
        for (IOp op : mOperations) {
            // Children already bound are skipped, so this path inits each child at most once.
            if (!op.isInited()) {
                op.init(segmentManager);
            }
        }
    }

    public MacroOp(IOp[] operations) {
        mOperations = operations;
    }

    /**
     * Nothing to resolve here: the macro owns no segments, only its children.
     */
    @Override
    protected void onInit() {
    }

    @Override
    public ISegmentManager.IDelta undo() {
        List<ISegmentManager.ISegmentDelta> segmentDeltaList = new ArrayList<>();
        List<ISegmentManager.IDividerDelta> dividerDeltaList = new ArrayList<>();
        // Reverse order: with ops A then B, B is undone first, so each child sees the state it
        // left after its redo.
        for (int i = 0; i < mOperations.length; i++) {
            ISegmentManager.IDelta delta = mOperations[mOperations.length - 1 - i].undo();
            Collections.addAll(segmentDeltaList, delta.getSegmentDeltas());
            Collections.addAll(dividerDeltaList, delta.getDividerDeltas());
        }
        return Delta.of(
                segmentDeltaList.toArray(new ISegmentManager.ISegmentDelta[segmentDeltaList.size()]),
                dividerDeltaList.toArray(new ISegmentManager.IDividerDelta[dividerDeltaList.size()])
        );
    }

    @Override
    public ISegmentManager.IDelta redo() {
        List<ISegmentManager.ISegmentDelta> segmentDeltaList = new ArrayList<>();
        List<ISegmentManager.IDividerDelta> dividerDeltaList = new ArrayList<>();
        // Array order; an empty macro returns a delta with empty arrays.
        for (IOp op : mOperations) {
            ISegmentManager.IDelta delta = op.redo();
            Collections.addAll(segmentDeltaList, delta.getSegmentDeltas());
            Collections.addAll(dividerDeltaList, delta.getDividerDeltas());
        }
        return Delta.of(
                segmentDeltaList.toArray(new ISegmentManager.ISegmentDelta[segmentDeltaList.size()]),
                dividerDeltaList.toArray(new ISegmentManager.IDividerDelta[dividerDeltaList.size()])
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOperations.length);
        for (IOp op : mOperations) {
            // Each child is written with its class name, which readParcelable in the parcel
            // constructor relies on.
            dest.writeParcelable(op, 0);
        }
    }
}
