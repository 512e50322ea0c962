/*
 * Trims an MP4 read from a content descriptor to a time window and writes the result to a file.
 * transcode parses the movie with mp4parser and moves the start and end to sync-sample times of
 * the track that has them. It then crops every track to the matching sample range and rebuilds the
 * container with DefaultMp4Builder. Along the way it records rotation, width and height in
 * inherited fields. Progress reaches 20% after parsing and 22% after cropping, and the last 78% is
 * spread over the bytes written through ProgressReportingChannel. A false listener or progress
 * check at any checkpoint ends the work with false.
 */
package com.raldator.android.data.impl;

import android.content.res.AssetFileDescriptor;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.raldator.android.media.mp4.Mp4Utils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.common.protocol.TLVideoQuality;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;
import java.util.List;

public class LocalContentVideoTrimProcessor extends ContentTransferRequestBase
{	
	public LocalContentVideoTrimProcessor(ContentDataItem.ProcessorConfig config, String localUri, LocalContent content)
	{
		super(config, localUri, content);
		// The output is written as an MP4 container, so the type is fixed here.
		mimeType = "video/mp4";
	}
	
	
	/**
	 * Returns true once the file is fully written. Returns false when a check stops the job or the
	 * source cannot be opened. Parse and write errors propagate as IOException or
	 * RuntimeException.
	 */
	@Override	
	public boolean transcode(File destinationFile, AssetFileDescriptor srcFileDesc, long startPositionMillis, long endPositionMillis, TLVideoQuality outputQuality) throws IOException 
	{
		FileInputStream in = null;
	    FileChannel out = null;
	    FileChannel inChan = null;
	    FileOutputStream fos = null;
		
	    try 
	    {
        	// This check runs before any I/O, so a job that is already stopped opens nothing.
        	if(!listener.onProgressCheck(true, false))
        		return false;
	
    		try
    		{
    			in = srcFileDesc.createInputStream();
    		}
    		catch(Exception e)
    		{
    			TLALogger.warn("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - createInputStream[" + content.sourceUri + "] failed", e);
    			listener.onError("[" + tag + "] createInputStream failed");
    			return false;
    		}        

    		try
    		{
    			inChan = in.getChannel();
    		}
    		catch(Exception e)
    		{
    			TLALogger.warn("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - getChannel[" + content.sourceUri + "] failed", e);
    			listener.onError("[" + tag + "] getChannel failed");
    			return false;
    		}  
    		
    	    // The movie reads its samples through inChan, so the channel has to stay open until
    	    // the container is written; the finally block closes it only after the output.
    	    Movie movie = MovieCreator.build(new FileDataSourceImpl(inChan));
    	    if(!listener.onProgressCheck(true, false))
        		return false;
    	    
            if(!reportProgress(0.2))
            	return false;
            
    	    // Movie-level rotation is read first, and a track matrix can supply a value later only
    	    // while this one is not positive.
    	    rotation = Mp4Utils.getRotation(movie.getMatrix());
    	    TLALogger.debug("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - movie.rotation=" + rotation);
    	    
    	    List<Track> tracks = movie.getTracks();
    	    // The tracks are taken out and re-added below as cropped copies, so the rebuilt movie
    	    // holds only trimmed tracks.
    	    movie.setTracks(new LinkedList<Track>());

    	    // Milliseconds become seconds here; for example, 1500 ms becomes 1.5 s.
    	    double s = startPositionMillis / 1000.0, e = endPositionMillis / 1000.0;
    	    TLALogger.debug("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - s=" + s + " e=" + e);
    	    
    	    boolean timeCorrected = false;
    	    for (Track track : tracks)
    	    {
    	        // Both cut times become sync-sample times of this one track, and every other track
    	        // is cropped to those same times. A second track with sync samples therefore
    	        // throws.
    	        if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) 
    	        {
    	            if (timeCorrected) 
    	            {
    	                throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
    	            }
    	            s = Mp4Utils.findSyncSample(track, s, false);
    	            e = Mp4Utils.findSyncSample(track, e, true);
    	            timeCorrected = true;
    	            TLALogger.debug("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - corrected s=" + s + " e=" + e);
    	        }
    	    }
    	    
    	    
    	    for (Track track : tracks)
    	    {
    	        // These are per-sample durations in timescale units, and dividing by the timescale
    	        // turns them into seconds.
    	        long[] sampleSizes = track.getSampleDurations();
                long timeScale = track.getTrackMetaData().getTimescale();

    	        long currentSample = 0;
    	        double currentTime = 0.0d;
    	        double lastTime = 0.0d;
    	        // Defaults cover everything from the first sample to the end when no later sample
    	        // qualifies.
    	        long startSample1 = 0, endSample1 = sampleSizes.length;
    	        
    	        // Example: timescale 1000, every duration 500, s=1.0, e=2.0. Sample start times
    	        // run 0, 0.5, 1.0, 1.5, 2.0, 2.5, so startSample1 ends at 2 (time 1.0) and
    	        // endSample1 ends at 4 (time 2.0).
    	        for (int i = 0; i < sampleSizes.length; i++)
    	        {  
    	            // The currentTime > lastTime test skips sample 0 and any sample whose
    	            // predecessor had zero duration, so those samples never become a cut point.
    	            long delta = sampleSizes[i];

    	            // remember the last sample starting at or before each cut position
    	            if (currentTime > lastTime && currentTime <= s) 
    	            {
    	                startSample1 = currentSample;
    	            }
    	            if (currentTime > lastTime && currentTime <= e) 
    	            {
    	                endSample1 = currentSample;
    	            }

    	            currentSample++;

    	            lastTime = currentTime;
    	            currentTime += ((double) delta) / (double) timeScale;
    	        }

        	    TLALogger.debug("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] -  track crop: ss=" + startSample1 + " es=" + endSample1);
    	        
    	        // CroppedTrack keeps samples from startSample1 up to but not including endSample1;
    	        // in the example above, that is samples 2 and 3.
    	        CroppedTrack a2 = new CroppedTrack(track, startSample1, endSample1);
    	        movie.addTrack(a2);
    	        
    	        //parse the track meta-data

                int trackRotation = Mp4Utils.getRotation(track.getTrackMetaData().getMatrix());
                
        	    TLALogger.debug("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - track rotation=" + trackRotation);
        	    
        	    // The first track with a positive rotation fills it in, and only when the movie
        	    // matrix gave none.
        	    if(rotation <= 0 && trackRotation > 0)
        	    	rotation = trackRotation;
        	    
    	        SampleDescriptionBox sampleDesc = track.getSampleDescriptionBox();
    	        if(sampleDesc != null)
    	        {
    		        AbstractSampleEntry vse = sampleDesc.getSampleEntry();
    		        if(vse != null && vse instanceof VisualSampleEntry)
    		        {
    		        	VisualSampleEntry visualSampleEntryBox = (VisualSampleEntry)vse;
        		        
        	    	    TLALogger.debug("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - visual entry: type[" + visualSampleEntryBox.getType() + "] compr.name[" + visualSampleEntryBox.getCompressorname() + "] w=" + visualSampleEntryBox.getWidth() + " h=" + visualSampleEntryBox.getHeight());

        	    	    // With several visual tracks, width and height come from the last one.
        	    	    width = visualSampleEntryBox.getWidth();
        	    	    height = visualSampleEntryBox.getHeight();
    		        }
    	        }
    	    }
    		
    	    if(!listener.onProgressCheck(true, false))
        		return false;
    	    
            if(!reportProgress(0.22))
            	return false;

    	    if(!destinationFile.exists())
    	    	destinationFile.createNewFile();

			Container container = new DefaultMp4Builder().build(movie);

			// This is the sum of the top-level box sizes and serves as the total for write
			// progress. It stays 0 for other container types, which turns off byte-based progress.
			long predictedSize = 0;
			if(container instanceof BasicContainer)
			{
				BasicContainer c = (BasicContainer) container;
				for (Box box : c.getBoxes())
				{
					predictedSize += box.getSize();
				}
			}
			
    	    TLALogger.debug("LocalContentVideoProcessorTrimViaMp4Parser::execute: [" + tag + "] - predicted.out.sz=" + predictedSize);
    	    
            fos = new FileOutputStream(destinationFile);
            out = fos.getChannel();
            
            // Every write goes through this wrapper, so a failed progress check can stop
            // writeContainer from inside by throwing.
            ProgressReportingChannel prc = new ProgressReportingChannel(out, predictedSize);
            container.writeContainer(prc);
            
			try
			{
				out.close();
			}
			catch(Exception ex)
			{}
			
			// Nulling the channel keeps the finally block from closing it again; fos stays set,
			// and closing it a second time there has no effect.
			out = null;

			try
			{
				fos.close();
			}
			catch(Exception ex)
			{}
			
			return true;
			
	    } 
	    finally 
	    {
	        if (out != null)
				try 
				{
					out.close();
				} 
				catch (Exception e) 
				{}
	        
	        if (fos != null)
				try 
				{
					fos.close();
				} 
				catch (Exception e) 
				{}
	        
	        if (inChan != null)
				try 
				{
					inChan.close();
				} 
				catch (Exception e) 
				{}
	        
	        if (in != null)
	        	try {
					in.close();
				} catch (Exception e) {}
	    }
	}
	
	
	/**
	 * Scales a fraction of the job to progressMax and passes the result to checkSize; for example,
	 * 0.2 with progressMax 1000 gives 200. Callers treat true as continue and false as stop.
	 */
	private boolean reportProgress(double fraction)
	{
		return super.checkSize(Math.round(progressMax * fraction));
	}
	
	
	/**
	 * Wraps the output channel and counts the bytes written, so write progress can be reported
	 * from 22% to 100%.
	 */
	private class ProgressReportingChannel implements WritableByteChannel
	{
		private final WritableByteChannel target;
		
		private final long totalBytes;
		private long bytesWritten;
		private long lastReportedStep;
		
		
		public ProgressReportingChannel(WritableByteChannel target, long totalBytes)
		{
			super();
			this.target=target;
			this.totalBytes = totalBytes;
		}
		
		
		@Override
		public boolean isOpen() 
		{
			return target.isOpen();
		}
		
		
		@Override
		public void close() throws IOException 
		{
			target.close();
		}

		
		@Override
		public int write(ByteBuffer src) throws IOException 
		{
			int size = target.write(src);
			
			// Negative write results are not counted.
			bytesWritten += Math.max(0, size);
			
			if(totalBytes > 0)
			{
				// Progress is reported at most once for each 16 KB crossed; bytes 0 to 16383 are
				// step 0, and reaching 16384 moves to step 1.
				long newStep = bytesWritten  / (16 * 1024);
				
				if(newStep > lastReportedStep)
				{
					// Example: with half the predicted size written, the fraction is 0.22 + 0.5 *
					// 0.78 = 0.61. A false report throws an IOException, which aborts
					// writeContainer and leaves transcode through its finally block.
					lastReportedStep = newStep;
					
			        //start with 22% progress
					if(!reportProgress(0.22 + bytesWritten * 0.78 / totalBytes))
						throw new IOException("reportProgressPriv failed");										
				}
			}
			
			return size;
		}
	}
}
