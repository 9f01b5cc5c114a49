/*
 * Test activity that shows the start options fragment with two fixed options in a frame layout. It
 * also holds a path for loading a cached cropped image through Glide on a background task into an
 * ImageView.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.async.AsyncTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class TestActivity extends AnLibActivity {
    private Uri mUri;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Builds the option list with BY_PRO and CREATE_AUDIO, and shows it with InfoType.COMMON
        // under the tag "wdw".
        ArrayList<Option> options = Option.of(Option.BY_PRO, Option.CREATE_AUDIO);
        addFragment("wdw", StartOptionsFragment.newInstance(options, InfoActivity.InfoType.COMMON), R.id.act_audio_frame_layout_start_options);
    }

    /**
     * Replaces the content view with a bare ImageView, and creates that view before the task
     * starts so onPostExecute has a target.
     */
    private void initGlide() {
        mImageView = new ImageView(this);
        mUri = Uri.fromFile(new File("/storage/emulated/0/Android/data/com.beldenex.timemachine/cache/croppedImage.jpg"));
        new TaskGlide(this).execute();

        setContentView(mImageView);
    }

    public class TaskGlide extends AsyncTask<Void, Void, Drawable> {

        private final Context mContext;

        public TaskGlide(Context context){

            mContext = context;
        }
        @Override
        protected Drawable doInBackground(Void... params) {
            // Loads the fixed cached image file through Glide.
            final File file = new File("/storage/emulated/0/Android/data/com.beldenex.timemachine/cache/croppedImage.jpg");
            final Uri uri = Uri.fromFile(file);
            // into(50, 50) returns a FutureTarget whose get() blocks this background thread until
            // the 50×50 drawable is ready.
            FutureTarget<GlideDrawable> futureTarget =
                    Glide.with(mContext).load(uri).into(50, 50);
            try {
                return futureTarget.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // Reached only after an interruption or a load failure, which leaves the ImageView
            // with a null drawable.
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            mImageView.setImageDrawable(drawable);
        }
    }
}
