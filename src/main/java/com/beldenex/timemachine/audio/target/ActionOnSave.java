/*
 * Lists what to do after a save: close, export or nothing.
 */
package com.beldenex.timemachine.audio.target;

public enum ActionOnSave {
	CLOSE, EXPORT, NONE
}
