/*
 * Callbacks for recording start, stop with the resulting file, errors and elapsed seconds.
 */
package com.beldenex.audioeditor;

import java.io.File;

public interface RecordListener {

    void onRecordStart();

    void onRecordStop(final File file);

    void onRecordError(final String errorMessage);

    void setSeconds(long seconds);
}
