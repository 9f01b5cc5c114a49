/*
 * The deleted parts of a track: mapping positions both ways, adding and removing ranges, querying
 * ranges in a span, and saving to a Bundle.
 */
package com.beldenex.timemachine.audio.target;

import android.os.Bundle;

public interface IDeletedRanges
{
    double scale(double pos);

    double unscale(double pos);

    Ranges getRanges();

    void addDeletedRange(double relLeftMarker, double relRightMarker);

    void removeDeletedRange();

    Ranges getRanges(double start, double end);

    void saveState(Bundle outState);
}
