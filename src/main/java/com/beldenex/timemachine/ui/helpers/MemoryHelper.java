package com.beldenex.timemachine.ui.helpers;

import android.os.Debug;

public class MemoryHelper {

    /**
     * Returns the ratio of the estimated bitmap size to the memory
     * still available to the application.
     * @param width Width for which to compute a scale factor.
     * @param height Height for which to compute a scale factor.
     * @return The estimated bitmap size divided by the available memory.
     */
    public static int getBitmapScale(long width, long height){
        // Compute returned bitmap size
        long bytesPerPixel = 180;
        long reqSize = width * height * bytesPerPixel;

        // Check memory available
        long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
        // The pad is at least 4 MB or 10% of maxMemory, whichever is larger. With a 64 MB heap
        // that is 6.4 MB.
        long heapPad = (long) Math.max(4*1024d*1024d, Runtime.getRuntime().maxMemory()*0.1);
        long heapSize = Runtime.getRuntime().maxMemory();

        // Integer division truncates, so 0 means the estimate fits in the remaining headroom. No
        // headroom left gives Integer.MAX_VALUE: nothing fits.
        if (heapSize - (nativeHeapSize + heapPad) <= 0) {
            return Integer.MAX_VALUE;
        }
        return (int) (reqSize / (heapSize - (nativeHeapSize + heapPad)));
    }
}
