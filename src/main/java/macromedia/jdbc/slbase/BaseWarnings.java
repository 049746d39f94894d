package macromedia.jdbc.slbase;

import java.sql.SQLWarning;

import macromedia.sequelink.ssp.Message;

/** A statement's warnings since it was last run: numbered messages with the server's state and code. */
public class BaseWarnings {

    private SQLWarning first;

    public void add(int id, String[] tokens, String state, int code) {
        SQLWarning warning = new SQLWarning(Message.Gen.getText(id, tokens), state, code);
        if (first == null) {
            first = warning;
        } else {
            first.setNextWarning(warning);
        }
    }

    public SQLWarning get() {
        return first;
    }

    public void clear() {
        first = null;
    }
}
