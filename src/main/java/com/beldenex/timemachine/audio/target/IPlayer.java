/*
 * Playback control: play takes the deleted ranges, position is a double and duration an int, and
 * two listener slots report play state and position changes.
 */
package com.beldenex.timemachine.audio.target;

public interface IPlayer
{
    int getDuration();

    void play(Ranges deleted);

    void pause();

    double getPosition();

    void setPosition(double pos);

    void setOnPlayListener(OnPlayListener p);

    OnPlayListener getOnPlayListener();

    void setOnPlayPositionChangeListener(OnPlayPositionChangeListener p);

    OnPlayPositionChangeListener getOnPlayPositionChangeListener();

    interface OnPlayPositionChangeListener {
        public void onPlayPositionChanged(IPlayer player, double to);
    }

    interface OnPlayListener {
        public void onPlaying(boolean isPlaying);
    }
}
