package oracle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an Oracle database server, for the Oracle driver's tests and for trying the driver
 * here: it speaks the packets and messages the driver's net8 layer writes (see
 * macromedia.jdbc.oracle.net8.NetInputStream for the framing) and does the SQL work in an H2
 * in-memory database in Oracle mode, one H2 session per client session.
 *
 * Settings (system properties): oracle.sid (default ORCL), oracle.user (default SCOTT, any case),
 * oracle.password (default tiger). Listens on loopback only, on the port of argv[0] (0 = any free
 * port).
 *
 * Calls served: logon (115; a wrong user or password gives ORA-01017), commit (14), rollback (15),
 * logoff (9; it commits, as Oracle does, while a dropped connection rolls back). Connect to another SID is refused with ORA-12505; calls before logon give ORA-01012.
 */
public class OracleServer implements Closeable
{
	static final String SID = System.getProperty("oracle.sid", "ORCL");
	static final String USER = System.getProperty("oracle.user", "SCOTT");
	static final String PASSWORD = System.getProperty("oracle.password", "tiger");

	private final ServerSocket listener;
	private final Connection database;
	private final List<Connection> sessions = new CopyOnWriteArrayList<>();

	public OracleServer(int port) throws IOException, SQLException
	{
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		database = DriverManager.getConnection(databaseUrl());
		Thread acceptor = new Thread(this::accept, "oracle-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception
	{
		OracleServer server = new OracleServer(Integer.parseInt(args[0]));
		System.out.println("Oracle stand-in listening on 127.0.0.1:" + server.getPort() + ", SID " + SID);
		Thread.currentThread().join();
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	/** The H2 database behind this server. */
	public String databaseUrl()
	{
		return "jdbc:h2:mem:" + SID + "_" + getPort() + ";MODE=Oracle";
	}

	/** The H2 sessions of the client sessions logged on now. */
	public List<Connection> sessions()
	{
		return sessions;
	}

	@Override
	public void close() throws IOException
	{
		listener.close();
		try
		{
			database.close();
		}
		catch (SQLException e)
		{
			throw new IOException(e);
		}
	}

	private void accept()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				Thread client = new Thread(() -> serve(socket), "oracle-session");
				client.setDaemon(true);
				client.start();
			}
			catch (IOException e)
			{
				// listener closed
			}
		}
	}

	private void serve(Socket socket)
	{
		Connection h2 = null;
		try (socket)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			Packet connect = Packet.read(in);
			String sid = connect.readString();
			Packet reply = new Packet();
			if (!SID.equalsIgnoreCase(sid))
			{
				reply.writeInt(12505);
				reply.writeString("ORA-12505: TNS:listener does not currently know of SID given in connect descriptor");
				reply.send(out, 4);
				return;
			}
			reply.writeInt(1102000000);           // server version 11.2
			reply.writeShort(6);                  // protocol version
			reply.writeShort(873);                // database charset AL32UTF8
			reply.writeShort(2000);               // national charset AL16UTF16
			reply.writeInt(8192);                 // packet size
			reply.writeInt(8132);                 // LOB chunk size
			reply.send(out, 2);

			for (Packet request = Packet.read(in); ; request = Packet.read(in))
			{
				reply = new Packet();
				while (request.remaining() > 0)
				{
					if (request.readByte() != 3)
						throw new IOException("not a call");
					int function = request.readByte();
					if (function == 115)
					{
						String user = request.readString();
						String password = request.readString();
						if (h2 == null && USER.equalsIgnoreCase(user) && PASSWORD.equals(password))
						{
							h2 = DriverManager.getConnection(databaseUrl());
							h2.setAutoCommit(false);
							sessions.add(h2);
							status(reply, 0, null);
						}
						else
							status(reply, 1017, "ORA-01017: invalid username/password; logon denied");
					}
					else if (h2 == null)
						status(reply, 1012, "ORA-01012: not logged on");
					else if (function == 14 || function == 15 || function == 9)
					{
						try
						{
							if (function != 15)
								h2.commit();
							else
								h2.rollback();
							if (function == 9)
							{
								sessions.remove(h2);
								h2.close();
							}
							status(reply, 0, null);
						}
						catch (SQLException e)
						{
							int code = oraCode(e);
							status(reply, code, String.format("ORA-%05d: ", code) + e.getMessage());
						}
					}
					else
						status(reply, 3115, "ORA-03115: unsupported network datatype or representation");
				}
				reply.send(out, 6);
				if (h2 != null && h2.isClosed())
					return;
			}
		}
		catch (EOFException e)
		{
			// the client went away
		}
		catch (IOException | SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (h2 != null)
			{
				sessions.remove(h2);
				try
				{
					h2.close();
				}
				catch (SQLException e)
				{
					// closing anyway
				}
			}
		}
	}

	/** The status message (type 4) that ends a reply. */
	private static void status(Packet reply, int errorCode, String message)
	{
		reply.writeByte(4);
		reply.writeShort(0);                      // cursor id
		reply.writeInt(errorCode);
		reply.writeInt(0);                        // row count
		reply.writeInt(0);                        // error offset
		reply.writeByte(0);                       // flags
		reply.writeString(message);
	}

	/** The Oracle error number for an H2 error. */
	static int oraCode(SQLException e)
	{
		switch (e.getErrorCode())
		{
			case 42102: return 942;
			case 23505: return 1;
			case 42122: return 904;
			case 23502: return 1400;
			case 22001: return 12899;
			case 42000:
			case 42001: return 900;
			default: return 600;
		}
	}

	/** One packet: {@code u32 length | u8 type | u8 flags | payload}, numbers big-endian. */
	static class Packet extends ByteArrayOutputStream
	{
		private int position;

		static Packet read(DataInputStream in) throws IOException
		{
			Packet p = new Packet();
			int length = in.readInt();
			in.readUnsignedByte();                // type
			in.readUnsignedByte();                // flags
			p.buf = new byte[length];
			p.count = length;
			in.readFully(p.buf);
			return p;
		}

		void send(DataOutputStream out, int type) throws IOException
		{
			out.writeInt(count);
			out.writeByte(type);
			out.writeByte(0);
			out.write(buf, 0, count);
			out.flush();
		}

		int remaining()
		{
			return count - position;
		}

		int readByte() throws EOFException
		{
			if (position >= count)
				throw new EOFException();
			return buf[position++] & 0xFF;
		}

		int readInt() throws EOFException
		{
			return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
		}

		String readString() throws EOFException
		{
			int length = readInt();
			if (length == -1)
				return null;
			if (length < 0 || length > remaining())
				throw new EOFException();
			position += length;
			return new String(buf, position - length, length, StandardCharsets.UTF_8);
		}

		void writeByte(int b)
		{
			write(b);
		}

		void writeShort(int s)
		{
			write(s >> 8);
			write(s);
		}

		void writeInt(int i)
		{
			writeShort(i >> 16);
			writeShort(i);
		}

		void writeString(String s)
		{
			if (s == null)
			{
				writeInt(-1);
				return;
			}
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			writeInt(b.length);
			write(b, 0, b.length);
		}
	}
}
