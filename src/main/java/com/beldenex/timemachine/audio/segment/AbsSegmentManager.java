/*
 * Keeps an undoable chain that runs from a virtual left divider at offset 0, through alternating
 * segments and dividers, to a virtual right divider at offset 1. Segments and dividers are also
 * indexed by id in maps. Every edit becomes an op that is pushed onto the op stack and applied
 * through the same path as redo; the resulting delta goes to segment listeners and the new
 * undo/redo state goes to op stack listeners. Subclasses fill the space between the two helper end
 * segments in initWorkSegments, and a second constructor rebuilds a saved chain from ids and
 * offsets.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Bundle;

import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbsSegmentManager implements ISegmentManager {

    /**
     * Id-indexed lookup of live segments. The linked chain holds the order, and these maps answer
     * membership checks.
     */
    protected final Map<Long, ISegment> mSegments = new HashMap<Long, ISegment>();
    private final Map<Long, IDivider> mDividers = new HashMap<Long, IDivider>();
    /**
     * Copy-on-write sets let a listener add or remove listeners while a notification is in
     * progress, and adding the same listener twice keeps only one entry.
     */
    private final CopyOnWriteArraySet<ISegmentManager.OnSegmentChangeListener> mListeners = new CopyOnWriteArraySet<ISegmentManager.OnSegmentChangeListener>();
    private final CopyOnWriteArraySet<ISegmentManager.OnOpStackListener> mOpStackListeners = new CopyOnWriteArraySet<ISegmentManager.OnOpStackListener>();
    private final VirtualDivider mLeftDivider;
    private final VirtualDivider mRightDivider;
    protected final OpStack mOpStack;
    /**
     * A single counter feeds both createSegment and createDivider, so segments and dividers share
     * one id sequence.
     */
    protected long mId = 1;

    protected AbsSegmentManager() {
        mOpStack = new OpStack();
        mOpStack.init(this);
        mLeftDivider = new VirtualDivider(this, IDivider.ID_LEFT, 0);
        mLeftDivider.setLeftSegment(null);
        mRightDivider = new VirtualDivider(this, IDivider.ID_RIGHT, 1);
        mRightDivider.setRightSegment(null);
        // A fresh manager starts with both helper segments and with whatever initWorkSegments
        // builds, and it sends no silent flag and no divider place (-1.0).
        initLinking(false, -1.0);
    }

    /**
     * Rebuilds the chain from saved state without calling initLinking; any helper segments must
     * already be part of restoredIds. The id counter is restored, so new ids continue after the
     * saved ones.
     */
    protected AbsSegmentManager(long id, OpStack opStack, long[] restoredIds, double[] restoredOffsets) {
        mId = id;
        mOpStack = opStack;
        mOpStack.init(this);
        mLeftDivider = new VirtualDivider(this, IDivider.ID_LEFT, 0);
        mLeftDivider.setLeftSegment(null);
        mRightDivider = new VirtualDivider(this, IDivider.ID_RIGHT, 1);
        mRightDivider.setRightSegment(null);
        rememberDivider(mLeftDivider);
        rememberDivider(mRightDivider);
        AbsDivider d = mLeftDivider;
        Segment s = null;
        boolean isSegment = true;
        // restoredIds alternates segment, divider, segment, and so on, ending with a segment. A
        // divider at index i takes restoredOffsets[i / 2]; for example, ids [s1, d1, s2, d2, s3]
        // give d1 offsets[0] and d2 offsets[1].
        for (int i = 0; i < restoredIds.length; i++) {
            if (isSegment) {
                // The maps hold no entries yet, so this creates a new segment carrying the saved
                // id.
                s = getOrCreateSegment(restoredIds[i]);
                SegmentUtils.link(d, s);
                rememberSegment(s);
                isSegment = false;
            } else {
                d = getOrCreateDivider(restoredIds[i]);
                SegmentUtils.getDivider(d).setOffset(restoredOffsets[i / 2]);
                SegmentUtils.link(s, d);
                rememberDivider(d);
                isSegment = true;
            }
        }
        // The last restored segment is closed off against the virtual right divider.
        SegmentUtils.link(s, mRightDivider);
    }

    /**
     * Builds the fixed ends of the chain. A helper segment lies between the virtual left divider
     * and a helper divider at 0, and another lies between a helper divider at 1 and the virtual
     * right divider, so both helpers start with zero length.
     */
    protected void initLinking(boolean silent, double dividerPlace) {
        Segment helpLeftSegment = createSegment();
        AbsDivider helpLeftDivider = new Divider(this, IDivider.ID_LEFT_HELP, 0);
        SegmentUtils.link(mLeftDivider,
                helpLeftSegment,
                helpLeftDivider);
        Segment helpRightSegment = createSegment();
        AbsDivider helpRightDivider = new Divider(this, IDivider.ID_RIGHT_HELP, 1);
        SegmentUtils.link(helpRightDivider,
                helpRightSegment,
                mRightDivider);

        // The work segments are created before the ends are registered in the maps, while the
        // helper dividers are already linked.
        initWorkSegments(helpLeftDivider, helpRightDivider, silent, dividerPlace);

        rememberDivider(helpLeftDivider);
        rememberDivider(helpRightDivider);
        rememberSegment(helpLeftSegment);
        rememberSegment(helpRightSegment);
        rememberDivider(mLeftDivider);
        rememberDivider(mRightDivider);
    }

    /**
     * Links a new segment between two existing dividers and registers it, but registers neither
     * divider.
     */
    protected Segment createConnectingSegment(AbsDivider leftDivider,
                                              AbsDivider rightDivider) {
        Segment s = createSegment();
        SegmentUtils.link(leftDivider,
                s,
                rightDivider);
        rememberSegment(s);
        return s;
    }

    @Override
    public void change(IMediaSegment segment, IAttachment attachment) {
    }

    @Override
    public IDivider getDivider(long id) {
        // Returns null for an unknown id, whereas getDividerInternal throws.
        return mDividers.containsKey(id) ? getDividerInternal(id) : null;
    }

    @Override
    public ISegment getSegment(long id) {
        return mSegments.containsKey(id) ? getSegmentInternal(id) : null;
    }

    @Override
    public IDivider getLeftDivider() {
        return mLeftDivider;
    }

    @Override
    public IDivider getRightDivider() {
        return mRightDivider;
    }

    @Override
    public Iterable<ISegment> getIterableSegments() {
        // Each call to iterator() walks the live chain from the first segment next to the virtual
        // left divider and follows right links until it runs out. It includes zero-length helper
        // segments, unlike getSegmentList.
        return new Iterable<ISegment>() {

            @Override
            public Iterator<ISegment> iterator() {
                return new Iterator<ISegment>() {

                    private ISegment mCurrSegment = mLeftDivider.getRightSegment();

                    @Override
                    public boolean hasNext() {
                        return mCurrSegment != null;
                    }

                    @Override
                    public ISegment next() {
                        ISegment result = mCurrSegment;
                        // Stops after the segment bordering the virtual right divider, because the
                        // constructors set that divider's right segment to null.
                        mCurrSegment = mCurrSegment.getRightDivider().getRightSegment();
                        return result;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Override
    public void saveState(Bundle outState) {
        // Saves the id counter, the op stack and the left virtual divider, which is the start of
        // the chain.
        SegmentManagerState.save(outState, mId, mOpStack, mLeftDivider);
    }

    @Override
    public void addOnOpStackChangeListener(OnOpStackListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        mOpStackListeners.add(listener);
    }

    @Override
    public void removeOnOpStackChangeListener(OnOpStackListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        mOpStackListeners.remove(listener);
    }

    @Override
    public void addOnSegmentChangeListener(OnSegmentChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        mListeners.add(listener);
    }

    @Override
    public void removeOnSegmentChangeListener(OnSegmentChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        mListeners.remove(listener);
    }

    @Override
    public void reset() {
        resetInternal(false, -1.0);
    }

    protected void resetInternal(boolean silent, double dividerPlace) {
        // Drops all history and every registered segment and divider, then rebuilds the ends and
        // the work segments as a new manager would.
        mOpStack.reset();
        mSegments.clear();
        mDividers.clear();

        initLinking(silent, dividerPlace);
    }

    @Override
    public void divide(ISegment segment, double offset) {
        if (segment == null) {
            throw new IllegalArgumentException("Segment cannot be null");
        }
        checkHasSegment(segment);
        // Rejects offsets outside the closed range [0, 1]; both ends are accepted.
        if (offset < 0 || offset > 1) {
            throw new IllegalArgumentException("Offset must be [0.0; 1.0]");
        }
        doOp(Ops.divide(this, segment, offset));
    }

    @Override
    public boolean canRedo() {
        return mOpStack.getRedoOp() != null;
    }

    @Override
    public void redo() {
        IOp op = mOpStack.getRedoOp();
        if (op == null) {
            throw new IllegalStateException("Can not redo");
        }
        redoOp(op);
    }

    @Override
    public boolean canUndo() {
        return mOpStack.getUndoOp() != null;
    }

    @Override
    public void undo() {
        IOp op = mOpStack.getUndoOp();
        if (op == null) {
            throw new IllegalStateException("Can not undo");
        }
        undoOp(op);
    }


    /**
     * Checks the target against the offsets of the two neighbouring dividers, with both limits
     * inclusive, then applies the move as a single undoable op.
     */
    void moveDivider(IDivider divider, double offset) {
        checkHasDivider(divider);
        if (offset < divider.getLeftSegment().getLeftDivider().getOffset()
                || offset > divider.getRightSegment().getRightDivider().getOffset()) {
            throw new IllegalArgumentException("Cannot moveAbsolute divider after/before neighboring dividers" + offset + " " + divider.getLeftSegment().getLeftDivider().getOffset() + " " + divider.getRightSegment().getRightDivider().getOffset());
        }
        doOp(Ops.move(this, divider, offset));
    }

    @Override
    public void moveDividers(List<IDivider> dividers, List<Double> offsets) {
        // Membership is checked before the size check, so an unknown divider is reported even when
        // the list is empty.
        for (IDivider divider : dividers) {
            checkHasDivider(divider);
        }
        if (dividers.size() != offsets.size() || offsets.size() == 0) {
            throw new IllegalArgumentException("Cannot moveAbsolute all dividers");
        }
        // Only the first and last targets are bounded, and here the bounds are strict: with a left
        // neighbour at 0.2, a first target of 0.2 is rejected.
        if (offsets.get(0) <= dividers.get(0).getLeftSegment().getLeftDivider().getOffset()
                || offsets.get(offsets.size() - 1) >= dividers.get(dividers.size() - 1).getRightSegment().getRightDivider().getOffset()) {
            throw new IllegalArgumentException("Cannot moveAbsolute dividers after/before neighboring dividers");
        }
        List<IOp> opList = new ArrayList<IOp>();
        for (int i = 0; i < dividers.size(); i++) {
            opList.add(Ops.move(this, dividers.get(i), offsets.get(i)));
        }
        // Wrapping all moves in one macro puts them on the stack as a single undo step.
        doOp(Ops.macro(opList.toArray(new IOp[opList.size()])));
    }

    void removeDivider(IDivider divider) {
        checkHasDivider(divider);
        doOp(Ops.remove(this, divider));
    }

    void deleteSegment(ISegment segment) {
        checkHasSegment(segment);
        doOp(Ops.delete(this, segment));
    }

    /**
     * Redo and undo both pass the delta that the stack returns to the segment listeners before
     * reporting the new undo/redo availability.
     */
    private void redoOp(IOp op) {
        fireChanges(mOpStack.redo(op));
        fireOpStackChange();
    }

    private void undoOp(IOp op) {
        fireChanges(mOpStack.undo(op));
        fireOpStackChange();
    }

    public void doOp(IOp op) {
        // A new op goes on the stack first and is then executed through redo, so it runs by the
        // same path as a later redo.
        mOpStack.addOp(op);
        redoOp(op);
    }

    private void fireOpStackChange() {
        // Availability is computed once, so every listener sees the same pair.
        boolean canRedo = canRedo();
        boolean canUndo = canUndo();
        for (OnOpStackListener l : mOpStackListeners) {
            l.onOpStackChanged(canUndo, canRedo);
        }
    }

    protected abstract void initWorkSegments(AbsDivider leftDivider, AbsDivider rightDivider, boolean silent,
                                             double dividerPlace);

    protected void fireChanges(ISegmentManager.IDelta delta) {
        for (ISegmentManager.OnSegmentChangeListener listener : mListeners) {
            listener.onSegmentChanges(delta);
        }
    }

    /**
     * Returns a divider with the next shared id; the caller must register it with rememberDivider.
     */
    Divider createDivider() {
        return new Divider(this, mId++);
    }

    Divider getDividerInternal(long id) {
        IDivider d = mDividers.get(id);
        if (d == null) {
            throw new IllegalStateException("No divider with id " + id);
        }
        return SegmentUtils.getDivider(d);
    }

    /**
     * A missing id creates a new, unregistered divider with exactly that id; rememberDivider is
     * still needed.
     */
    Divider getOrCreateDivider(long id) {
        IDivider d = mDividers.get(id);
        if (d == null) {
            d = new Divider(this, id);
        }
        return SegmentUtils.getDivider(d);
    }

    protected Segment createSegment() {
        return new Segment(this, mId++);
    }

    protected Segment getSegmentInternal(long id) {
        ISegment s = mSegments.get(id);
        if (s == null) {
            throw new IllegalStateException("Not segment with id " + id);
        }
        return SegmentUtils.getSegment(s);
    }

    /**
     * Like getOrCreateDivider, this creates the segment under the given id without registering it.
     */
    protected Segment getOrCreateSegment(long id) {
        ISegment s = mSegments.get(id);
        if (s == null) {
            s = new Segment(this, id);
        }
        return SegmentUtils.getSegment(s);
    }

    void checkHasSegment(ISegment segment) {
        if (!hasSegment(segment)) {
            throw new IllegalStateException("There is not such segment in chain");
        }
    }

    void checkHasDivider(IDivider divider) {
        if (!hasDivider(divider)) {
            throw new IllegalStateException("There is no such segment in chain");
        }
    }

    boolean hasDivider(IDivider divider) {
        // Membership goes by id only, so any divider object whose id is registered passes.
        return mDividers.containsKey(divider.getId());
    }

    void rememberDivider(IDivider divider) {
        mDividers.put(divider.getId(), divider);
    }

    void forgetDivider(IDivider divider) {
        mDividers.remove(divider.getId());
    }

    boolean hasSegment(ISegment segment) {
        return mSegments.containsKey(segment.getId());
    }

    void rememberSegment(ISegment segment) {
        mSegments.put(segment.getId(), segment);
    }

    void forgetSegment(ISegment segment) {
        mSegments.remove(segment.getId());
    }

    private class SegmentComparator implements Comparator<ISegment> {

        @Override
        public int compare(ISegment lhs, ISegment rhs) {
            // Multiplying the difference by Float.MAX_VALUE makes any nonzero difference saturate
            // when cast to int. For example, 0.2 - 0.5 = -0.3 becomes Integer.MIN_VALUE (before)
            // and +0.3 becomes Integer.MAX_VALUE (after), while equal offsets give 0.
            return (int) ((lhs.getLeftOffset() - rhs.getLeftOffset()) * Float.MAX_VALUE);
        }
    }

    public Map<Long, ISegment> getSegments() {
        // Exposes the live map, so callers see later changes and can modify it.
        return mSegments;
    }

    @Override
    public List<ISegment> getSegmentList() {
        // Builds the list from the id map rather than the chain, then orders it by left offset.
        List<ISegment> rawSegmentList = new ArrayList<>(mSegments.values());
        List<ISegment> resultList = new ArrayList<>();
        for (ISegment segment : rawSegmentList) {
            if (Double.compare(segment.getLength(), 0D) != 0) {//skip zero-length segments
                resultList.add(segment);
            }
        }
        Collections.sort(resultList, new SegmentComparator());
        return resultList;
    }

    @Override
    public List<IAttachment> getAttachments() {
        return mOpStack.getAttachmentStack();
    }

    void mergeLast() {
        // Lets the op stack merge its most recent entries and notifies segment listeners with the
        // delta it returns; op stack listeners are not called.
        fireChanges(mOpStack.mergeLast());
    }
}
