package com.talbemex.dms.imported.audioflow;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The AudioFlow object implements a mechanism for decoupled transfer of audio data between clients (producers), and detectors (consumers).
 * The transfer takes place in a buffer holding a block of audio data.
 * We use buffers for three reasons:
 *	1) Detectors work on blocks of data (windows) so they need to buffer
 *	2) Microphones provide chunks of data and we don't want to bother the kernel for each sample -- so we buffer microphone data
 *	3) In theory, detectors performance could be improved by multiplexing the work across multiple processors.
 */
public class AudioFlow {
	
	/** Number of audio buffers managed by this object */
	private int numBuffers;
	
	/** Ready buffers */
	private LinkedBlockingQueue<AudioBufferBase> ready;

	/** Waiting buffers */
	private LinkedBlockingQueue<AudioBufferBase> waiting;
	
	/** Producer side interface */
	private Producer producer = new Producer();
	
	/** Consumer side interface */
	private Consumer consumer = new Consumer();

	/** Construct a new audio flow object */
	public AudioFlow (int numBuffers, AudioBufferFactory factory) {
		// Init state
		this.numBuffers = numBuffers;
		// Allocate all the buffers upfront to avoid any dependency on garbage collection later
		ready = new LinkedBlockingQueue<AudioBufferBase>(); 
		// With zero or negative numBuffers no buffer exists and the producer always gets null.
		for (int i = 0; i < this.numBuffers; i++) {
			AudioBufferBase buff = factory.newInstance();
			ready.add(buff);
		}
		// Waiting queue holds audio buffers waiting to be handled by the consumer
		waiting = new LinkedBlockingQueue<AudioBufferBase>();
	}
	
	/** Get the producer side interface */
	public Producer getProducerInterface() {
		return producer;
	}
	
	/** Get the consumer side interface */
	public Consumer getConsumerInterface() {
		return consumer;
	}

	/** Return all waiting buffers to the ready queue */
	public void flush() {
		// Only buffers still queued are recovered; any held by the producer or consumer stay out
		// until returned, so ready plus waiting can be below numBuffers.
		waiting.drainTo(ready);
	}
	
	/** Get the number of ready buffers */
	public int getNumReadyBuffers() {
		return (ready.size());
	}

	/** Get the number of waiting buffers */
	public int getNumWaitingBuffers() {
		return (waiting.size());
	}
	
	/** Get the number of buffers managed by this object */
	public int getNumBuffers() {
		return (numBuffers);
	}
	
	/** Producer interface */
	public class Producer {
		public AudioBufferBase getBuffer() {
			// Returns null at once when every buffer is in use, so the producer must handle null
			// rather than expect to block.
			return (ready.poll());
		};
		public void putBuffer(AudioBufferBase buffer) {
			waiting.add(buffer);
		};
	}

	/** Consumer interface */
	public class Consumer {
		public AudioBufferBase dequeueBuffer() throws InterruptedException {
			// Blocks until a buffer is waiting; only this call waits on the queue.
			return (waiting.take());
		};
		public void returnBuffer(AudioBufferBase buffer) {
			ready.add(buffer);
		};
		public AudioBufferBase peek() throws InterruptedException {
			// Never blocks despite the declared exception and returns null when nothing is
			// waiting.
			return (waiting.peek());
		};
	}

}
