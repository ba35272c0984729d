/*
 * Counting input stream whose readFully and skipFully loop until the whole amount is consumed,
 * throwing EOFException as soon as a read or skip makes no progress; getCount supplies the
 * position that Mp3Info compares against.
 */
package mp3;

import app.io.CountingInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class PositionInputStream extends CountingInputStream
{
	public PositionInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	public final void readFully(byte[] b, int off, int len) throws IOException
	{
		int read = 0;
		while (read < len)
		{
			int n = read(b, off + read, len - read);
			if (n <= 0)
				throw new EOFException();
			read += n;
		}
	}

	public void skipFully(long count) throws IOException
	{
		long skipped = 0;
		while (skipped < count)
		{
			long n = skip(count - skipped);
			if (n <= 0)
				throw new EOFException();
			skipped += n;
		}
	}

	@Override
	public String toString()
	{
		return "mp3[pos=" + getCount() + "]";
	}
}
