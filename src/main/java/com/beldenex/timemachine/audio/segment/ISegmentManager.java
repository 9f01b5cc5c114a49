/*
 * The public contract for editing a chain of segments and dividers. It covers moving dividers,
 * dividing, changing attachments, undo and redo, lookup by id and saving state to a Bundle.
 * Segment-change listeners receive an IDelta grouping segment and divider entries. Op-stack
 * listeners receive the current undo and redo availability.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Bundle;

import com.beldenex.timemachine.audio.segment.attachment.IAttachment;

import java.util.List;

public interface ISegmentManager {

    long ID_FIRST_USER = -100;
    /**
     * Zero marks an id not yet assigned; DivideSegmentOp checks for it to decide whether to create
     * a divider and segment or get them by id.
     */
    long ID_INVALID = 0;
    long ID_LAST_USE = -1;

    void moveDividers(List<IDivider> dividers, List<Double> offsets);

    void reset();

    void undo();

    void redo();

    boolean canUndo();

    boolean canRedo();

    void change(IMediaSegment segment, IAttachment attachment);

    void divide(ISegment leftSegment, double offset);

    List<ISegment> getSegmentList();

    Iterable<ISegment> getIterableSegments();

    void saveState(Bundle outState);

    void addOnSegmentChangeListener(OnSegmentChangeListener listener);

    void removeOnSegmentChangeListener(OnSegmentChangeListener listener);

    void addOnOpStackChangeListener(OnOpStackListener listener);

    void removeOnOpStackChangeListener(OnOpStackListener listener);

    List<IAttachment> getAttachments();

    IDivider getLeftDivider();

    IDivider getRightDivider();

    IDivider getDivider(long id);

    ISegment getSegment(long id);

    interface OnOpStackListener {
        void onOpStackChanged(boolean canUndo, boolean canRedo);
    }

    interface OnSegmentChangeListener {
        void onSegmentChanges(IDelta deltas);
    }

    interface IDelta {
        ISegmentDelta[] getSegmentDeltas();

        IDividerDelta[] getDividerDeltas();
    }

    /**
     * Segment entries add DELETED and UNDELETED to the three types dividers share; the ops here
     * fill changed and removed entries with the bounds from before the edit.
     */
    interface ISegmentDelta {
        int ADDED = 0;
        int CHANGED = 1;
        int REMOVED = 2;
        int DELETED = 3;
        int UNDELETED = 4;

        long getSegmentId();

        double getLeftOffset();

        double getRightOffset();

        int getDeltaType();
    }

    interface IDividerDelta {
        int ADDED = 0;
        int CHANGED = 1;
        int REMOVED = 2;

        long getDividerId();

        double getOffset();

        int getDeltaType();
    }
}
