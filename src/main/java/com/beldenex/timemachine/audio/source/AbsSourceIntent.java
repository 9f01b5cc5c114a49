/*
 * Base for audio source choices: keeps a title string resource id, a caller-chosen id and the
 * application context, which subclasses use to build launch intents without holding on to an
 * Activity.
 */
package com.beldenex.timemachine.audio.source;

import android.content.Context;

abstract class AbsSourceIntent implements ISourceIntent {

    private final int mTitle;
    private final int mId;
    private final Context mContext;

    AbsSourceIntent(Context context, int title,  int id) {
        mContext = context.getApplicationContext();
        mTitle = title;
        mId = id;
    }

    @Override
    public int getTitle() {
        return mTitle;
    }

    @Override
    public int getId() {
        return mId;
    }

    Context getContext(){
        return mContext;
    }
}
