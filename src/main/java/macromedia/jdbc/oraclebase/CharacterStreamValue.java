package macromedia.jdbc.oraclebase;

import java.io.CharArrayReader;
import java.io.Reader;
import java.sql.SQLException;

import macromedia.oracleutil.CharsetConverter;

/** A character value of any length, held in a CharStore. */
public abstract class CharacterStreamValue extends BaseValue
{
	public BaseConnection connection;
	public CharStore charStore;
	public boolean hasConvertedValue;
	public Object convertedValue;

	public CharacterStreamValue(BaseConnection connection, int sqlType)
	{
		this.connection = connection;
		this.sqlType = sqlType;
	}

	/** Whether the number of chars is known before the value is read. */
	public boolean isCharacterLengthKnown()
	{
		return true;
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		return copy();
	}

	/** Takes the null flag and, from another character value, its chars. */
	@Override
	public void setValue(BaseValue other) throws SQLException
	{
		super.setValue(other);
		// When the value is NULL or other is not a character value, the current store stays; only
		// the type and null flag are taken.
		if (!isNull && other instanceof CharacterStreamValue)
		{
			// The chars are copied into a new store, so later writes to either value do not reach
			// the other.
			charStore = new CharStore(Integer.MAX_VALUE, connection.getExceptions());
			charStore.writeChars(0, ((CharacterStreamValue)other).charStore.toCharArray());
		}
	}

	public abstract void write(OutputBuffer buffer) throws SQLException;

	public abstract void read(InputBuffer buffer) throws SQLException;

	public abstract byte[] getBytes(int maxLength, CharsetConverter converter, RequestContext context) throws SQLException;

	/** The bytes of {@code s} in the character set of {@code converter} (null: the database's). */
	public byte[] toBytes(String s, CharsetConverter converter, RequestContext context)
	{
		return (converter != null ? converter : connection.implConnection.getConverter()).encode(s);
	}

	public Reader getCharacterStream()
	{
		// Each call gives a new reader over a copy of the chars, from the start.
		return isNull ? null : new CharArrayReader(charStore.toCharArray());
	}
}
