package com.beldenex.timemachine.audio;

/**
 * Four constants with no fields or behaviour; only their names and order tell them apart.
 */
public enum OnDeleteProjectAction {
    NO,
    OPEN_AUDIO,
    NEW_AUDIO,
    EXIT,
}
