package com.talbemex.dms.imported.audioflow;

/**
 * Audio buffer with an array of shorts
 *
 */
public class AudioBufferShort extends AudioBufferBase {
	
	/** Buffer of samples */
	private short[] buffer;

	/** Construct an audio buffer with a set of shorts */
	public AudioBufferShort(int numChannels, int bufferSize) {
		super(numChannels, bufferSize);
		// Samples are interleaved by frame, so the array holds numChannels * bufferSize shorts,
		// e.g. 2 channels of 512 frames take 1024.
		buffer = new short[numChannels * bufferSize];
	}

	/** Get a data buffer containing samples */
	public Object getArray () {
		return buffer;
	}
	
	public short getSample(int channel, int index) {
		// Frame index picks the block of channels and channel the slot inside it; no bounds check
		// beyond the array's own.
		return (buffer[getNumChannels()*index+channel]);
	}
	
	public void setSample(int channel, int index, short value) {
		buffer[getNumChannels()*index+channel] = value;
	}
}
