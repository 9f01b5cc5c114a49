/*
 * Holds an ordered, fixed set of ISourceIntent entries and looks them up by numeric id or by exact
 * class. Factory methods build entries with constant ids, and getAudioInstance and
 * getVideoInstance choose which ones a screen offers, in the order getSources returns them.
 * saveSource and restoreSource persist the chosen entry as its id in a Bundle.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class Sources {
    private static final String KEY_SOURCE_INTENT_ID = "sourceIntentId";

    /**
     * Ids must stay unique within one instance, since getSource(int) returns the first match and
     * only the id is saved.
     */
    private static final int ID_RECORD = 0;
    private static final int ID_TEST = 1;
    private static final int ID_MP3 = 2;
    private static final int ID_EDITOR = 3;
    private static final int ID_VIDEO = 4;

    private final ISourceIntent[] mIntents;

    private Sources(final Context context, final ISourceIntent[] intents) {
        mIntents = intents;
    }

    public static Sources getVideoInstance(final Context context) {
        return new Sources(context, new ISourceIntent[]{
                editor(context),
                mp3(context)
        });
    }

    @NonNull
    public static EditorSourceIntent editor(Context context) {
        return new EditorSourceIntent(context, ID_EDITOR);
    }

    public static Sources getAudioInstance(final Context context) {
        return new Sources(context, new ISourceIntent[]{
                record(context),
                mp3(context)
        });
    }

    @NonNull
    public static AudioSourceIntent mp3(Context context) {
        return new AudioSourceIntent(context, ID_MP3);
    }

    @NonNull
    public static VideoSourceIntent video(final Context context) {
        return new VideoSourceIntent(context, ID_VIDEO);
    }

    public static ISourceIntent record(final Context context) {
        return new RecordSourceIntent(context, ID_RECORD);
    }

    /**
     * Returns the internal array itself, so changes to it change later lookups.
     */
    public ISourceIntent[] getSources() {
        return mIntents;
    }

    /**
     * Throws instead of returning null when no entry has the id.
     */
    public ISourceIntent getSource(final int id) {
        for (final ISourceIntent intent : mIntents) {
            if (intent.getId() == id) {
                return intent;
            }
        }
        throw new IllegalArgumentException("No source intent with id " + id);
    }

    /**
     * Matches the exact runtime class via equals, so a subclass of aClass isn't found.
     */
    public ISourceIntent getSource(final Class<? extends ISourceIntent> aClass) {
        for (final ISourceIntent intent : mIntents) {
            if (intent.getClass().equals(aClass)) {
                return intent;
            }
        }
        throw new IllegalArgumentException("No source intent with id " + aClass.getName());
    }

    public void saveSource(final Bundle outState, final ISourceIntent sourceIntent) {
        outState.putInt(KEY_SOURCE_INTENT_ID, sourceIntent.getId());
    }

    /**
     * Returns null when nothing was saved; a saved id absent from this instance, such as ID_RECORD
     * (0) restored into a video instance, throws from getSource.
     */
    public ISourceIntent restoreSource(final Bundle savedInstanceState) {
        return savedInstanceState.containsKey(KEY_SOURCE_INTENT_ID)
                ? getSource(savedInstanceState.getInt(KEY_SOURCE_INTENT_ID)) : null;
    }

}
