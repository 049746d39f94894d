/*
 * Builds SQLExceptions from numbered entries in a resource bundle. entry splits a text into SQL
 * state and template. getText fills the template with MessageFormat. getSqlException uses the
 * message number itself as the vendor error code.
 */
package macromedia.sequelink.ssp;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The driver's numbered messages; texts in macromedia/sequelink/ssp/messages.properties as
 * "state|text", {0}, {1}... for the arguments.
 */
public class Message {

	public static final Message Gen=new Message();

	private final ResourceBundle texts=ResourceBundle.getBundle("macromedia.sequelink.ssp.messages");

	public SQLException getSqlException(int ForId) { return getSqlException(ForId, null); }

	public SQLException getSqlException(int ForId, String ForArgument) {

		return new SQLException(getText(ForId, ForArgument), entry(ForId)[0], ForId);

	}

	public String getText(int ForId, String... ForArguments) { return MessageFormat.format(entry(ForId)[1], (Object[])ForArguments); }

	/**
	 * The split limit of 2 cuts only at the first '|', so later '|' stay in the message text.
	 */
	private String[] entry(int ForId) { return texts.getString(String.valueOf(ForId)).split("\\|", 2); }

}
