package macromedia.jdbc.oracle;

import java.util.ArrayList;
import java.util.List;

/** The binds of one call, in order. */
public class OracleParamBuffer
{
	public final List<BindParam> params = new ArrayList<>();

	/** Adds a bind, to be filled by its init. */
	public BindParam nextParam()
	{
		// Binds are written in the order nextParam was called.
		BindParam param = new BindParam();
		params.add(param);
		return param;
	}

	public void clear()
	{
		params.clear();
	}
}
