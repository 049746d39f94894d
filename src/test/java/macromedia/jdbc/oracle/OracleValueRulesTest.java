/*
 * Checks the byte images of NUMBER values, their range limits through the driver, the
 * order-keeping form of BINARY_FLOAT and BINARY_DOUBLE, and that a copied LONG RAW value keeps its
 * bytes. number encodes a decimal string into a 22-byte buffer, decodes it back to check the value
 * and returns the written bytes as hex. The tests that need a live driver start their own server
 * in try-with-resources.
 */
package macromedia.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import macromedia.jdbc.oracle.net8.NetInputStream;
import oracle.OracleServer;

/** The encodings of NUMBER (and its range) and BINARY_FLOAT/DOUBLE values, and copies of LONG RAW values. */
class OracleValueRulesTest
{
	private static String number(String n) throws Exception
	{
		byte[] b = new byte[22];
		// encodeNumber returns the number of bytes written, and only those are decoded and shown.
		int length = NumberEncoder.encodeNumber(b, 0, n, null, null);
		// compareTo is used instead of equals, so a decoded value with another scale still passes.
		assertEquals(0, new BigDecimal(n).compareTo(NumberEncoder.decode(b, 0, length)), n);
		return HexFormat.of().withUpperCase().formatHex(b, 0, length);
	}

	@Test
	void numbersInBase100WithTheirExponent() throws Exception
	{
		// Zero takes a single byte.
		assertEquals("80", number("0"));
		assertEquals("C102", number("1"));
		assertEquals("C202", number("100"));
		assertEquals("C20D2333", number("1234.5"));
		assertEquals("C033", number("0.5"));
		assertEquals("3E6466", number("-1"));
		assertEquals("40644E66", number("-0.000123"));
		// The 44-digit value has 40 significant digits, and its image is 21 bytes: one byte, then
		// four repeats of a 5-byte group, with the trailing zeros adding none.
		assertEquals("D6" + "0D23394F5B".repeat(4), number("12345678901234567890123456789012345678900000"));
		// decode alone is checked on a negative image, and toPlainString shows its exact digits.
		assertEquals("-12.5", NumberEncoder.decode(new byte[] { 0x3E, 0x59, 0x33, 0x66 }, 0, 4).toPlainString());
	}

	@Test
	void aNumberOutOfRangeIsANumericOverflow() throws Exception
	{
		try (OracleServer server = new OracleServer(0);
			Connection c = DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL", "scott", "tiger"))
		{
			c.createStatement().execute("CREATE TABLE BIG (N NUMBER)");
			PreparedStatement p = c.prepareStatement("INSERT INTO BIG VALUES (?)");
			// 1E+126 is out of range, so the bind fails with a numeric overflow error code.
			p.setBigDecimal(1, new BigDecimal("1E+126"));
			assertEquals(1426, assertThrows(SQLException.class, p::executeUpdate).getErrorCode());
		}
	}

	@Test
	void theSmallestNumbersReadBackAsGivenAndSmallerOnesAsZero() throws Exception
	{
		try (OracleServer server = new OracleServer(0);
			Connection c = DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL", "scott", "tiger"))
		{
			c.createStatement().execute("CREATE TABLE SMALL (I NUMBER, N NUMBER)");
			// Each pair holds the bound value and the value expected back: 1E-130 and 1.5E-129
			// survive, while 1E-131 and -1E-200 read back as zero.
			String[][] rows = { { "1E-130", "1E-130" }, { "1.5E-129", "1.5E-129" }, { "1E-131", "0" }, { "-1E-200", "0" } };
			PreparedStatement p = c.prepareStatement("INSERT INTO SMALL VALUES (?, ?)");
			for (int i = 0; i < rows.length; i++)
			{
				p.setInt(1, i);
				p.setBigDecimal(2, new BigDecimal(rows[i][0]));
				p.executeUpdate();
			}
			ResultSet rs = c.createStatement().executeQuery("SELECT N FROM SMALL ORDER BY I");
			for (String[] row : rows)
			{
				rs.next();
				assertEquals(0, new BigDecimal(row[1]).compareTo(rs.getBigDecimal(1)), row[0]);
			}
		}
	}

	@Test
	void binaryFloatsSortAsBytes() throws Exception
	{
		byte[] b = new byte[8];
		// The IEEE bits of 1.5f are 3FC00000, and the positive image sets the sign bit, giving
		// BFC00000.
		OracleDataEncoder.encode(1.5f, b, 0);
		assertArrayEquals(new byte[] { (byte)0xBF, (byte)0xC0, 0, 0 }, Arrays.copyOf(b, 4));
		// For -1.5f (BFC00000) every bit is inverted, giving 403FFFFF, so negative values sort
		// below positive ones.
		OracleDataEncoder.encode(-1.5f, b, 0);
		assertArrayEquals(new byte[] { 0x40, 0x3F, (byte)0xFF, (byte)0xFF }, Arrays.copyOf(b, 4));
		// decode returns the raw IEEE bits, which intBitsToFloat turns back into the value.
		assertEquals(-1.5f, Float.intBitsToFloat((int)OracleDataEncoder.decode(b, 0, 4)));
		OracleDataEncoder.encode(-2.25, b, 0);
		assertEquals(-2.25, Double.longBitsToDouble(OracleDataEncoder.decode(b, 0, 8)));
	}

	@Test
	void aCopiedLongRawValueKeepsItsBytes() throws Exception
	{
		try (OracleServer server = new OracleServer(0);
			Connection c = DriverManager.getConnection("jdbc:macromedia:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL", "scott", "tiger"))
		{
			OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
			LongVarbinaryValue value = new LongVarbinaryValue(impl, impl);
			// readStream takes the three bytes from a stream over the array, with a length of 3.
			value.readStream(new NetInputStream(new byte[] { 7, 8, 9 }, 3), 3);
			// The copy is read instead of the original, so the bytes must have been carried over.
			LongVarbinaryValue copy = (LongVarbinaryValue)value.copy();
			assertArrayEquals(new byte[] { 7, 8, 9 }, copy.getBinaryBytes(-1, null, null, false));
			assertEquals("070809", copy.getString(-1, null));
		}
	}
}
