/*
 * Exposes one double value through getSafeSize.
 */
package com.beldenex.timemachine.audio.segment;

public interface ISaveSize {
    double getSafeSize();
}
