package macromedia.jdbc.oracle;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import macromedia.jdbc.oracle.net8.CursorRequest;
import macromedia.jdbc.oracle.net8.LobRequest;
import macromedia.jdbc.oracle.net8.Net8Request;
import macromedia.jdbc.oracle.net8.Net8Response;
import macromedia.jdbc.oraclebase.DataValue;

/**
 * Makes a temporary BLOB on the server (LOB operation 272) and writes bytes into it (64, the
 * bytes following as message 14); output then holds its locator, as a bind sends it.
 */
public class RawEncoder
{
	public final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final OracleImplConnection connection;

	/** The bytes of {@code value}, or {@code bytes} when value is null. */
	public RawEncoder(BindContext ctx, DataValue value, byte[] bytes) throws SQLException
	{
		connection = ctx.serverInfo;
		// A given value replaces bytes, which must then be non-null.
		if (value != null)
			bytes = value.getBytes(-1, ctx.session.options);
		byte[] template = new byte[86];
		template[1] = 84;
		LobRequest request = connection.getLobRequest();
		request.init(272, connection, template, template.length);
		request.offset = 1;
		// 113 is the BLOB type code, as in ParamDescriptor.
		request.locatorFlags = 113;
		request.fillCount = 10;
		request.length = 10;
		call(request, null);
		byte[] locator = request.locator;
		// Empty data skips the write and leaves the new empty BLOB's locator.
		if (bytes.length > 0)
		{
			request.init(64, connection, locator, locator.length);
			request.offset = 1;
			request.length = bytes.length;
			OracleParamBuffer params = new OracleParamBuffer();
			BindParam data = params.nextParam();
			// Type 23 is RAW: the data goes as raw bytes.
			data.init(23, 0, 0, 0, 0, 0, null, null);
			data.data = bytes;
			data.dataLength = bytes.length;
			data.flags = 32;
			CursorRequest message = connection.getCursorRequest(14);
			message.setParams(params);
			call(request, message);
			// The locator is read again after the write, from the write's reply.
			locator = request.locator;
		}
		output.write(locator, 0, locator.length);
	}

	/** One round trip of the operation (with the message that goes with it, if any). */
	private void call(Net8Request request, CursorRequest message) throws SQLException
	{
		// The message follows the request before a single flush, so both go out together.
		connection.channel.write(request);
		if (message != null)
			connection.channel.write(message);
		connection.channel.flush();
		connection.channel.startReceive();
		Net8Response response = connection.getResponse();
		connection.readResponse(request, response);
		// The error is checked only after the whole reply is read.
		if (response.errorCode != 0)
			throw connection.session.exceptionFactory.createServerError(6001, new String[] { response.errorMessage }, response.getSqlState(), response.errorCode);
	}
}
