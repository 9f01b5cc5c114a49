/*
 * Declares a span between left and right dividers with offsets, length, division at a relative or
 * absolute offset, deletion and an id.
 */
package com.beldenex.timemachine.audio.segment;

public interface ISegment {

    double getLeftOffset();

    double getRightOffset();

    double getLength();

    void divide(double offset);

    void divideAbsolute(double offset);

    void delete();

    boolean canDelete();

    long getId();

    IDivider getLeftDivider();

    IDivider getRightDivider();
}
