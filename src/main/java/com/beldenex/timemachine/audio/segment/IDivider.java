/*
 * Declares a boundary with left and right neighbouring segments: its offset, id, position queries
 * and movement. The negative id constants are reserved, and MediaSegmentManager uses
 * ID_FREE_VERSION for one divider.
 */
package com.beldenex.timemachine.audio.segment;

public interface IDivider {

    long ID_FREE_VERSION = -5;

    long ID_LEFT = -1;
    long ID_LEFT_HELP = -3;
    long ID_RIGHT = -2;
    long ID_RIGHT_HELP = -4;


    double getOffset();

    void remove();

    void moveAbsolute(double offset);

    void move(double offset);

    long getId();

    ISegment getLeftSegment();

    ISegment getRightSegment();

    boolean isFirst();

    boolean isLast();

    boolean isVirtual();

    boolean hasLeftSegment();
    boolean hasRightSegment();

    boolean isBlocked();
}
