/*
 * Wraps a native MP3 decoder library behind AudioDecoder. The constructor opens a file and keeps
 * the opaque handle it returns, each instance method passes that handle to a static native
 * function, and close releases it. The library is loaded once, when the class loads, and
 * nativeLoaded records whether loading and init both succeeded.
 */
package de.calbeto.decoders;

public class MPG123 implements AudioDecoder {
	
	public static boolean nativeLoaded = false;
	protected boolean opened = false;
	/**
	 * Zero means there is no native decoder; close resets it to zero, so a second close skips
	 * delete.
	 */
	protected long handle = 0;
	
	static {
		try {
			System.loadLibrary("mpg123");
			init();
			nativeLoaded = true;
		}
		catch(Throwable e) {
			nativeLoaded = false;
		}
	}
	
	protected static native void delete(long handle);
	protected static native float getPosition(long handle);
	protected static native float getDuration(long handle);
	protected static native int getNumChannels(long handle);
	protected static native int readFrame(long handle, short[] buffer);
	protected static native long openFile(String path);
	protected static native int getRate(long handle); // return rate of input file
	protected static native int seek(long handle, float seconds);
	protected static native int init();
    
	public MPG123(String file) {
		super();
		handle = openFile(file);
		opened = handle != 0;
	}

	@Override
	public int seek(float seconds) {
		return seek(handle, seconds);
	}
	
	@Override
	public boolean isOpen() {
		return opened;
	}

	@Override
	public int getRate() {
		return getRate(handle);
	}

	@Override
	public void close() {
		if (handle != 0)
			delete(handle);
		handle = 0;
		opened = false;
	}

	@Override
	public int getNumChannels() {
		return getNumChannels(handle);
	}

	@Override
	public int readFrame(short[] audioData) {
		return readFrame(handle, audioData);
	}

	@Override
	public float getDuration() {
		return getDuration(handle);
	}

	@Override
	public float getPosition() {
		return getPosition(handle);
	}

}
