/*
 * Feeds 16-bit mono audio at 16 kHz into a native detector through a pool of direct byte buffers.
 * Callers push bytes with incomingAudioBuffer, which packs them into fixed-size buffers and queues
 * each full one on an AudioFlow. A maximum-priority detector thread takes queued buffers and hands
 * each to the native code. start must run before audio is accepted, and stop tears down the thread
 * and the native handle. Detections parsed from JSON go straight to listeners, or in synchronous
 * mode are stored for incomingAudioBufferSync to return. The sync lock guards the handle and the
 * buffer being filled; syncDetect guards stored results and the synchronous wait.
 */
package com.talbemex.dms.internal.readers.audioreader;

import android.util.Log;

import com.talbemex.dms.imported.audioflow.AudioBufferBase;
import com.talbemex.dms.imported.audioflow.AudioBufferFactory;
import com.talbemex.dms.imported.audioflow.AudioFlow;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.ReaderNotify;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioNative extends ReaderNotify
{
	static final private String TAG = "AudioNative";

	static private final int SAMPLE_RATE = 16000;
	/**
	 * Counted in 16-bit samples, because NativeAudioBuffer allocates two bytes for each. Every
	 * buffer is therefore 4096 bytes, or 128 ms at SAMPLE_RATE, and NUM_BUFFERS of them hold about
	 * 20 s (156 × 128 = 19968 ms).
	 */
	static private final int BUFFER_SIZE = 2048;
	static private final int NUM_BUFFERS = 156;

	private AudioFlow flow;
	private final Object sync = new Object();
	private final Object syncDetect = new Object();
	private PayloadCache mCache;
	private boolean synchronousMode;
	private ArrayList<ReadResult> resultsSync;
	/**
	 * Set when queued audio is dropped or the reader is disabled; the detector thread clears it
	 * and resets the native state once before its next buffer.
	 */
	private AtomicBoolean shouldReset;
	/**
	 * Passed to the native side as 1 or 0 before every buffer.
	 */
	private AtomicBoolean shouldIdle;

	/**
	 * Zero means stopped; start, stop and incomingAudioBuffer test and change it only while
	 * holding sync.
	 */
	private long nativeHandle;

	/**
	 * The buffer incomingAudioBuffer is filling. It is kept across calls until full, so one buffer
	 * can span several calls.
	 */
	private AudioBufferBase currentBuffer;

	private DetectorThread detectorThread;

	@SuppressWarnings( "unused" )
	private long totalSamples;

	@SuppressWarnings( "unused" )
	private String decoderName;

	private PerformanceTracker mPerformanceTracker;


	public AudioNative(BaseCaptureReader reader) throws UnsatisfiedLinkError, SecurityException
	{
		super(reader);
		mCache = new PayloadCache();
		synchronousMode = false;
		resultsSync = new ArrayList<ReadResult>();
		shouldReset = new AtomicBoolean(false);
		shouldIdle = new AtomicBoolean(false);

		System.loadLibrary("AudioWatermark");
	}

	/**
	 * With synchronous true, detections are stored for incomingAudioBufferSync instead of going to
	 * listeners.
	 */
	public AudioNative(boolean synchronous) throws UnsatisfiedLinkError, SecurityException
	{
		mCache = new PayloadCache();
		synchronousMode = synchronous;
		resultsSync = new ArrayList<ReadResult>();
		shouldReset = new AtomicBoolean(false);
		shouldIdle = new AtomicBoolean(false);

		System.loadLibrary("AudioWatermark");
	}

	/**
	 * Takes the detections stored since the previous synchronous call, so each is returned once;
	 * null rather than an empty list when there are none.
	 */
	private ArrayList<ReadResult> getResults()
	{
		synchronized (syncDetect)
		{
			ArrayList<ReadResult> ret = resultsSync;
			resultsSync = new ArrayList<ReadResult>();
			return ret.isEmpty() ? null : ret;
		}
	}



	private native long nativeInitialize();
	private native void nativeDeinitialize(long handle);
	private native void nativeEnableDiagnostics(long handle);
	private native void nativeSetIdle(long handle, int value);
	private native void nativeReset(long handle);
	private native void nativeReceiveData(long handle, ByteBuffer data, int length);

	public void configure(String decoder, int numberOfBuffers)
	{
		decoderName = decoder;
	}

	public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
		mPerformanceTracker.setPerformanceStrategy(strategy);
	}
	
	public void start()
	{
		synchronized(sync) {
			if (nativeHandle == 0) {
				// Registered once a start, as stop() unregisters once.
				mPerformanceTracker = Scheduler.getInstance().registerReader("AudioNative",
					Scheduler.ReaderType.Audio,
					BaseReader.PerformanceStrategy.Streaming_Managed,
					Scheduler.ReaderPriority.Realtime);
				totalSamples = 0;
				// A zero handle means the native side failed; the tracker registered just above is
				// then unregistered, so start can be retried.
				nativeHandle = nativeInitialize();
				if (nativeHandle != 0) {
					// The flow is created once and reused by later start calls after stop.
					if (flow == null) {
						flow = new AudioFlow(NUM_BUFFERS, new BufferFactory());
					}
					detectorThread = new DetectorThread();
					detectorThread.setPriority(Thread.MAX_PRIORITY);
					detectorThread.start();
				} else {
					Log.e(TAG, "Native code initialization failed");
					Scheduler.getInstance().unregisterReader(mPerformanceTracker);
				}
			}
		}
	}

	public void stop()
	{
		synchronized(sync) {
			if (nativeHandle != 0) {
				// The detector thread is stopped first, so the native handle is not in use when it
				// is deinitialized below.
				detectorThread.terminate();
				if (currentBuffer != null) {
					// A partly filled buffer is handed back to the flow before flush(), so the
					// next start begins with no buffer held.
					flow.getProducerInterface().putBuffer(currentBuffer);
				}
				currentBuffer = null;
				flow.flush();
				nativeDeinitialize(nativeHandle);
				nativeHandle = 0;

				Scheduler.getInstance().unregisterReader(mPerformanceTracker);
			}
		}
	}


	public boolean dispatchRead()
	{
		return true;
	}

	public void clearCache(){ mCache.clearCache(); }

	@Override
	protected void readerEnable(boolean isEnable)
	{
		synchronized(sync) {
			super.readerEnable(isEnable);
			if ( !isEnable ) {
				// Disabling discards queued audio and makes the detector reset native state, so
				// the next enable does not continue from stale audio.
				shouldReset.set(true);
				if (flow != null) {
					flow.flush();
				}
			}
		}
	}

	private class DetectorThreadRunnable implements Runnable
	{
		@Override
		public void run()
		{
			AudioFlow.Consumer consumer = flow.getConsumerInterface();
			// The loop ends on interrupt or on any exception from runDetector, including one
			// raised inside a blocking dequeue.
			while (!Thread.interrupted())
			{
				try
				{
					runDetector(consumer);
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
	}

	private class DetectorThread extends Thread 
	{
		public DetectorThread()
		{
			super(new DetectorThreadRunnable());
		}


		public void terminate()
		{
			// terminate() retries join() if the calling thread is interrupted, so it returns only
			// after the detector thread has ended.
			interrupt();
			while (true)
			{
				try
				{
					join();
					return;
				}
				catch (InterruptedException ignore)
				{
				}
			}

		}
	}

	private class BufferFactory implements AudioBufferFactory
	{
		@Override
		public AudioBufferBase newInstance()
		{
			return new NativeAudioBuffer(1, BUFFER_SIZE);
		}
	}

	private class NativeAudioBuffer extends AudioBufferBase
	{
		ByteBuffer nativeBuffer;

		public NativeAudioBuffer(int channels, int length)
		{
			super(channels, length);
			// Two bytes per sample per channel, so the one-channel buffers here are 4096 bytes.
			nativeBuffer = ByteBuffer.allocateDirect(channels * length * 2);
		}

		@Override
		public Object getArray()
		{
			return nativeBuffer;
		}
	}
	
	public void incomingAudioBuffer(byte[] data, int length)
	{
		// Before start() there is no tracker; the audio then only gets the log below.
		TimeEntry bufferTimeEntry = (mPerformanceTracker == null) ? null
				: mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);

		synchronized (sync) {
			if (nativeHandle == 0) {
				Log.e(TAG, "native code is not initialized!");
			} else {
				// Example: 5000 bytes into an empty buffer copies 4096, queues that buffer, then
				// puts 904 bytes into a new buffer that stays in currentBuffer.
				int offset = 0;
				AudioFlow.Producer producer = flow.getProducerInterface();
				while (length > 0)
				{
	
					if (currentBuffer == null)
					{
						currentBuffer = producer.getBuffer();
						if (currentBuffer != null) {
							((Buffer)currentBuffer.getArray()).clear();
						}
					}
	
					while (currentBuffer == null) {//we don't want to block, consumer is falling behind
						// No free buffer means the consumer is behind: queued audio is dropped
						// instead of blocking the caller. The native detector is marked for reset
						// because the stream now has a gap.
						shouldReset.set(true);
						flow.flush();
	
	
						currentBuffer = producer.getBuffer();
						if (currentBuffer != null) {
							((Buffer)currentBuffer.getArray()).clear();
						}
					}
	
					ByteBuffer nativeBuffer;
					nativeBuffer = (ByteBuffer) currentBuffer.getArray();
	
					int freeSpace = nativeBuffer.capacity() - nativeBuffer.position();
	
					if (freeSpace > length)
					{
						freeSpace = length;
					}
	
					nativeBuffer.put(data, offset, freeSpace);
	
					if (nativeBuffer.position() == nativeBuffer.capacity()) {
						producer.putBuffer(currentBuffer);
						currentBuffer = null;
					}
	
					offset += freeSpace;
					length -= freeSpace;
					// freeSpace is a byte count; dividing by two turns it into 16-bit samples.
					totalSamples += freeSpace / 2;
				}
	
				if (synchronousMode)
				{
	
					synchronized (syncDetect)
					{
						try
						{
							// The caller waits only when a full buffer is queued; otherwise it
							// returns at once with what was detected since the previous call.
							if (flow.getConsumerInterface().peek() != null)
							{
								// The wait is woken by the notify in runDetector's finally, which
								// runs after each buffer even when processing throws.
								syncDetect.wait();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
	
					}
				}
			}
		}

		if (bufferTimeEntry != null) {
			mPerformanceTracker.endOperation(bufferTimeEntry);
		}
	}

	public List<ReadResult> incomingAudioBufferSync(byte[] data, int length)
	{
		incomingAudioBuffer(data, length);
		return getResults();
	}

	@Override
	public void notifyOfReadResults(List<ReadResult> results)
	{
		// fire the listeners
		for (ReadResult r : results)
		{
			// Each read is reported to Metrics before the listeners are called.
			Metrics.getInstance().reportReadMetric(r.getDecodedPayload());
		}
		super.notifyOfReadResults(results);
	}

	/**
	 * Each array entry with a nonzero "detect" becomes its own one-item result list. mCache
	 * decides whether that payload counts as a new read. Malformed JSON is logged and the whole
	 * string is dropped.
	 */
	private void parseResultString(String s) {
		try
		{
			JSONArray jarr = new JSONArray(s);


			for (int i = 0; i < jarr.length(); ++i) {
				JSONObject jo = (JSONObject)jarr.get(i);

				boolean detect = jo.getInt("detect") == 0 ? false : true;

				if (detect) {
					String cpmpath = jo.getString("cpm_path");


					Payload dmsPayload = new Payload(cpmpath);
					ArrayList<ReadResult> results = new ArrayList<ReadResult>();
					results.add(new ReadResult(dmsPayload, null, mCache.isNewRead(dmsPayload)));

					// Synchronous mode adds to the stored list, which the next synchronous call
					// takes.
					if(synchronousMode) {
						saveResults(results);
					} else {
						notifyOfReadResults(results);
					}

				}
			}

		} catch (JSONException e) {
			Log.e(TAG, "Invalid JSON data returned from native detector");
			return;
		} 
	}

	private void runDetector(AudioFlow.Consumer consumer) throws Exception
	{
		try{
			TimeEntry waitingTimeEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Waiting, 0);
	
			AudioBufferBase buff = consumer.dequeueBuffer();
	
			ByteBuffer audiodata = (ByteBuffer)buff.getArray();
	
			((Buffer)audiodata).rewind(); 
	
			// compareAndSet clears the flag in the same step, so several requests made before this
			// point cause one reset.
			if (shouldReset.compareAndSet(true, false))
			{
				nativeReset(nativeHandle);
			}
	
			mPerformanceTracker.endOperation(waitingTimeEntry);

			TimeEntry readingTimeEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading,
					bufferLengthToMilliseconds(audiodata.remaining()));
	
			nativeSetIdle(nativeHandle, shouldIdle.get() ? 1 : 0);
	
			nativeReceiveData(nativeHandle, audiodata, audiodata.remaining());
	
			mPerformanceTracker.endOperation(readingTimeEntry);

			consumer.returnBuffer(buff);

		}
		finally
		{
			if (synchronousMode){
				synchronized (syncDetect)
				{
					syncDetect.notify();
				}
			}
		}
	}

	// 16-bit mono samples: two bytes per sample
	private long bufferLengthToMilliseconds(int length) {
		// Example: 4096 bytes / 32000 bytes per second = 0.128 s, giving 128 ms.
		float seconds = length / (SAMPLE_RATE * 2.0F);
		return (long)(seconds*1000);
	}
	
	private void saveResults(ArrayList<ReadResult> results){
		synchronized (syncDetect)
		{
			resultsSync.addAll(results);
		}
    }

}
