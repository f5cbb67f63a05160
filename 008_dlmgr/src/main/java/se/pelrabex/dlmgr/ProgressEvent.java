/*
 * Holds an unchangeable snapshot of a download's progress: total and downloaded byte counts,
 * percent, speed, a finished flag and estimated time remaining, tied to the DownloadManager it
 * came from. Getters return the raw values. getSpeed, getTotalSize and getDownloadedSize turn them
 * into strings using decimal units (powers of 1000), the size getters through sizeToString. equals
 * and hashCode use every field, including source.
 */
package se.pelrabex.dlmgr;

import java.time.Duration;
import java.util.Objects;

public class ProgressEvent
{
	private final DownloadManager source;
	private final long totalBytes;
	private final long downloadedBytes;
	private final int percent;
	private final long bps;
	private final boolean finished;
	private final Duration timeRemaining;
	
	public ProgressEvent(DownloadManager source, 
						long totalBytes,
						long downloadedBytes,
						int percent,
						long bps,
						boolean finished,
						Duration timeRemaining)
	{
		// Values are stored as given, and nothing checks that percent agrees with downloadedBytes
		// and totalBytes.
		this.source = source;
		this.percent = percent;
		this.bps = bps;
		this.finished = finished;
		this.totalBytes = totalBytes;
		this.downloadedBytes = downloadedBytes;
		this.timeRemaining = timeRemaining;
	}
	
	public DownloadManager getSource()
	{
		return source;
	}

	public int getPercent()
	{
		return percent;
	}
	
	public long getBytesPerSecond()
	{
		return bps;
	}

	/**
	 * Returns the bytes per second in a human readable format. 
	 */
	public String getSpeed()
	{
		// Units are decimal and formatted with the default locale, so 1,500,000 fails this test
		// and gives "1.50 MB/s", while 500 stays in kB as "0.50 kB/s".
		if ( bps < 1000000 )
		{
			double kbs = bps/1000d;
			return String.format("%.2f kB/s", kbs );
		}
		
		if ( bps < 1000000000 )
		{
			double mbs = bps/1000000d;
			return String.format("%.2f MB/s", mbs );
		}
		
		// This covers everything from 1e9 upward, since there is no larger unit; 2.5e12 prints as
		// "2500.00 GB/s".
		double gbs = bps/1000000000d;
		return String.format("%.2f GB/s", gbs );
	}
	
	public boolean isFinished()
	{
		return finished;
	}

	public long getTotalBytes()
	{
		return totalBytes;
	}
	
	public String getTotalSize()
	{
		return sizeToString(totalBytes);
	}
	
	public long getDownloadedBytes()
	{
		return downloadedBytes;
	}

	public String getDownloadedSize()
	{
		return sizeToString(downloadedBytes);
	}

	public Duration getEstimatedTimeRemaining()
	{
		return timeRemaining;
	}

	@Override
	public String toString()
	{
		return "ProgressEvent{" + "totalBytes=" + totalBytes + ", downloadedBytes=" + downloadedBytes + ", percent=" + percent + ", bps=" + bps + ", finished=" + finished + ", timeRemaining=" + timeRemaining + '}';
	}
	
	@Override
	public int hashCode()
	{
		int hash = 3;
		hash = 79 * hash + Objects.hashCode(this.source);
		// This folds the 64-bit value into 32 bits by XORing its high and low halves, the same
		// result Long.hashCode gives.
		hash = 79 * hash + (int) (this.totalBytes ^ (this.totalBytes >>> 32));
		hash = 79 * hash + (int) (this.downloadedBytes ^ (this.downloadedBytes >>> 32));
		hash = 79 * hash + this.percent;
		hash = 79 * hash + (int) (this.bps ^ (this.bps >>> 32));
		hash = 79 * hash + (this.finished ? 1 : 0);
		hash = 79 * hash + Objects.hashCode(this.timeRemaining);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final ProgressEvent other = (ProgressEvent) obj;
		if (this.totalBytes != other.totalBytes)
		{
			return false;
		}
		if (this.downloadedBytes != other.downloadedBytes)
		{
			return false;
		}
		if (this.percent != other.percent)
		{
			return false;
		}
		if (this.bps != other.bps)
		{
			return false;
		}
		if (this.finished != other.finished)
		{
			return false;
		}
		// The object fields are compared after the primitive checks, and Objects.equals treats two
		// nulls as equal.
		if (!Objects.equals(this.source, other.source))
		{
			return false;
		}
		if (!Objects.equals(this.timeRemaining, other.timeRemaining))
		{
			return false;
		}
		return true;
	}

	private static String sizeToString( long bytes )
	{
		// Unlike getSpeed, counts under 1000 print as whole bytes, so 999 gives "999 b" and 1000
		// gives "1.00 kb"; a negative count also lands here.
		if ( bytes < 1000 )
		{
			return String.format( "%s b", bytes );
		}
		
		if ( bytes < 1000000 )
		{
			double kb = bytes/1000d;
			return String.format( "%.2f kb", kb );
		}
		
		if ( bytes < 1000000000 )
		{
			double mb = bytes/1000000d;
			return String.format( "%.2f Mb", mb );
		}
		
		double gb = bytes/1000000000d;
		return String.format( "%.2f Gb", gb );
	}
}
