package macromedia.jdbc.oraclebase;

import java.time.LocalDateTime;

/** A date-time value on its way to the server: its date, time of day and fractional seconds. */
public class OracleNumber
{
	public final LocalDateTime dateTime;

	public OracleNumber(LocalDateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	/** The fractional seconds, in nanoseconds. */
	public int getFraction()
	{
		// The fraction is the full nanoseconds, from 0 to 999,999,999.
		return dateTime.getNano();
	}
}
