package macromedia.jdbc.db2.data;

import java.sql.SQLException;

import macromedia.db2util.CharStore;
import macromedia.db2util.CharacterBuffer;
import macromedia.db2util.ClobValue;
import macromedia.db2util.UtilException;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.DB2ResultChain;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * The characters of a character LOB column, held in its store once read; a row's value first
 * announces its length and its characters follow the row (EXTDTA). As a parameter, the
 * characters of a string sent as EXTDTA.
 */
public class CharDataStream extends ClobValue {

    private final ValueConverter valueConverter;
    private final DrdaConnection session;
    /** The length the row announced for the characters that follow it. */
    private long announced;
    private DB2ResultChain chain;

    public CharDataStream(DB2ConnectionBase context, DrdaConnection session, ValueConverter converter) {
        this.valueConverter = converter;
        this.session = session;
        // The converter is kept twice: getConverter returns this field, and ClobValue's converter
        // field is set as well.
        this.converter = converter;
    }

    @Override
    public ValueConverter getConverter() {
        return valueConverter;
    }

    /** A row's value of this length: 0 is empty, any other waits for the EXTDTA after the row. */
    public void expect(long length) {
        // Each row starts with an empty store and drops the Clob made for the previous row, so
        // getObject builds a new one over this row's characters.
        store = new CharStore();
        chain = null;
        announced = length;
        // A length of 0 is complete at once, because no EXTDTA follows an empty value.
        setPending(length != 0);
    }

    public void setString(String text) throws UtilException {
        // Writes from position 0 over whatever the store holds.
        store.write(0, text.toCharArray(), 0, text.length());
    }

    /** The EXTDTA of the value, decoded: its characters. */
    @Override
    public void setCharacterBuffer(CharacterBuffer buffer) {
        super.setCharacterBuffer(buffer);
        char[] chars = buffer.toCharArray();
        store = new CharStore();
        // CharStore.write throws the checked UtilException, which this override cannot declare, so
        // it is rethrown unchecked.
        try {
            store.write(0, chars, 0, chars.length);
        } catch (UtilException e) {
            throw new IllegalStateException(e);
        }
        // Clearing pending only after the store is filled makes getLength switch from the
        // announced length to the held one.
        setPending(false);
    }

    @Override
    public int getLength() {
        return isStreaming() ? (int) announced : super.getLength();
    }

    /** 3: the chars are in the store. */
    public byte getMode() {
        return 3;
    }

    public char[] getChars() {
        return null;
    }

    public CharStore getStore() {
        return store;
    }

    public void setStore(CharStore store) {
        this.store = store;
    }

    public boolean isComplete() {
        return !isStreaming();
    }

    public long read(long position, char[] target, int offset, int count) {
        return store.read(position, target, offset, count);
    }

    /** The chars are all held once the EXTDTA is read. */
    public void readAll() {
        getStore();
    }

    /** The value as a Clob: a chain over the characters of this row. */
    @Override
    public Object getObject() throws SQLException {
        if (isNull()) {
            return null;
        }
        if (chain == null) {
            // The Clob gets its own value that shares this store, and it is kept so repeated
            // getObject calls on one row return the same object.
            CharDataStream held = new CharDataStream(session.baseConnection, session, valueConverter);
            held.setStore(store);
            chain = new DB2ResultChain(session.implConnection, held);
        }
        return chain;
    }

    /** The characters as a String or a Reader; otherwise the Clob. */
    @Override
    public Object getObject(Class<?> type) throws SQLException {
        if (isNull()) {
            return null;
        }
        if (type == String.class || type == java.io.Reader.class) {
            // The whole store is read into one array, its length taken as an int.
            char[] chars = new char[(int) store.length()];
            store.read(0, chars, 0, chars.length);
            return type == String.class ? new String(chars) : new java.io.CharArrayReader(chars);
        }
        return getObject();
    }
}
