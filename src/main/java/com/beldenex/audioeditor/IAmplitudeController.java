/*
 * Contract for a polled source of amplitude samples that can be started, stopped and cleared.
 */
package com.beldenex.audioeditor;

public interface IAmplitudeController {

    void fill(int[] array);

    int getMax();

    void start();

    void stop();

    void clear();
}
