/*
 * Serializes bind parameter values into a packet buffer at caller-chosen offsets, and each method
 * returns the number of bytes it wrote. encodeParam branches on the descriptor: indexed tables and
 * objects go to encodeIndexedTable and encodeObject, and scalars are encoded by type code. Those
 * two methods call encodeParam again for each element or attribute, so nested values recurse.
 * Lengths of composite values are unknown until their contents are written, so a zero placeholder
 * is reserved first and patched afterwards with writeInt.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.oraclebase.DataValue;
import macromedia.jdbc.oraclebase.OracleNumber;
import macromedia.oracleutil.NetException;
import macromedia.oracleutil.PacketWriter;

public class BindValueEncoder
{
	private static String footprint = "$Revision: #1 $";
	
	/**
	 * Shared four-byte zero placeholder, written where a length will be patched in later; callers
	 * only read it.
	 */
	static final byte zeros[] = { 0, 0, 0, 0 };
	
	/**
	 * Returns how many prefix bytes were used. For example, 250 writes one byte and returns 1,
	 * while 300 writes 0xfe, 0x00, 0x00, 0x01, 0x2C and returns 5.
	 */
	public static int writeLength(PacketWriter b, int offset, int length) throws NetException
	{
		if(length <= 250) {
			b.putByte(offset, (byte) length);
			return 1;
		} else {
			//longer lengths are written as 0xfe followed by a 4-byte big-endian length
			b.putByte(offset, (byte) 0xfe);
			b.putByte(offset+1, (byte)(length >> 24));
			b.putByte(offset+2, (byte)(length >> 16));
			b.putByte(offset+3, (byte)(length >> 8));
			b.putByte(offset+4, (byte)(length));
			return 5;
		}
	}
	
	public static int encodeParam(ParamDescriptor param, DataValue value, PacketWriter b, int offset, BindContext ctx, boolean withLength) 
		throws SQLException, NetException
	{
			byte data[] = null;
			int len = 0;
			String str;

			// Indexed tables always carry a five-byte prefix: 0xfe, then a length that is patched
			// once the table size is known.
			if(param.isIndexedTable) {
				
				b.putByte(offset, (byte)0xfe);
				b.putBytes(offset+1, zeros);
				int valueLen = encodeIndexedTable((IndexedTableValue) value, b, offset+5, ctx);
				writeInt(b, offset+1, valueLen);
				
				return valueLen+5;
			}
			
			if(param.isObject) {
				int valueLen;

				//reserve a length prefix, filled in once the object is encoded
				if(withLength) {
					
					b.putByte(offset, (byte)0xfe);
					b.putBytes(offset+1, zeros);
					offset += 5;
				}
				// The nested object gets withLength as its header flag, so attributes that are
				// objects (encoded with false) carry neither prefix nor header.
				valueLen = encodeObject((ObjectValue) value, b, offset, ctx, withLength);
				if(withLength) {
					// offset was advanced past the prefix, so offset-4 is the first placeholder
					// byte after 0xfe; the returned size adds those 5 prefix bytes.
					writeInt(b, offset-4, valueLen);	
					return valueLen+5;
				}
				return valueLen;
			}
			
			ScalarDescriptor sParam = (ScalarDescriptor) param;
			
			switch(sParam.typeCode) {
				case 1:{
					str = value.getString(sParam.maxLength, ctx.session.options);

					data = sParam.converter.encode(str);

					len = writeLength(b, offset, data.length);
					b.putBytes(offset+len, data, 0, data.length);
					return data.length + len;
				}
				case 6:
					data = new byte[22];
					len = NumberEncoder.encodeNumber(data, 1, value.getDecimal(ctx.session.options), ctx.serverInfo, ctx.session.options);
					break;
				case 23:
					// The fall-through into the next case sees a nonzero len, which takes the
					// byte-array branch instead of the string branch.
					len = -1; //selects the raw bytes path below
				case 96:
					// Only reached with len 0 when the type code itself matched, so the value is
					// encoded as a string with a length prefix.
					if(len == 0) {
						str = value.getString(sParam.maxLength, ctx.session.options);
						data = sParam.converter.encode(str);
						len = writeLength(b, offset, data.length);
						b.putBytes(offset+len, data, 0, data.length);
						return data.length+len;
					} else {
						data = value.getBytes(len, ctx.session.options);
						len = writeLength(b, offset, data.length);
						b.putBytes(offset+len, data, 0, data.length);
						return data.length+len;
					}
				
				case 100:
				case 101:
					{
						// Byte 0 of data is left free for the length byte that the shared tail
						// after the switch writes.
						if (sParam.typeCode == 100)
						{
								len = 4;
								data = new byte [len + 1];
								len = OracleDataEncoder.encode(value.getFloat(ctx.session.options), data, 1);
						}
						else
						{
								len = 8;
								data = new byte [len + 1];
								len = OracleDataEncoder.encode(value.getDouble(ctx.session.options), data, 1);
						}
					}
					break;

				case 12:
				case 180:
					{
						data = new byte[12];
						OracleNumber number = value.getTimestamp(Types.TIMESTAMP, ctx.session.options);
						int length = number.getFraction();

						len = OracleDataEncoder.encode(number, data, 1);
						// The fraction is appended only when it is nonzero and the descriptor has
						// a positive scale; otherwise only the base timestamp bytes are sent.
						if (length > 0 && sParam.scale > 0)
							len += OracleDataEncoder.encode(length, data, len + 1);
					}
					break;

				case 109:
				{
					str = value.getString(sParam.maxLength, ctx.session.options);
					data = sParam.converter.encode(str);


					// This type gets no length prefix: five fixed bytes (1, 0, 0, 0, 4) come
					// before the encoded text, hence the data.length+5 result.
					b.putByte(offset++, (byte)1);
					b.putByte(offset++, (byte)0);
					b.putByte(offset++, (byte)0);
					b.putByte(offset++, (byte)0);
					b.putByte(offset++, (byte)4);
					b.putBytes(offset, data, 0, data.length);
					
					len = data.length+5;										
				
					return len;
				}

				case 231:
				{
					data = new byte[14];
					OracleNumber number = value.getTimestamp(Types.TIMESTAMP, ctx.session.options);

					number = ctx.connection.toLocalTimestamp(number);
					len = OracleDataEncoder.encode(number, data, 1);
					// Unlike cases 12 and 180, the fraction is always appended after the timestamp
					// converted to local time.
					len += OracleDataEncoder.encode(number.getFraction(), data, len + 1);
				}
				break;

				case 181:
				{
						data = new byte[14];
						if (value.getSqlType() == Types.TIMESTAMP)
						{			
								OracleNumber number = ctx.connection.toZonedTimestamp(value.getTimestamp(Types.TIMESTAMP, ctx.session.options));
								int length = number.getFraction();

								len = OracleDataEncoder.encode(number, data, 1);
								// Inside case 181 the typeCode test is always true, so the
								// fraction is always appended here.
								if (length > 0 && sParam.scale > 0 || sParam.typeCode == 181)
										len += OracleDataEncoder.encode(length, data, len + 1);
								if (sParam.typeCode == 181)	
								{						
										// The zone bytes go at fixed indexes 12 and 13 as 20 minus
										// the hour offset and 60 minus the minute offset taken
										// from the connection.
										data[12] = (byte)(20 - ctx.connection.getZoneHourOffset()); 
										data[13] = (byte)(60 - ctx.connection.getZoneMinuteOffset());
										len += 2;
								}
						}
						else
						{
								str = value.getString(-1, ctx.session.options);
								int zoneOffset[] = new int[2];
								OracleNumber number = ctx.connection.parseZonedTimestamp(str, zoneOffset);

								len = OracleDataEncoder.encode(number, data, 1);
								len += OracleDataEncoder.encode(number.getFraction(), data, len + 1);

								// For string input, the parsed zone offsets are added to 20 and 60
								// and placed right after the fraction, with len advancing by one
								// for each byte.
								data[len++ + 1] = (byte)(20 + zoneOffset[0]);
								data[len++ + 1] = (byte)(60 + zoneOffset[1]);
						}
				}
				break;

				case 112:
				{
					// Picks the national or database charset id from the server info according to
					// the descriptor's NChar flag.
					short charset = sParam.isNChar?ctx.serverInfo.nationalCharsetId:ctx.serverInfo.charsetId;
					byte conData[];

					str = value.getString(sParam.maxLength, ctx.session.options);
					conData = new RowRecordLobImpl(ctx, null, charset, sParam.isNChar, str, null).data.toByteArray();

					len = writeLength(b, offset+len, conData.length);
					b.putBytes(offset+len, conData, 0, conData.length);
					return conData.length+len;
				}

				case 113:
				{
					byte conData[], rawData[];

					rawData = value.getBytes(sParam.maxLength, ctx.session.options);
					conData = new RawEncoder(ctx, null, rawData).output.toByteArray();

					len = writeLength(b, offset, conData.length);
					b.putBytes(offset+len, conData, 0, conData.length);
					return conData.length + len;
				}

				default:
					// Type codes not handled above are rejected with a session exception.
					throw ctx.session.exceptions.createException(6024);
			}	
				
			// Shared tail for cases that break: data[0] gets the payload length and len then
			// counts that byte too. If encode returns 7, data[0] is 7 and 8 bytes are written and
			// returned.
			data[0] = (byte)len++;
			b.putBytes(offset, data, 0, len);

			return len;
	}
	
	public static int encodeIndexedTable(IndexedTableValue itValue, PacketWriter b, int offset, BindContext ctx) 
		throws SQLException, NetException
	{
		int lenOffset;
		int startOffset = offset;

		int ttcCode = 136; //table
		int minor = 1;    //table version
		// (byte)254 sign-extends to -2 as an int, but the cast back to byte still writes 0xFE.
		int major = (byte)254; //major version
		int objReference = 1;
		int objectInformationPresent = 1;
		b.putByte(offset, (byte)ttcCode);
		b.putByte(offset+1, (byte)minor);
		b.putByte(offset+2, (byte)major);
		// The four bytes at offset+3 hold the total table size, counted from startOffset so the
		// 10-byte header is included, and are patched after the loop.
		lenOffset = offset+3;
		b.putBytes(lenOffset, zeros);
		b.putByte(offset+7, (byte)objReference); //object reference
		b.putByte(offset+8, (byte)objectInformationPresent); //object information present
		b.putByte(offset+9, (byte)0x0);
		offset += 10;

		offset = offset + writeLength(b, offset, itValue.values.length);
		int len = 0;		

		for(int i = 0; i < itValue.values.length; i++) {
			DataValue value = itValue.values[i];
			// A null element takes one 0xff byte; any other element is written by encodeParam with
			// its own five-byte length prefix.
			if(value == null || value.isNull()) {
				/* field is null */
				b.putByte(offset, (byte)0xff);
				offset++;
			} else {
				/* indexed objects are serialized in the same manner */
				len = encodeParam(itValue.descriptor.elementType, value, b, offset, ctx, true);
				offset = offset+len;
			}
		}

		writeInt(b, lenOffset, offset - startOffset);

		return offset - startOffset;
	}

	public static void writeInt(PacketWriter b, int position, int length) throws NetException
	{
		b.putInt(position, length);
	}
	
	public static int encodeObject(ObjectValue objValue, PacketWriter b, int offset, final BindContext ctx, boolean withHeader) 
			throws SQLException, NetException
	{
			int startOffset = offset;
			int lenOffset = 0;
			int len = 0;

			// With no attributes, the value is sent as one string taken from values[0], so values
			// must have at least one element.
			boolean noAttributes = objValue.descriptor.attributes.size() == 0;
			
			/* a type without attributes is written as a single string value */
			if(withHeader || objValue.descriptor.attributes.size() == 0) {

				if(noAttributes) {

					b.putByte(offset++, (byte)0x85);
					b.putByte(offset++, (byte)1);
					DataValue value = objValue.values[0];
					byte []data = null;
					if(value != null && !value.isNull()) {
						String str= value.getString(-1, ctx.session.options);
						data = ctx.session.getCodec().getConverter().encode(str);
						// The length byte is 8 plus the data length; for 10 bytes of data it is
						// 18. From 238 bytes on it switches to 0xfe plus a four-byte length of
						// data.length+12.
						if(data.length < 238) {
							b.putByte(offset++, (byte)(8+data.length));
						} else {
							b.putByte(offset++, (byte)0xfe);
							b.putInt(offset, (data.length+12));
							offset += 4;							
						}
					} else {
						// A null value writes 0x09 and then, since data stays null, a single 0xFF.
						b.putByte(offset++, (byte)0x09);
					}
					if(data == null) {
						b.putByte(offset++, (byte)0xFF);					
						
					} else { 
	
						b.putByte(offset++, (byte)0x01);
						b.putByte(offset++, (byte)0x00);
						b.putByte(offset++, (byte)0x00);
						b.putByte(offset++, (byte)0x00);
						b.putByte(offset++, (byte)0x04);
					
					
						b.putBytes(offset, data, 0, data.length);
						offset += data.length; 
					}

					len = offset-startOffset;
					
					return len;
				} else {
					// The object header is 0x84, 1, 0xfe and a four-byte size placeholder; the
					// size is patched after the attributes and counts from startOffset, header
					// included.
					b.putByte(offset++, (byte)0x84);
					b.putByte(offset++, (byte)1);
					b.putByte(offset++, (byte)0xfe);
					lenOffset = offset;
					b.putBytes(offset, zeros);
					offset += 4;
				}
			}
			
			for(int i = 0; i < objValue.values.length; i++) {
				// Attributes are matched to values by index, so values must not have more entries
				// than the descriptor has attributes.
				ParamDescriptor param = objValue.descriptor.attributes.get(i);	
				DataValue value = objValue.values[i];

				// Null attributes are one byte each: 0xfd for object-typed attributes and 0xff for
				// all others.
				if(value == null || value.isNull()) {
					/* field is null */
					if(param.isObject) {
						b.putByte(offset, (byte)0xfd);
						offset++;						
					} else {
						b.putByte(offset, (byte)0xff);
						offset++;
					}
				} else {
					len = encodeParam(param, value, b, offset, ctx, false);
					offset = offset+len;
				}
			}
			
			if(withHeader) {
				writeInt(b, lenOffset, offset-startOffset);
			}

			return offset-startOffset;
	}
		
	public static int encodeValue(DataValue value, PacketWriter b, BindContext ctx) 
		throws NetException, SQLException
	{
		int ret = 0;

		// Always encodes from offset 0 of the writer. A null value writes nothing and returns 0.
		if(value == null) {
			ret = 0;
		} else if(value instanceof IndexedTableValue) {
			//table types
			ret = encodeIndexedTable((IndexedTableValue) value, b, ret, ctx);
		} else if(value instanceof ObjectValue) {
			/* detect xmltype */
			ObjectValue objValue = (ObjectValue) value;
			// A type named XMLTYPE is encoded without the object header; every other object type
			// gets one.
			boolean withHeader = objValue.descriptor.typeName.equals("XMLTYPE") ? false: true;
			ret = encodeObject(objValue, b, ret, ctx, withHeader);
		} else { 
			throw new SQLException("Invalid object");				
		}
		return ret;
	}
}
