package macromedia.sequelink.ssp;

import java.util.ArrayList;
import java.util.List;

/** The warnings the server gave during one call. */
public class DiagnosticList {

	private final List<Diagnostic> diagnostics=new ArrayList<>();

	void add(Diagnostic ForDiagnostic) { diagnostics.add(ForDiagnostic); }

}
