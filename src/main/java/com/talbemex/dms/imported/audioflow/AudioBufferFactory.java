package com.talbemex.dms.imported.audioflow;

/**
 * Makes the buffers of an audio flow's pool.
 */
public interface AudioBufferFactory {
	/**
	 * Returns one buffer for the pool on each call.
	 */
	AudioBufferBase newInstance();
}
