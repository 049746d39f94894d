package macromedia.jdbc.db2.data;

import macromedia.db2util.BinaryBuffer;
import macromedia.db2util.CharacterBuffer;
import macromedia.db2util.CharacterConverter;

/**
 * A column or parameter value of the DRDA layer. Streamed character data is decoded through its
 * converter into its character buffer; other streamed data goes into its binary buffer.
 */
public abstract class DataValue {

    protected CharacterConverter converter;
    protected CharacterBuffer characterBuffer;
    protected BinaryBuffer binaryBuffer;

    public CharacterConverter getConverter() {
        return converter;
    }

    public CharacterBuffer getCharacterBuffer() {
        return characterBuffer;
    }

    public void setCharacterBuffer(CharacterBuffer buffer) {
        characterBuffer = buffer;
    }

    public BinaryBuffer getBinaryBuffer() {
        return binaryBuffer;
    }

    public void setBinaryBuffer(BinaryBuffer buffer) {
        binaryBuffer = buffer;
    }
}
