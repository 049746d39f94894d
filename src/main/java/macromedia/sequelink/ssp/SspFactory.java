/*
 * Opens a TCP socket to the host and port taken from the connection attributes and runs the Ssp
 * handshake over it, turning any failure into an SQLException.
 */
package macromedia.sequelink.ssp;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.sequelink.ctxt.CtxtAttributes;

/** Opens the transport to the host and port of the connection attributes. */
public class SspFactory {

	public static Ssp GetSsp(CtxtAttributes ForAttributes) throws SQLException {

		Socket socket=null;

		try {

			// A port that is not a number throws NumberFormatException, which the catch below
			// handles as well.
			socket=new Socket(ForAttributes.getHost(), Integer.parseInt(ForAttributes.getPort()));

			return new Ssp(socket);

		} catch (IOException | NumberFormatException e) {

			try {
				// The socket is still null when the Socket constructor itself failed; otherwise
				// the handshake failed and the open socket is closed.
				if(socket!=null) socket.close();
			} catch (IOException ignored) {}

			// 08001 is the standard SQLState for a client that cannot establish a connection.
			throw new SQLException("Cannot open SSP connection to "+ForAttributes.getHost()+":"+ForAttributes.getPort()+": "+e.getMessage(), "08001", e);

		}

	}

}
