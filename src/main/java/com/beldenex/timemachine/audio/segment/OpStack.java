/*
 * Keeps the undo/redo history of segment edits as a list of ops plus a cursor. Ops before the
 * cursor are applied and ops at or after it can be redone. Callers fetch an op with getRedoOp or
 * getUndoOp and pass it to redo or undo, which move the cursor and apply the op. The manager
 * passed to init is not parceled, so after restoring from a parcel, init must run before any
 * restored op is redone or undone.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

import java.util.ArrayList;
import java.util.List;

class OpStack implements Parcelable {
    private final ArrayList<IOp> mOps;
    /**
     * Cursor into mOps, ranging from 0 to mOps.size(); the op at mCurrentOp - 1 is the most
     * recently applied one.
     */
    private int mCurrentOp;

    private AbsSegmentManager mSegmentManager;

    OpStack() {
        mOps = new ArrayList<>();
    }

    private OpStack(ArrayList<IOp> ops, int currentOp) {
        mOps = ops;
        mCurrentOp = currentOp;
    }

    void init(AbsSegmentManager segmentManager) {
        mSegmentManager = segmentManager;
    }

    void reset() {
        mOps.clear();
        mCurrentOp = 0;
    }

    /**
     * A new op drops the redo tail first, so nothing undone can be redone once a new edit is
     * recorded; the op is only stored here, and the caller still applies it through redo.
     */
    void addOp(IOp op) {
        if (mCurrentOp < mOps.size()) {
            mOps.subList(mCurrentOp, mOps.size()).clear();
        }

        mOps.add(op);
    }

    IOp getRedoOp() {
        return mCurrentOp < mOps.size() ? mOps.get(mCurrentOp) : null;
    }

    IOp getUndoOp() {
        return mCurrentOp > 0 ? mOps.get(mCurrentOp - 1) : null;
    }

    /**
     * The op is not checked against the cursor, so callers pass getRedoOp() here and getUndoOp()
     * to undo. Ops restored from a parcel are bound to the manager lazily, on first use.
     */
    ISegmentManager.IDelta redo(IOp op) {
        if (!op.isInited()) {
            op.init(mSegmentManager);
        }
        // The cursor is moved before op.redo() runs, so it has already advanced if the op throws.
        mCurrentOp++;

        return op.redo();
    }

    ISegmentManager.IDelta undo(IOp op) {
        if (!op.isInited()) {
            op.init(mSegmentManager);
        }
        mCurrentOp--;

        return op.undo();
    }

    /**
     * Needs at least two applied ops before the cursor. With ops [A, B, C] and cursor 3, C and B
     * are undone (cursor 1), addOp truncates the list to [A], appends macro(B, C), and redo brings
     * the cursor to 2.
     */
    ISegmentManager.IDelta mergeLast() {
        IOp last = mOps.get(mCurrentOp - 1);
        IOp preLast = mOps.get(mCurrentOp - 2);

        undo(last);
        undo(preLast);

        IOp op = Ops.macro(new IOp[]{preLast, last});
        addOp(op);

        return redo(op);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the cursor, then the count, then each op; createFromParcel reads them back in
        // this same order.
        dest.writeInt(this.mCurrentOp);
        dest.writeInt(this.mOps.size());
        for (IOp op : mOps) {
            dest.writeParcelable(op, 0);
        }
    }

    public static final Creator<OpStack> CREATOR = new Creator<OpStack>() {
        @Override
        public OpStack[] newArray(int size) {
            return new OpStack[size];
        }

        @Override
        public OpStack createFromParcel(Parcel source) {
            int currentOp = source.readInt();

            int size = source.readInt();
            ArrayList<IOp> ops = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                ops.add(source.<IOp>readParcelable(OpStack.class.getClassLoader()));
            }

            return new OpStack(ops, currentOp);
        }
    };

    /**
     * Scans every op in the list, including ops past the cursor that are only redoable, and keeps
     * non-null attachments in list order.
     */
    List<IAttachment> getAttachmentStack() {
        List<IAttachment> attachments = new ArrayList<>();
        for (IOp op : mOps) {
            if (op instanceof ChangeAttachmentOp) {
                IAttachment attachment = ((ChangeAttachmentOp) op).getAttachment();
                if (attachment != null) {
                    attachments.add(attachment);
                }
            }
        }

        return attachments;
    }
}
