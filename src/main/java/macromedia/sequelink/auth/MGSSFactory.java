package macromedia.sequelink.auth;

import macromedia.sequelink.SequeLinkProperties;

/** Picks the first of the server's mechanisms that the client knows; null if none. */
public class MGSSFactory {

	public MGSSFactory(SequeLinkProperties ForProperties) {}

	public MGSSHandle create(String[] ForMechanisms) {

		if(ForMechanisms!=null)
			for(String mech : ForMechanisms)
				if(MGSSUserPassword.NAME.equals(mech)) return new MGSSUserPassword();

		return null;

	}

}
