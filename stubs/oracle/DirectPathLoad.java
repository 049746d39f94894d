package oracle;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The direct-path loads of one session of the Oracle stand-in (OracleServer): prepare (function
 * 128: owner, table, load option, column names) answers with return parameters (message 8: the
 * load's cursor id, the row stream version, the columns as a describe and each one's character set
 * form), a LONG, LONG RAW, CLOB or BLOB column with a length over 4000; a target that is no table
 * but a view fails with ORA-00600, as the server's direct path cannot write it; a stream (129: cursor id,
 * version, row count, byte count, rows) is parsed by the row stream rules (indicator, row length,
 * column groups, split rows continued by pieces), its values decoded by column type (CLOB text in
 * UTF-16BE, other text in UTF-8) and inserted into the H2 table as one batch, the status giving the
 * rows inserted; the end (130: cursor id, action) commits the session's work (action 2, finish) or
 * rolls it back (1, abort). The stream version is 300 from server version 10 on, 200 for 9, else 100.
 */
class DirectPathLoad
{
	private static final int LOB_LENGTH = Integer.MAX_VALUE;

	private final Connection h2;
	private final Map<Integer, Load> loads = new HashMap<>();
	private int nextCursor = 1;

	/** A prepared load: its INSERT and the Oracle type of each column. */
	private static class Load
	{
		PreparedStatement insert;
		int[] types;
	}

	DirectPathLoad(Connection h2)
	{
		this.h2 = h2;
	}

	void call(int function, OracleServer.Packet request, OracleServer.Packet reply) throws IOException, SQLException
	{
		if (function == 128)
			prepare(request, reply);
		else
		{
			int id = request.readShort();
			Load load = function == 129 ? loads.get(id) : loads.remove(id);
			if (function == 129)
				stream(id, load, request, reply);
			else
			{
				int action = request.readByte();
				if (load == null)
				{
					OracleServer.status(reply, 1001, "ORA-01001: invalid cursor", id, 0, 0);
					return;
				}
				load.insert.close();
				if (action == 2)
					h2.commit();
				else
					h2.rollback();
				OracleServer.status(reply, 0, null, id, 0, 0);
			}
		}
	}

	private void prepare(OracleServer.Packet request, OracleServer.Packet reply) throws IOException, SQLException
	{
		String owner = request.readString();
		String table = request.readString();
		request.readByte();                           // the load option: no different load here
		String[] names = new String[request.readShort()];
		for (int i = 0; i < names.length; i++)
			names[i] = request.readString();
		String target = owner == null ? table : owner + "." + table;
		String list = String.join(", ", names);
		OracleServer.Packet columns = new OracleServer.Packet();
		Load load = new Load();
		load.types = new int[names.length];
		try (ResultSet r = h2.createStatement().executeQuery("SELECT " + list + " FROM " + target + " WHERE 1 = 0"))
		{
			ResultSetMetaData meta = r.getMetaData();
			if (!isTable(meta))
			{
				OracleServer.status(reply, 600, "ORA-00600: internal error code, arguments: [direct path load into a view]", 0, 0, 0);
				return;
			}
			columns.writeShort(names.length);
			for (int i = 1; i <= names.length; i++)
			{
				int precision = meta.getPrecision(i);
				int[] type = type(meta, i);
				load.types[i - 1] = type[0];
				columns.writeString(meta.getColumnLabel(i));
				columns.writeShort(type[0]);
				columns.writeInt(type[1]);
				columns.writeShort(Math.min(precision, 0xFFFF));
				columns.writeShort(meta.getScale(i));
			}
			for (int type : load.types)
				columns.writeByte(type == 1 || type == 96 || type == 8 || type == 112 ? 1 : 0);
			load.insert = h2.prepareStatement("INSERT INTO " + target + " (" + list + ") VALUES (" + "?, ".repeat(names.length - 1) + "?)");
		}
		catch (SQLException e)
		{
			OracleServer.error(reply, e, 0, 0);
			return;
		}
		int id = nextCursor++;
		loads.put(id, load);
		int version = OracleServer.serverVersion();
		reply.writeByte(8);
		reply.writeShort(id);
		reply.writeShort(version >= 1000000000 ? 300 : version >= 900000000 ? 200 : 100);
		reply.write(columns.toByteArray(), 0, columns.size());
		OracleServer.status(reply, 0, null, id, 0, 0);
	}

	private boolean isTable(ResultSetMetaData meta) throws SQLException
	{
		try (PreparedStatement s = h2.prepareStatement("SELECT TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?"))
		{
			s.setString(1, meta.getSchemaName(1));
			s.setString(2, meta.getTableName(1));
			ResultSet r = s.executeQuery();
			return r.next() && "BASE TABLE".equals(r.getString(1));
		}
	}

	/** The Oracle type code and length of a column: {type, length}. */
	private int[] type(ResultSetMetaData meta, int i) throws SQLException
	{
		int precision = meta.getPrecision(i);
		String domain = null;
		try (PreparedStatement s = h2.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?"))
		{
			s.setString(1, meta.getSchemaName(i));
			s.setString(2, meta.getTableName(i));
			s.setString(3, meta.getColumnName(i));
			ResultSet r = s.executeQuery();
			if (r.next())
				domain = r.getString(1);
		}
		if ("ORA_LONG".equals(domain) || "ORA_LONG_RAW".equals(domain))
			return new int[] { domain.equals("ORA_LONG") ? 8 : 24, LOB_LENGTH };
		if ("ORA_TSLTZ".equals(domain))
			return new int[] { 231, 11 };
		switch (meta.getColumnType(i))
		{
			case Types.CLOB: case Types.NCLOB:
				return new int[] { 112, LOB_LENGTH };
			case Types.BLOB:
				return new int[] { 113, LOB_LENGTH };
			case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT: case Types.BOOLEAN:
				return new int[] { 2, 22 };
			case Types.REAL:
				return new int[] { 100, 4 };
			case Types.DOUBLE: case Types.FLOAT:
				return new int[] { 101, 8 };
			case Types.DATE:
				return new int[] { 12, 7 };
			case Types.TIMESTAMP:
				return meta.getScale(i) == 0 ? new int[] { 12, 7 } : new int[] { 180, 11 };
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return new int[] { 181, 13 };
			case Types.BINARY: case Types.VARBINARY:
				return new int[] { 23, Math.min(precision, 2000) };
			case Types.CHAR:
				return new int[] { 96, Math.min(precision, 2000) };
			default:
				return new int[] { 1, Math.min(precision, 4000) };
		}
	}

	private void stream(int id, Load load, OracleServer.Packet request, OracleServer.Packet reply) throws IOException, SQLException
	{
		int version = request.readShort();
		int rowCount = request.readInt();
		int length = request.readInt();
		if (load == null)
		{
			for (int i = 0; i < length; i++)
				request.readByte();
			OracleServer.status(reply, 1001, "ORA-01001: invalid cursor", id, 0, 0);
			return;
		}
		List<byte[][]> rows = new ArrayList<>();
		for (int i = 0; i < rowCount; i++)
			rows.add(row(request, load.types.length, version));
		int loaded = 0;
		try
		{
			for (byte[][] row : rows)
			{
				for (int c = 0; c < row.length; c++)
					load.insert.setObject(c + 1, value(load.types[c], row[c]));
				load.insert.addBatch();
			}
			for (int count : load.insert.executeBatch())
				loaded += count;
		}
		catch (SQLException e)
		{
			load.insert.clearBatch();
			OracleServer.error(reply, e, id, 0);
			return;
		}
		OracleServer.status(reply, 0, null, id, loaded, 0);
	}

	/**
	 * One row of the stream: an indicator (9: split row), for others but 12 and 8 the row length
	 * (u16), then the columns in groups, each led by its count, groups after the first by a control
	 * byte (0 more, 4 last). A split row comes in chunks led by their count, each after the first by a
	 * control byte (3 more, 6 last) and starting with the rest of the column the chunk before ended in.
	 */
	private static byte[][] row(OracleServer.Packet in, int columns, int version) throws EOFException
	{
		byte[][] values = new byte[columns][];
		int indicator = in.readByte();
		int col;
		if (indicator == 9)
		{
			col = columns(in, values, 0, in.readByte(), version, false);
			for (int control = 3; control == 3; )
			{
				control = in.readByte();
				col = columns(in, values, col, in.readByte(), version, true);
			}
		}
		else
		{
			if (indicator != 12 && indicator != 8)
				in.readShort();
			col = columns(in, values, 0, in.readByte(), version, false);
			while (col < columns)
			{
				in.readByte();
				col = columns(in, values, col, in.readByte(), version, false);
			}
		}
		if (col != columns)
			throw new EOFException("row of " + col + " columns");
		return values;
	}

	/** Reads {@code count} column values from {@code col} on; with {@code continues} the first continues the column before. */
	private static int columns(OracleServer.Packet in, byte[][] values, int col, int count, int version, boolean continues) throws EOFException
	{
		for (int k = 0; k < count; k++)
		{
			byte[] value = value(in, version);
			if (k == 0 && continues)
			{
				if (value.length > 0)
				{
					byte[] whole = Arrays.copyOf(values[col - 1], values[col - 1].length + value.length);
					System.arraycopy(value, 0, whole, values[col - 1].length, value.length);
					values[col - 1] = whole;
				}
			}
			else
				values[col++] = value;
		}
		return col;
	}

	/** A value after its length: version 300 one byte (0xFF null, 0xFE then u16), other versions u16 (0xFFFF null). */
	private static byte[] value(OracleServer.Packet in, int version) throws EOFException
	{
		int length = version == 300 ? in.readByte() : in.readShort();
		if (length == (version == 300 ? 0xFF : 0xFFFF))
			return null;
		if (version == 300 && length == 0xFE)
			length = in.readShort();
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte)in.readByte();
		return b;
	}

	/** The value of the bytes of a column of Oracle type {@code type}. */
	private static Object value(int type, byte[] b)
	{
		if (b == null)
			return null;
		switch (type)
		{
			case 181:
			{
				LocalDateTime utc = ((Timestamp)OracleServer.bindValue(180, Arrays.copyOf(b, 11))).toLocalDateTime();
				return OffsetDateTime.of(utc, ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofHoursMinutes(b[11] - 20, b[12] - 60));
			}
			case 231:
				return ((Timestamp)OracleServer.bindValue(180, b)).toLocalDateTime().atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
			case 112:
				return new String(b, StandardCharsets.UTF_16BE);
			case 8:
				return new String(b, StandardCharsets.UTF_8);
			case 24:
			case 113:
				return b;
			default:
				return OracleServer.bindValue(type, b);
		}
	}
}
