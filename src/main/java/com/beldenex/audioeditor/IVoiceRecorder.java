/*
 * Contract for a runnable recorder with stop, cancel, pause and resume controls, plus amplitude,
 * state and duration queries.
 */
package com.beldenex.audioeditor;

public interface IVoiceRecorder extends Runnable {

    void stopRecord();

    void cancelRecord();
    
    void pause();

    void resume();

    double getAmplitude();

    double getMaxAmplitude();

    boolean isRecorded();

    long getRecordTime();
}
