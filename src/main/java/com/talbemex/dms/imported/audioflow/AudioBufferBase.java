package com.talbemex.dms.imported.audioflow;

/**
 * Base of the pooled audio buffers: a number of channels and a length in frames.
 */
public abstract class AudioBufferBase {

	/** Number of interleaved channels */
	private int numChannels;

	/** Length in frames (samples per channel) */
	private int bufferSize;

	/**
	 * Both values are stored as given, with no range check; only the channel count has a getter
	 * here.
	 */
	public AudioBufferBase(int numChannels, int bufferSize) {
		this.numChannels = numChannels;
		this.bufferSize = bufferSize;
	}

	/** Get a data buffer containing samples */
	public abstract Object getArray();

	public int getNumChannels() {
		return numChannels;
	}
}
