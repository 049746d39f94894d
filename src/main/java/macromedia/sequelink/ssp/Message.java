package macromedia.sequelink.ssp;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The driver's numbered messages; texts in macromedia/sequelink/ssp/messages.properties as
 * "state|text", {0} for the argument.
 */
public class Message {

	public static final Message Gen=new Message();

	private final ResourceBundle texts=ResourceBundle.getBundle("macromedia.sequelink.ssp.messages");

	public SQLException getSqlException(int ForId) { return getSqlException(ForId, null); }

	public SQLException getSqlException(int ForId, String ForArgument) {

		String[] entry=texts.getString(String.valueOf(ForId)).split("\\|", 2);

		return new SQLException(MessageFormat.format(entry[1], ForArgument), entry[0], ForId);

	}

}
