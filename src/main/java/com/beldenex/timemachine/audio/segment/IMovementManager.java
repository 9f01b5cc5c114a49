/*
 * Declares left and right movement queries for a divider beside a segment, and a move that returns
 * a long.
 */
package com.beldenex.timemachine.audio.segment;

public interface IMovementManager {

    double getMoveLeft(IDivider divider, ISegment segment);

    double getMoveRight(IDivider divider, ISegment segment);

    long move(IDivider divider, double offset, ISegment segment);
}
