/*
 * Builds MP3 metadata from a stream of known size. It first copies fields from an ID3v2 tag at the
 * start; if the duration is missing or out of range, it then scans audio frames to compute one;
 * last, it fills fields that are still missing from a tag 128 bytes before the end. findFrame and
 * nextFrame read frames through a PositionInputStream and consult a FrameMatcher before each byte.
 * The stream only moves forward, so these steps must run in this order.
 */
package mp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import media.metadata.MediaInfo;

public class Mp3Info extends MediaInfo
{
	static final Logger log = Logger.getLogger(Mp3Info.class.getName());

	public Mp3Info(InputStream in, long size) throws IOException, TagException, Mp3FormatException
	{
		this(in, size, Level.FINEST);
	}

	public Mp3Info(InputStream in, long size, final Level logLevel) throws IOException, TagException, Mp3FormatException
	{
		fileName = "MP3";
		codec = "0";
		PositionInputStream pis = new PositionInputStream(in);
		if (Id3v2Reader.isTagPresent(pis))
		{
			MediaInfo tags = new Id3v2Reader(pis, logLevel);
			album = tags.getAlbum();
			artist = tags.getArtist();
			title = tags.getTitle();
			genre = tags.getGenre();
			thumbnail = tags.getThumbnail();
			previewFrame = tags.getPreviewFrame();
			videoPresent = tags.isVideoPresent();
			composer = tags.getComposer();
			author = tags.getAuthor();
			height = tags.getHeight();
			width = tags.getWidth();
			duration = tags.getDuration();
			mimeType = tags.getMimeType();
			date = tags.getDate();
			location = tags.getLocation();
			filePath = tags.getFilePath();
			rotation = tags.getRotation();
			bitDepth = tags.getBitDepth();
			channelCount = tags.getChannelCount();
		}

		// The duration is recomputed when it is not positive or is at least 3600000; if the
		// computation fails, that is only logged and the earlier value stays.
		if (duration <= 0 || duration >= 3600000)
		{
			try
			{
				duration = computeDuration(pis, size, new FrameMatcher()
				{
					// The matcher fires exactly at size - 128 when a XingReader tag starts there,
					// so frame reading treats that point as the end of audio; for example, size
					// 5000 stops at position 4872.
					final long expectedCount = size - 128;

					@Override
					public boolean matches(PositionInputStream pis) throws IOException
					{
						return pis.getCount() == expectedCount && XingReader.isTagPresent(pis);
					}
				});
			}
			catch (Mp3FormatException ex)
			{
				if (log.isLoggable(logLevel))
					log.log(logLevel, "Could not determine MP3 duration", ex);
			}
		}

		if (filePath == null || album == null || title == null)
		{
			if (pis.getCount() <= size - 128)
			{
				pis.skipFully(size - 128 - pis.getCount());
				if (XingReader.isTagPresent(in))
				{
					MediaInfo tags = new XingReader(in);
					// Each field is taken from this tag only while it is still null or zero, so
					// values from the ID3v2 tag take precedence.
					if (album == null)
						album = tags.getAlbum();
					if (title == null)
						title = tags.getTitle();
					if (genre == null)
						genre = tags.getGenre();
					if (mimeType == null)
						mimeType = tags.getMimeType();
					if (filePath == null)
						filePath = tags.getFilePath();
					if (rotation == 0)
						rotation = tags.getRotation();
					if (channelCount == 0)
						channelCount = tags.getChannelCount();
				}
			}
		}
	}

	/**
	 * If the first frame reports a frame count, the length is that count times the first frame's
	 * size. Otherwise following frames are read, and the result is either extrapolated from the
	 * file size or, for a variable bitrate or an unknown size, summed to the end.
	 */
	long computeDuration(PositionInputStream in, long size, FrameMatcher matcher) throws IOException, Mp3FormatException
	{
		Mp3Frame f1 = findFrame(in, matcher);
		if (f1 == null)
			throw new Mp3FormatException("No audio frame");
		int frameCount = f1.getNumberOfFrames();
		Mp3Frame.FrameHeader header;
		long length;
		if (frameCount <= 0)
		{
			// no frame count available: sum up the frames of about the first ten seconds
			long start = in.getCount() - f1.getSize();
			long tt = f1.getSize();
			int firstBitrate = f1.getHeader().getBitrate();
			long bitrates = firstBitrate;
			boolean variable = false;
			// For example, a frame duration of 26 gives 10000 / 26 = 384 frames to sample before
			// deciding.
			int framesInTenSeconds = 10000 / f1.getHeader().getDuration();
			// The loop stops at that count only while every bitrate so far equals the first and
			// size is positive; otherwise it runs until nextFrame returns null.
			for (int i = 1; i != framesInTenSeconds || variable || size <= 0; i++)
			{
				f1 = nextFrame(in, matcher, f1);
				if (f1 == null)
					return tt * 1000L * i * 8L / bitrates;
				int bitrate = f1.getHeader().getBitrate();
				if (bitrate != firstBitrate)
					variable = true;
				bitrates += bitrate;
				tt += f1.getSize();
			}
			// constant bitrate so far: estimate from the size of the audio data
			header = f1.getHeader();
			length = size - start;
		}
		else
		{
			header = f1.getHeader();
			length = frameCount * f1.getSize();
		}
		return header.getTotalDuration(length);
	}// computeDuration()

	Mp3Frame findFrame(PositionInputStream in, FrameMatcher matcher) throws IOException
	{
		int h0;
		// A matching stop point is treated as end of stream, and the same check comes before every
		// read below.
		if (matcher.matches(in))
			h0 = -1;
		else
			h0 = in.read();
		for (int h1 = 0; h0 != -1; h0 = matcher.matches(in) ? -1 : in.read())
		{
			// h1 is the previous byte: a sync needs 0xff followed by a byte whose top three bits
			// are set.
			if (h1 == 0xff && (h0 & 0xe0) == 0xe0)
			{
				int h2;
				int h3;
				Mp3Frame.FrameHeader fh;
				Mp3Frame bestFh;
				// Marks the position just after h0, so a rejected candidate resumes scanning from
				// the next byte.
				in.mark(2);
				if (matcher.matches(in))
					h2 = -1;
				else
					h2 = in.read();
				if (h2 == -1)
					break;
				if (matcher.matches(in))
					h3 = -1;
				else
					h3 = in.read();
				if (h3 == -1)
					break;
				fh = null;
				try
				{
					fh = new Mp3Frame.FrameHeader(h0, h2, h3);
				}
				catch (Mp3FormatException ex)
				{
					// not a valid frame header
				}
				if (fh != null)
				{
					in.reset();
					// The limit covers the d - 2 remaining frame bytes plus four lookahead bytes,
					// which is the frame size + 2.
					in.mark(fh.getFrameSize() + 2);
					int d = fh.getFrameSize();
					byte[] frame = new byte[d];
					frame[0] = -1;
					frame[1] = (byte) h0;
					d -= 2;
					try
					{
						in.readFully(frame, 2, d);
					}
					catch (EOFException ex)
					{
						break;
					}
					bestFh = new Mp3Frame(fh, frame);
					if (!bestFh.isCorrupt())
					{
						int h3b;
						if (matcher.matches(in))
							h3b = -1;
						else
							h3b = in.read();
						int h0b;
						if (matcher.matches(in))
							h0b = -1;
						else
							h0b = in.read();
						// A frame that ends right at the end of data is accepted without a
						// following header to confirm it.
						if (h3b == -1 || h0b == -1)
							return bestFh;
						// the following frame must have a compatible header
						if (h3b == 0xff && (h0b & 0xfe) == (h0 & 0xfe))
						{
							int h1b;
							int h2b;
							if (matcher.matches(in))
								h1b = -1;
							else
								h1b = in.read();
							if (matcher.matches(in))
								h2b = -1;
							else
								h2b = in.read();
							if (h1b == -1 || h2b == -1)
								return bestFh;
							try
							{
								if (new Mp3Frame.FrameHeader(h0b, h1b, h2b).isCompatible(fh))
								{
									// Resetting to the mark and skipping d leaves the stream just
									// after the accepted frame and drops the lookahead bytes.
									in.reset();
									in.skipFully(d);
									return bestFh;
								}
							}
							catch (Mp3FormatException ex)
							{
								// not a valid frame header
							}
						}
					}
				}
				in.reset();
			}// if 0xff
			h1 = h0;
		}
		return null;
	}

	/**
	 * Reads a frame only if it starts exactly at the current position and its header is compatible
	 * with f0's. There is no scanning as in findFrame, and a mismatch resets to the mark.
	 */
	Mp3Frame nextFrame(PositionInputStream in, FrameMatcher matcher, Mp3Frame f0) throws IOException
	{
		Mp3Frame.FrameHeader firstFh = f0.getHeader();
		in.mark(4);
		int h0, h1, h2, h3;
		if (matcher.matches(in))
			h0 = -1;
		else
			h0 = in.read();
		if (matcher.matches(in))
			h1 = -1;
		else
			h1 = in.read();
		if (h0 == -1 || h1 == -1)
			return null;
		if (h0 == 0xff && (h1 & 0xe0) == 0xe0)
		{
			if (matcher.matches(in))
				h2 = -1;
			else
				h2 = in.read();
			if (matcher.matches(in))
				h3 = -1;
			else
				h3 = in.read();
			if (h2 == -1 || h3 == -1)
				return null;
			Mp3Frame.FrameHeader fh = null;
			try
			{
				fh = new Mp3Frame.FrameHeader(h1, h2, h3);
			}
			catch (Mp3FormatException ex)
			{
				// not a valid frame header
			}
			if (fh != null && fh.isCompatible(firstFh))
			{
				int d = fh.getFrameSize();
				byte[] frame = new byte[d];
				frame[0] = (byte) h0;
				frame[1] = (byte) h1;
				frame[2] = (byte) h2;
				frame[3] = (byte) h3;
				d -= 4;
				try
				{
					in.readFully(frame, 4, d);
				}
				catch (EOFException ex)
				{
					return null;
				}
				return new Mp3Frame(fh, frame);
			}
		}
		in.reset();
		return null;
	}

	/**
	 * Stop condition checked before each byte read; when it returns true, the readers act as if
	 * the stream had ended.
	 */
	interface FrameMatcher
	{
		public boolean matches(PositionInputStream in) throws IOException;
	}
}// Mp3Info
