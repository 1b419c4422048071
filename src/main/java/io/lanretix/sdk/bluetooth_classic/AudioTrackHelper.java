/*
 * Plays 16-bit mono PCM through an AudioTrack from packets that a producer hands over with
 * addBytesToInput. A single high-priority thread moves queued packets from the synchronised input
 * list into an output list that only it uses, and trims that list to a fixed depth by dropping the
 * oldest packets. It then writes them to the track. Encoded mode writes everything left as soon as
 * packets arrive, while non-encoded mode writes one packet per period. The constructor builds the
 * track, starts the thread and begins playback, in that order; stop() ends the thread and releases
 * the track, and play() rebuilds both.
 */
package io.lanretix.sdk.bluetooth_classic;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class AudioTrackHelper {
	
	private static final String TAG = "AudioTrackHelper";
	
	//Maximum number of packets kept in the encoded pipeline.
	private final int bufferSizeEncoded = 2;
	
	//Maximum number of packets kept in the non-encoded pipeline.
	private final int bufferSizeNonEncoded = 30;
	
	//This is the period of passage of the data In the "Non-Encoded Pipeline" it is 14ms.
	//32000[Hz] * 1[channel] * 2[sample byte] * 14[ms]/1000 = 896
	private final int writeRatePeriodMillisNonEncoded = 14;
	/**
	 * Read and updated only by the playing thread to pace non-encoded writes.
	 */
	private long lastRecordedTimeNonEncoded = SystemClock.uptimeMillis();

	/**
	 * Volatile because play() and stop() write it from the caller's thread while the playing
	 * thread loops on it.
	 */
	private volatile boolean toPlay = true;
	
	/**
	 * Shared with producers and guarded by its own monitor; the playing thread empties it in one
	 * locked step.
	 */
	private final LinkedList<byte[]> inputBytesArrayList = new LinkedList<byte[]>();
	/**
	 * Touched only by the playing thread, so it needs no lock.
	 */
	private final LinkedList<byte[]> outputBytesArrayList = new LinkedList<byte[]>();
	
	private Runnable playingRunnable;
	private Thread playingThread;
	private AudioTrack audioTrack;
	private int audioTrackBufferSize;
	private boolean isApi23 = false;
	
	public AudioTrackHelper(int audioTrackBufferSize) {
		
		this.audioTrackBufferSize = audioTrackBufferSize;
		
		//I'm using this because writeBytesToAudioTrack needs a WRITE_NON_BLOCKING parameter,
		//and so I check if i'm on Api < 23
		if(Build.VERSION.SDK_INT >= 23)
		{
			isApi23 = true;
		}
		else
		{
			isApi23 = false;
		}
		
		// The track must exist before the thread writes to it and before play() starts it.
		setupAudioPlayback();
		startThread();
		play();
		
	}
	
	private void setupAudioPlayback()
	{
		try {
			
			// Defaults to 32 kHz; when Opus is supported the rate comes from OpusController
			// instead.
			int samplingRate = 32000;
			if(OpusController.getInstance().doesFirmwareVersionSupportOpusEncoding())
			{
				samplingRate = OpusController.getInstance().getSamplingRate();
				audioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						samplingRate,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						audioTrackBufferSize,
						//MODE_STREAM since we want to write continuously to the buffer
						AudioTrack.MODE_STREAM);
			}
			else
			{
				audioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						samplingRate,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						audioTrackBufferSize,
						AudioTrack.MODE_STREAM);
			}
			
			
		}catch( Exception e ) {
			// On failure the trace is printed and audioTrack keeps its previous value, null on the
			// first call.
			e.printStackTrace();
		}
	}
	
	private void startThread()
	{
		playingRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				// The mode is chosen once, when the thread starts, and holds until the thread
				// ends.
				if(OpusController.getInstance().doesFirmwareVersionSupportOpusEncoding())
				{
					handleEncodedStream();
				}
				else
				{
					handleNonEncodedStream();
				}
			}
		};
		playingThread = new Thread(playingRunnable);
		// Maximum priority helps the loop keep the track fed without gaps.
		playingThread.setPriority(Thread.MAX_PRIORITY);
		playingThread.start();
	}
	
	private void handleEncodedStream()
	{
		// Spins without sleeping and writes only when the input list had packets on that pass.
		while(toPlay)
		{
			if(inputBytesArrayList.size() > 0)
			{
				synchronized(inputBytesArrayList)
				{
					outputBytesArrayList.addAll(inputBytesArrayList);
					inputBytesArrayList.clear();
				}
				writeBytesToAudioTrackEncoded(outputBytesArrayList);
			}
		}
	}
	
	private void handleNonEncodedStream()
	{
		while(toPlay)
		{
			if(inputBytesArrayList.size() > 0)
			{
				synchronized(inputBytesArrayList)
				{
					outputBytesArrayList.addAll(inputBytesArrayList);
					inputBytesArrayList.clear();
				}
			}
			
			// The check is strictly greater, so writes are at least 15 ms apart; one packet per
			// write.
			if(SystemClock.uptimeMillis() - lastRecordedTimeNonEncoded > writeRatePeriodMillisNonEncoded)
			{
				lastRecordedTimeNonEncoded = SystemClock.uptimeMillis();
				writeBytesToAudioTrackNonEncoded(outputBytesArrayList);
			}
		}
	}
	
	public void addBytesToInput(byte[] bytesToWrite)
	{
		synchronized(inputBytesArrayList)
		{
			// Stores the array reference itself, not a copy, appended in arrival order.
			inputBytesArrayList.add(bytesToWrite);
		}
	}
	
	@SuppressLint("NewApi")
	private void writeBytesToAudioTrackEncoded(LinkedList<byte[]> outputBytesArrayList)
	{
		final int maxNumberOfElements = bufferSizeEncoded;
		final int numberOfElementsInList = outputBytesArrayList.size();
		
		int numberOfElementsToRemove = 0;
		// Example: with 5 packets queued and a limit of 2, the 3 oldest are dropped and 2 are
		// written.
		if(numberOfElementsInList > maxNumberOfElements )
			numberOfElementsToRemove = numberOfElementsInList - maxNumberOfElements;

		Log.d(TAG,"#TEST# #AudioTrackHelper# Number of elements in the list: " + numberOfElementsInList);
		Log.d(TAG,"#TEST# #AudioTrackHelper# Number of removed elements: " + numberOfElementsToRemove);
		
		for( int i = 0; i < numberOfElementsToRemove; i++ )
		{
			try {
				//Remove Older elements
				outputBytesArrayList.removeFirst();
			}catch (NoSuchElementException e) {
				e.printStackTrace();
			}
		}
		
		byte[] bytesToWrite;
		// The bound is read once, before items are removed, so every queued packet is written.
		for( int i = 0, numberOfElementsToWrite = outputBytesArrayList.size(); i < numberOfElementsToWrite; i++ )
		{
			bytesToWrite = null;
			try {
				//Remove Oldest element
				bytesToWrite = outputBytesArrayList.removeFirst();
			}catch (NoSuchElementException e) {
				e.printStackTrace();
			}
			
			long beforeAudioTrackWrite = SystemClock.uptimeMillis();
			if(bytesToWrite != null)
			{
				// The non-blocking write overload exists only from API 23; it returns without
				// waiting for room in the track's buffer, whereas the older overload may block.
				if( isApi23 )
				{
					audioTrack.write(bytesToWrite, 0, bytesToWrite.length, AudioTrack.WRITE_NON_BLOCKING);
				}
				else
				{
					audioTrack.write(bytesToWrite, 0, bytesToWrite.length);
				}
			}
			long afterAudioTrackWrite = SystemClock.uptimeMillis();
			Log.d(TAG,"#TEST# #AudioTrackHelper# AudioTrack.write() delay: " + (afterAudioTrackWrite - beforeAudioTrackWrite));
		}
		
		
	}
	
	@SuppressLint("NewApi")
	private void writeBytesToAudioTrackNonEncoded(LinkedList<byte[]> outputBytesArrayList)
	{
		final int maxNumberOfElements = bufferSizeNonEncoded;
		final int numberOfElementsInList = outputBytesArrayList.size();
		
		int numberOfElementsToRemove = 0;
		// Example: 32 packets queued against a limit of 30 drops the 2 oldest, writes 1 and leaves
		// 29.
		if(numberOfElementsInList > maxNumberOfElements)
			numberOfElementsToRemove = numberOfElementsInList - maxNumberOfElements;

		Log.d(TAG,"#TEST# #AudioTrackHelper# Number of elements in the list: " + numberOfElementsInList);
		Log.d(TAG,"#TEST# #AudioTrackHelper# Number of removed elements: " + numberOfElementsToRemove);
		

		for( int i = 0; i < numberOfElementsToRemove; i++ )
		{
			try {
				//Remove Older elements
				outputBytesArrayList.removeFirst();
			}catch (NoSuchElementException e) {
				e.printStackTrace();
			}
		}
		
		byte[] bytesToWrite = null;
		if(outputBytesArrayList.size() > 0)
		{
			try {
				//Remove Oldest element
				bytesToWrite = outputBytesArrayList.removeFirst();
			}catch (NoSuchElementException e) {
				e.printStackTrace();
			}
		}
		
		//Test switch: when enabled, writes silence during every other second
		boolean toTestInsertingSilence = false;
		if(toTestInsertingSilence && (long)(SystemClock.uptimeMillis()/1000.0) % 2 == 0)
		{
			bytesToWrite = new byte[960];
		}
		
		long beforeAudioTrackWrite = SystemClock.uptimeMillis();
		if(bytesToWrite != null)
		{
			if( isApi23 )
			{
				audioTrack.write(bytesToWrite, 0, bytesToWrite.length, AudioTrack.WRITE_NON_BLOCKING);
			}
			else
			{
				audioTrack.write(bytesToWrite, 0, bytesToWrite.length);
			}
		}
		long afterAudioTrackWrite = SystemClock.uptimeMillis();
		Log.d(TAG,"#TEST# #AudioTrackHelper# AudioTrack.write() delay: " + (afterAudioTrackWrite - beforeAudioTrackWrite));
	}
	
	public void play() {
		// After stop() the playing thread ends and the track is released, so both are made anew.
		if(!toPlay)
		{
			try {
				// Waiting for the old thread to finish ensures two loops never write to the track
				// at once.
				playingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setupAudioPlayback();
			toPlay = true;
			startThread();
		}
		toPlay = true;
		if(!OpusController.getInstance().doesFirmwareVersionSupportOpusEncoding())
		{
			// Sets the playback rate to the 32 kHz rate the non-encoded stream uses.
			audioTrack.setPlaybackRate(32000);
		}
		audioTrack.play();
	}
	
	public void stop() {
		// Clearing the flag ends the playing thread's loop. play() starts a new thread on a new
		// track.
		toPlay = false;
		// A released AudioTrack cannot be played again, so play() constructs a new one.
		audioTrack.stop();
		audioTrack.release();
	}
	
}
