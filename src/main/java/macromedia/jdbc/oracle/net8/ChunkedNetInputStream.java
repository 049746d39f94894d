package macromedia.jdbc.oracle.net8;

import java.io.IOException;
import java.io.InputStream;

import macromedia.oracleutil.NetException;

/**
 * A LONG or LONG RAW value of more than 4000 bytes, which comes in chunks after its length:
 * {@code u16 n | n bytes}, ending with a chunk of 0 bytes. {@code stream} gives the value's bytes.
 */
public class ChunkedNetInputStream extends NetInputStream
{
	public final InputStream stream;
	private final NetInputStream source;
	private int chunkLeft;
	private boolean ended;

	public ChunkedNetInputStream(NetInputStream source)
	{
		// Nothing is read through the base stream: every byte comes from source.
		super(null);
		this.source = source;
		stream = new InputStream()
		{
			@Override
			public int read() throws IOException
			{
				byte[] b = new byte[1];
				// & 0xFF gives 0 to 255, so a 0xFF byte is not taken for -1, the end.
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int offset, int length) throws IOException
			{
				try
				{
					// Reads lengths until a chunk has bytes left; a length of 0 ends the value for
					// good.
					while (chunkLeft == 0 && !ended)
						ended = (chunkLeft = source.readShort()) == 0;
					if (ended)
						return -1;
					// A read never crosses a chunk length: 5000 bytes in chunks of 4000 and 1000
					// take at least two reads.
					int n = Math.min(length, chunkLeft);
					source.readBytes(b, offset, n);
					chunkLeft -= n;
					return n;
				}
				catch (NetException e)
				{
					throw new IOException(e);
				}
			}
		};
	}

	/** Reads the whole value, which is {@code length} bytes long. */
	@Override
	public void readFully(byte[] b, int offset, int length) throws NetException
	{
		try
		{
			// The value must be exactly length bytes, so a stream that runs on past it fails too.
			if (stream.readNBytes(b, offset, length) < length || stream.read() != -1)
				throw new NetException("A chunked value is not as long as its length.");
		}
		catch (IOException e)
		{
			throw new NetException(e);
		}
	}
}
