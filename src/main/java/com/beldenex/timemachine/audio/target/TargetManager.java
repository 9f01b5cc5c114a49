/*
 * Moves one audio target through the states NEW, INITING, INITED, COMMITING and CLOSED, and lets
 * each public call run only in the right state. init starts an InitTask on the thread pool, and
 * inited takes that task's result and stores the player, amplitude and target. commit starts a
 * CommitTask over the target file. Its callback, commited, either returns to INITED or closes,
 * depending on ActionOnSave. getPlayer and getAmplitude work only in INITED. close cancels a
 * pending init and invalidates the player and amplitude it holds.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import java.io.File;

public class TargetManager implements ITargetManager {

    /**
     * States are only ever compared for equality; their numeric order carries no meaning.
     */
    private static final int CLOSED = 5;
    private static final int COMMITING = 3;
    private static final int INITED = 2;
    private static final int INITING = 1;
    private static final int NEW = 0;

    private ActionOnSave mActionOnSave;
    private Amplitude mAmplitude;
    protected CommitTask mCommitTask;
    private InitTask mInitTask;
    private Player mPlayer;
    private int mState = NEW;
    private Target mTarget;
    private final Context mContext;

    protected TargetManager(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Each call builds a new manager; no instance is shared between callers.
     */
    public static ITargetManager getInstance(Context context) {
        return new TargetManager(context);
    }

    public void setActionOnSave(ActionOnSave actionOnSave) {
        this.mActionOnSave = actionOnSave;
    }

    public ActionOnSave getActionOnSave() {
        return this.mActionOnSave;
    }

    public void init(Uri targetUri, OnTargetInitListener onTargetInitListener) {
        initInternal(targetUri, onTargetInitListener);
    }

    /**
     * In INITED, init reports completion at once without starting a new task. INITING, COMMITING
     * and CLOSED all throw, so a closed manager cannot be initialised again.
     */
    private void initInternal(Uri targetUri, OnTargetInitListener onTargetInitListener) throws IllegalStateException {
        if (this.mState == INITED) {
            onTargetInitListener.onInitCompleted();
        } else if (this.mState != NEW) {
            throw new IllegalStateException("Already inited or initing");
        } else {
            this.mState = INITING;
            // Every target is written to the same private "temp" file that getFile returns.
            this.mInitTask = new InitTask(this.mContext, this, targetUri, getFile(), onTargetInitListener);
            this.mInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            onTargetInitListener.onInitStart();
        }
    }

    Target getTarget() {
        return this.mTarget;
    }

    private File getFile() {
        // Every target shares the single file "temp" in the app-private "audio" directory.
        return new File(this.mContext.getDir("audio", Context.MODE_PRIVATE), "temp");
    }

    /**
     * The state switches to COMMITING before the task starts, so a second commit made while this
     * one runs throws. onCommitStart fires only after the task has been submitted.
     */
    public void commit(Ranges ranges, File dst, OnTargetCommitedListener listener, File copyFileDst) {
        if (this.mState != INITED) {
            throw new IllegalStateException("Already commited or commiting");
        }
        this.mState = COMMITING;
        onCommit(ranges, dst, listener, copyFileDst);
        listener.onCommitStart();
    }

    /**
     * The CommitTask reads the target's file and writes dst, plus copyFileDst when one is given;
     * its result comes back through commited.
     */
    protected void onCommit(Ranges ranges, File dst, final OnTargetCommitedListener listener, File copyFileDst) {
        this.mCommitTask = new CommitTask(new CommitTask.CommitingListener() {
            @Override
            public void onCommited(CommitTask.CommitTaskResult result) {
                TargetManager.this.commited(result, listener);
            }
        }, ranges, getTarget().file, dst, copyFileDst);
        this.mCommitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * A result is ignored unless the state is still COMMITING; for example, a close during the
     * commit discards it.
     */
    void commited(CommitTask.CommitTaskResult result, OnTargetCommitedListener listener) {
        if (this.mState == COMMITING) {
            if (result.exception == null) {
                // With a save action other than NONE, the manager closes and invalidates its
                // player and amplitude. With NONE, it returns to INITED so the user can keep
                // editing and commit again.
                if (this.mActionOnSave != ActionOnSave.NONE) {
                    this.mState = CLOSED;
                    this.mPlayer.invalidate();
                    this.mAmplitude.invalidate();
                } else {
                    this.mState = INITED;
                }
                // When the commit also made a copy, a short toast shows the copy's absolute path.
                if (result.resultCopy != null) {
                    Toast.makeText(this.mContext, this.mContext.getString(R.string.audio_encoder_success_message, result.resultCopy.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                }
                listener.onCommited(Uri.fromFile(result.result));
                return;
            }
            // A failed commit always goes back to INITED, so commit may be called again.
            this.mState = INITED;
            listener.onCommitError(result.exception);
        }
    }

    /**
     * close sets CLOSED unconditionally. cancel(false) lets an init already running finish, but
     * inited then ignores its result because the state is no longer INITING.
     */
    public void close() {
        this.mState = CLOSED;
        if (this.mInitTask != null) {
            this.mInitTask.cancel(false);
            this.mInitTask = null;
        }
        if (this.mPlayer != null) {
            this.mPlayer.invalidate();
            this.mPlayer = null;
        }
        if (this.mAmplitude != null) {
            this.mAmplitude.invalidate();
            this.mAmplitude = null;
        }
    }

    public IPlayer getPlayer() {
        if (this.mState == INITED) {
            return this.mPlayer;
        }
        throw new IllegalStateException("Cannot create player before inited");
    }

    public IAmplitude getAmplitude() {
        if (this.mState == INITED) {
            return this.mAmplitude;
        }
        throw new IllegalStateException("Cannot create ampliture before inited");
    }

    /**
     * The state becomes INITED whether or not the task failed; the player, amplitude and target
     * are stored only on success.
     */
    void inited(InitTask.InitTaskResult result, OnTargetInitListener listener) {
        if (this.mState == INITING) {
            this.mState = INITED;
            if (result.exception == null) {
                this.mPlayer = result.player;
                this.mAmplitude = result.amplitude;
                this.mTarget = result.target;
                listener.onInitCompleted();
                return;
            }
            listener.onInitError(result.exception);
        }
    }

    public boolean isInitialized() {
        return this.mState == INITED;
    }
}
