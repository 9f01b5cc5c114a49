/*
 * Base for an operation bound to a segment manager after it is created: init stores the manager
 * and then runs the subclass hook onInit, and isInited reports whether that binding has happened.
 * getSegmentManager casts the stored manager, so init must receive an AbsSegmentManager.
 */
package com.beldenex.timemachine.audio.segment;

abstract class AbsOp implements IOp {

    private ISegmentManager mSegmentManager;

    @Override
    public boolean isInited() {
        return mSegmentManager != null;
    }

    @Override
    public void init(ISegmentManager segmentManager) {
        mSegmentManager = segmentManager;
        onInit();
    }

    protected AbsSegmentManager getSegmentManager() {
        return (AbsSegmentManager) mSegmentManager;
    }

    protected abstract void onInit();
}
