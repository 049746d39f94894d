package macromedia.jdbc.db2.data;

import macromedia.db2util.CharStore;
import macromedia.db2util.ClobValue;
import macromedia.db2util.ValueConverter;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/** The characters of a character LOB column, held in its store once read. */
public class CharDataStream extends ClobValue {

    private final ValueConverter valueConverter;
    private CharStore charStore = store;

    public CharDataStream(DB2ConnectionBase context, DrdaConnection session, ValueConverter converter) {
        this.valueConverter = converter;
    }

    @Override
    public ValueConverter getConverter() {
        return valueConverter;
    }

    /** 3: the chars are in the store. */
    public byte getMode() {
        return 3;
    }

    public char[] getChars() {
        return null;
    }

    public CharStore getStore() {
        return charStore;
    }

    public void setStore(CharStore store) {
        charStore = store;
    }

    public boolean isComplete() {
        return charStore != null;
    }

    public long read(long position, char[] target, int offset, int count) {
        return charStore.read(position, target, offset, count);
    }

    /** The chars are all held already. */
    public void readAll() {
        getStore();
    }
}
