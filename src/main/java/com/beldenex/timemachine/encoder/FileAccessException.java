package com.beldenex.timemachine.encoder;

/**
 * Unchecked exception that also carries the name of the file whose access failed; the name may be
 * null.
 */
public class FileAccessException extends RuntimeException {
	private static final long serialVersionUID = -1292947937767025590L;
	
	private String filename;

	/**
	 * Constructs a new {@code FileAccessException} that includes the current stack trace.
	 * 
	 * @param what a message describing the error.
	 * @param filename the name of the file being accessed
	 */
	public FileAccessException(String what, String filename) {
		super(what);
        this.filename = filename;
	}
	
	public String getFilename() {
        return filename;
	}
}
