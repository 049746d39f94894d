package macromedia.sequelink.ssp;

import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/** The warnings the server gave during one call. */
public class DiagnosticList {

	private final List<Diagnostic> diagnostics=new ArrayList<>();

	/** A list for calls whose warnings nobody reads. */
	public static DiagnosticList GetADummyList() { return new DiagnosticList(); }

	void add(Diagnostic ForDiagnostic) { diagnostics.add(ForDiagnostic); }

	/** The warnings as a chain, null without any. */
	public SQLWarning getSQLWarning() {

		SQLWarning first=null;

		for(Diagnostic d : diagnostics) {
			SQLWarning w=new SQLWarning(d.message, d.state, d.code);
			// setNextWarning appends to the end of the chain, so the warnings keep the order they
			// arrived in.
			if(first==null) first=w; else first.setNextWarning(w);
		}

		return first;

	}

	public void clear() { diagnostics.clear(); }

}
