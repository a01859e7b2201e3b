package de.calbeto.decoders;

/**
 * Decoder for one input file that fills short sample buffers frame by frame and seeks by a float
 * position.
 */
public interface AudioDecoder {

	/**
	 * close decoder
	 */
	public void close();

	/**
	 * @return number of channels
	 */
	public int getNumChannels();

	/**
	 * 
	 * @return sample rate of input file
	 */
	public int getRate(); 

	/**
	 * 
	 * @param audioData buffer for the decoded audio data
	 */
	public int readFrame(short[] audioData);

	/**
	 * 
	 * @param pos position to seek to in the input file
	 */
	public int seek(float pos); 

	/**
	 * 
	 * @return current position
	 */
	public float getPosition();

	/**
	 * 
	 * @return duration of input file
	 */
	public float getDuration();

	/**
	 * 
	 * @return if the decoder is open
	 */
	public boolean isOpen();
	
}
