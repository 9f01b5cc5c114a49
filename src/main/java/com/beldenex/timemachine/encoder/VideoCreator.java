/*
 * Java front for a native encoder library: loading the class loads the library, each instance sets
 * up native state, createVideo hands a VideoDescription to native code, and finalization tears the
 * native state down.
 */
package com.beldenex.timemachine.encoder;

import java.nio.ByteBuffer;

public class VideoCreator {
	/**
	 * No Java code in this class reads or writes this field.
	 */
	private ByteBuffer nativePrivates;

	static {
		System.loadLibrary("tm-encoder-native");
	}
	
	public VideoCreator() {
		initializeNatives();
	}
	
	@Override
	protected void finalize() {
		finalizeNatives();
	}

	private native void initializeNatives();
	private native void finalizeNatives();
	public native void createVideo(VideoDescription description) throws LogicException, FileAccessException;
	public native void throwLogicException() throws LogicException;
	public native void throwFileAccessException() throws FileAccessException;
	public native void throwOutOfMemoryError();
}
