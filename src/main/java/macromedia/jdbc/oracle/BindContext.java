package macromedia.jdbc.oracle;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import macromedia.jdbc.oraclebase.ColumnData;
import macromedia.jdbc.oraclebase.DataValue;
import macromedia.oracleutil.NetException;
import macromedia.oracleutil.PacketWriter;

/**
 * The statement as its parameters are bound. CLOB values (a Clob, a character stream, or text
 * longer than the 4000 bytes of a VARCHAR2 bind) go as temporary CLOBs, made and written before
 * the execute and freed after it; objects, collections and XMLTYPE values as their type's name
 * ({@code u16 n | n bytes}) and the image BindValueEncoder makes (type 109); the LOB locator (12345)
 * of the LOB code as a CLOB (112); an output parameter as a NULL of its type, its value read from
 * the reply. A call escape {@code {?= call f(...)}} or {@code {call p(...)}} runs as the PL/SQL
 * block {@code BEGIN ? := f(...); END;} or {@code BEGIN p(...); END;}.
 */
public class BindContext extends OracleImplStatement
{
	/**
	 * Matches only the whole text; group 1 is present only for the {?= call} form.
	 */
	private static final Pattern CALL = Pattern.compile("\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+(.*?)\\s*\\}\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The connection, with the server's character set ids. */
	public final OracleImplConnection serverInfo;
	/** The java.sql.Types of the output parameters, by index. */
	private final Map<Integer, Integer> outTypes = new HashMap<>();
	/** The scales of the output parameters registered with one, by index. */
	private final Map<Integer, Integer> outScales = new HashMap<>();

	public BindContext(OracleImplConnection connection, boolean scrollInsensitive)
	{
		super(connection, scrollInsensitive);
		serverInfo = connection;
	}

	@Override
	public void prepare(String sql)
	{
		Matcher m = CALL.matcher(sql);
		// "{?= call f(?)}" becomes "BEGIN ? := f(?); END;" and "{call p}" becomes "BEGIN p; END;";
		// any other text is passed on unchanged.
		super.prepare(m.matches() ? "BEGIN " + (m.group(1) != null ? "? := " : "") + m.group(2) + "; END;" : sql);
	}

	@Override
	public void registerOutParameter(int index, int sqlType)
	{
		outTypes.put(index, sqlType);
	}

	@Override
	public void registerOutParameter(int index, int sqlType, int scale)
	{
		registerOutParameter(index, sqlType);
		// The scale is applied only when the value is read, and only to BigDecimal results.
		outScales.put(index, scale);
	}

	@Override
	public Object getOutParameter(int index) throws SQLException
	{
		ColumnData value = request == null ? null : request.getOutValue(index);
		Object out = value == null ? null : value.getObject(Object.class);
		// Rounds HALF_UP, so 1.235 at scale 2 gives 1.24.
		return out instanceof BigDecimal && outScales.containsKey(index) ? ((BigDecimal)out).setScale(outScales.get(index), RoundingMode.HALF_UP) : out;
	}

	@Override
	public boolean execute(Object[] values, int[] types) throws SQLException
	{
		// The finally block frees the temporary LOBs whether execute succeeds or fails, including
		// the ones already made when a later bind throws.
		List<RowRecordLobImpl> temporary = new ArrayList<>();
		try
		{
			Object[] binds = new Object[values.length];
			for (int i = 0; i < values.length; i++)
				binds[i] = bind(values[i], types[i], i + 1, temporary);
			return super.execute(binds, types);
		}
		finally
		{
			for (RowRecordLobImpl lob : temporary)
				lob.free();
		}
	}

	private Object bind(Object value, int type, int index, List<RowRecordLobImpl> temporary) throws SQLException
	{
		BindParam param = new BindParam();
		// Only a null value at a registered index becomes an output; a non-null value there is
		// bound as input.
		if (value == null && outTypes.containsKey(index))
		{
			param.init(serverType(outTypes.get(index)), 0, 0, 0, 1, 2, null, session.bindCharset);
			return param;
		}
		if (type == 12345)
			param.init(112, 0, 0, 0, 1, 1, null, session.bindCharset);
		else if (value instanceof Clob || value instanceof Reader || (value instanceof String && serverInfo.converter.encode((String)value).length > 4000))
		{
			RowRecordLobImpl lob = value instanceof String ? new RowRecordLobImpl(this, null, serverInfo.charsetId, false, (String)value, null)
				: new RowRecordLobImpl(this, new DataValue(value, type), serverInfo.charsetId, false, null, null);
			temporary.add(lob);
			param.init(112, 0, 0, 0, 1, 1, null, session.bindCharset);
			value = lob.data.toByteArray();
		}
		else if (value instanceof ObjectValue || value instanceof IndexedTableValue)
		{
			String name = value instanceof ObjectValue ? ((ObjectValue)value).descriptor.typeName : ((IndexedTableValue)value).descriptor.typeName;
			// The type name is always UTF-8, whatever the bind character set.
			byte[] typeName = name.getBytes(StandardCharsets.UTF_8);
			PacketWriter image = new PacketWriter();
			try
			{
				int length = BindValueEncoder.encodeValue((DataValue)value, image, this);
				byte[] data = new byte[2 + typeName.length + length];
				// The length is two bytes, high byte first; a 1-byte name gives 0 and 1.
				data[0] = (byte)(typeName.length >> 8);
				data[1] = (byte)typeName.length;
				System.arraycopy(typeName, 0, data, 2, typeName.length);
				// Only the first length bytes of the image are copied.
				System.arraycopy(image.toByteArray(length), 0, data, 2 + typeName.length, length);
				value = data;
			}
			catch (NetException e)
			{
				throw session.exceptions.wrap(e);
			}
			param.init(109, 0, 0, 0, 1, 1, name, session.bindCharset);
		}
		else
			return value;
		param.data = (byte[])value;
		param.dataLength = param.data.length;
		return param;
	}

	/** The server type of an output parameter of a java.sql.Types type. */
	private static int serverType(int sqlType)
	{
		// All numeric types share one server type, and any type not listed falls back to 1.
		switch (sqlType)
		{
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			case Types.NUMERIC: case Types.DECIMAL: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
				return 2;
			case Types.DATE:
				return 12;
			case Types.TIMESTAMP:
				return 180;
			case Types.BINARY: case Types.VARBINARY:
				return 23;
			default:
				return 1;
		}
	}
}
