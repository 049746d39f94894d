/*
 * Wraps one socket as a big-endian SSP stream. The constructor does the handshake, the write and
 * read methods encode ints, byte runs, strings and tagged values, and the codec factories build
 * packets whose bodies call back into those methods. Writes go to a buffered stream and reach the
 * socket only on flush, so a request must be flushed before its answer is read. The string charset
 * is shared state: it stays UTF-8 until applyTransliterationWorkarounds picks one from the two
 * workaround fields, and writeString and readString both use whatever is current.
 */
package macromedia.sequelink.ssp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import macromedia.sequelink.auth.MGSSHandle;
import macromedia.sequelink.auth.MGSSToken;
import macromedia.sequelink.ctxt.Context;
import macromedia.sequelink.util.UnSyncVector;

/**
 * The SSP transport: one socket, big-endian. On open the client sends MAGIC and PROTOCOL; the
 * server answers its version (major<<24 | minor<<16) and a flag byte (bit 0: cancel support).
 * A string is an int byte length (-1 = null) and the bytes in the transliteration encoding
 * (UTF-8 unless a Japanese workaround applies: 1 = MS932, 2 = EUC_JP); bytes likewise. A value
 * is a tag byte (0 null, 1 int, 2 string, 3 bytes, 4 string array) and its body.
 */
public class Ssp {

	public static final int MAGIC=0x53534C4B;
	public static final int PROTOCOL=1;

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final int serverVersion;
	private final boolean cancel;
	/**
	 * One Chain per transport, built with this instance; getChain returns the same object every
	 * time.
	 */
	private final Chain chain=new Chain(this);
	/**
	 * 0 means no workaround; 1 and 2 select MS932 and EUC_JP in applyTransliterationWorkarounds,
	 * and any other value means UTF-8.
	 */
	private int workaroundClient;
	private int workaroundServer;
	/**
	 * Changes only in applyTransliterationWorkarounds; strings written or read before that call
	 * used UTF-8.
	 */
	private Charset encoding=StandardCharsets.UTF_8;

	Ssp(Socket ForSocket) throws IOException {

		socket=ForSocket;
		in=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		// The flush after PROTOCOL is needed: without it both ints stay in the buffer and readInt
		// blocks waiting for an answer to a request the server never received.
		out.writeInt(MAGIC);
		out.writeInt(PROTOCOL);
		out.flush();
		// Major sits in the top byte and minor in the next, so version 3.2 arrives as 0x03020000.
		serverVersion=in.readInt();
		// Only bit 0 counts: a flag byte of 0x03 gives cancel support, 0x02 does not.
		cancel=(in.readByte() & 1)!=0;

	}

	public int getServerVersion() { return serverVersion; }

	public boolean supportsCancel() { return cancel; }

	public Chain getChain() { return chain; }

	public CodecAdmin getCodecAdmin(Context ForCtxt, UnSyncVector ForSubVerbs) { return new CodecAdmin(ForCtxt, ForSubVerbs); }

	public CodecAuthenticate getCodecAuthenticate(Context ForCtxt, MGSSHandle ForHandle, MGSSToken ForToken, int ForFlag) {

		return new CodecAuthenticate(ForCtxt, ForHandle, ForToken, ForFlag);

	}

	public CodecChainedPacket getCodecSetSettings(SetSetting[] ForSettings, Context ForCtxt) {

		// The anonymous packet captures ForSettings; its body is the count, then pid and tagged
		// value for each setting, and a value of any type writeValue does not know makes it throw
		// IOException.
		return new CodecChainedPacket(CodecChainedPacket.SET, ForCtxt) {

			protected void writeBody(Ssp ForSsp) throws IOException {

				ForSsp.writeInt(ForSettings.length);
				for(SetSetting s : ForSettings) {
					ForSsp.writeInt(s.pid);
					ForSsp.writeValue(s.value);
				}

			}

		};

	}

	public CodecChainedPacket getCodecGetSettings(GetSetting[] ForSettings, Context ForCtxt) {

		// The request lists only pids; readBody reads one tagged value per requested setting in
		// request order into its info, so the answer must have the same count and order.
		return new CodecChainedPacket(CodecChainedPacket.GET, ForCtxt) {

			protected void writeBody(Ssp ForSsp) throws IOException {

				ForSsp.writeInt(ForSettings.length);
				for(GetSetting s : ForSettings) ForSsp.writeInt(s.pid);

			}

			protected void readBody(Ssp ForSsp) throws IOException {

				for(GetSetting s : ForSettings) s.info=ForSsp.readValue();

			}

		};

	}

	public void setTransliterationWorkaroundClient(int ForWorkaround) { workaroundClient=ForWorkaround; }

	public void setTransliterationWorkaroundServer(int ForWorkaround) { workaroundServer=ForWorkaround; }

	/** The server's workaround wins over the client's. */
	public void applyTransliterationWorkarounds() {

		// A non-zero server value wins: server 0 and client 2 gives EUC_JP, server 1 and client 2
		// gives MS932.
		int workaround=workaroundServer!=0 ? workaroundServer : workaroundClient;

		encoding=Charset.forName(workaround==1 ? "MS932" : workaround==2 ? "EUC_JP" : "UTF-8");

	}

	/**
	 * Uses the current charset; a null string throws NullPointerException, which is why
	 * writeString checks for null before calling this.
	 */
	public byte[] transliterate(String ForString) { return ForString.getBytes(encoding); }

	public void close() throws SQLException {

		try {

			socket.close();

		} catch (IOException e) {

			// 08S01 is the standard SQLState for a communication link failure.
			throw new SQLException(e.getMessage(), "08S01", e);

		}

	}

	public void writeByte(int ForValue) throws IOException { out.writeByte(ForValue); }

	public void writeShort(int ForValue) throws IOException { out.writeShort(ForValue); }

	public void writeInt(int ForValue) throws IOException { out.writeInt(ForValue); }

	public void writeLong(long ForValue) throws IOException { out.writeLong(ForValue); }

	/**
	 * Null is sent as length -1 with no bytes, which keeps it apart from an empty array sent as
	 * length 0.
	 */
	public void writeBytes(byte[] ForBytes) throws IOException { writeBytes(ForBytes, 0, ForBytes==null ? 0 : ForBytes.length); }

	public void writeBytes(byte[] ForBytes, int ForOffset, int ForLength) throws IOException {

		if(ForBytes==null) {
			out.writeInt(-1);
		} else {
			out.writeInt(ForLength);
			out.write(ForBytes, ForOffset, ForLength);
		}

	}

	public void writeString(String ForString) throws IOException { writeBytes(ForString==null ? null : transliterate(ForString)); }

	/**
	 * Tags follow the class comment's table; for example the Integer 5 goes out as 01 00 00 00 05.
	 */
	public void writeValue(Object ForValue) throws IOException {

		if(ForValue instanceof Integer) {
			out.writeByte(1);
			out.writeInt((Integer)ForValue);
		} else if(ForValue instanceof String) {
			out.writeByte(2);
			writeString((String)ForValue);
		} else if(ForValue instanceof byte[]) {
			out.writeByte(3);
			writeBytes((byte[])ForValue);
		} else if(ForValue instanceof String[]) {
			// The element count comes first, then each element as a string, so a null element goes
			// out as length -1.
			String[] strings=(String[])ForValue;
			out.writeByte(4);
			out.writeInt(strings.length);
			for(String s : strings) writeString(s);
		} else if(ForValue==null) {
			out.writeByte(0);
		} else {
			throw new IOException("no SSP value for "+ForValue.getClass().getName());
		}

	}

	/**
	 * Pushes out everything buffered since the last flush.
	 */
	void flush() throws IOException { out.flush(); }

	/**
	 * Unsigned, so the byte 0xFF reads as 255, not -1.
	 */
	public int readByte() throws IOException { return in.readUnsignedByte(); }

	public int readInt() throws IOException { return in.readInt(); }

	public long readLong() throws IOException { return in.readLong(); }

	public byte[] readBytes() throws IOException {

		// Any negative length reads as null, not only -1.
		int len=in.readInt();

		if(len<0) return null;

		byte[] bytes=new byte[len];
		// readFully waits for all len bytes and throws EOFException if the stream ends first.
		in.readFully(bytes);

		return bytes;

	}

	public String readString() throws IOException {

		byte[] bytes=readBytes();

		return bytes==null ? null : new String(bytes, encoding);

	}

	public Object readValue() throws IOException {

		int tag=in.readUnsignedByte();

		switch(tag) {
			case 0: return null;
			case 1: return in.readInt();
			case 2: return readString();
			case 3: return readBytes();
			case 4:
				// Mirrors tag 4 of writeValue: the count first, then each element read as a
				// string.
				String[] strings=new String[in.readInt()];
				for(int i=0; i < strings.length; i++) strings[i]=readString();
				return strings;
			default: throw new IOException("unknown SSP value tag "+tag);
		}

	}

}
