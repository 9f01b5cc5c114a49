/*
 * Supplies amplitude chart drawables, one dynamic and one static, each tied to a given
 * deleted-ranges model.
 */
package com.beldenex.timemachine.audio.target;

public interface IAmplitude
{
    AmplitudeDrawable getDynamicAmplitudeDrawable(IDeletedRanges delRanges);
	
	AmplitudeDrawable getStaticAmplitudeDrawable(IDeletedRanges delRanges);
}
