/*
 * Extends segment managers with an export-readiness check, a two-flag status callback and a
 * duration setter.
 */
package com.beldenex.timemachine.audio.segment;

public interface IMediaSegmentManager extends ISegmentManager {

    boolean isReadyToExport();

    void onStatusGot(boolean smth, boolean smthTwo);

    void setDuration(int duration);
}
