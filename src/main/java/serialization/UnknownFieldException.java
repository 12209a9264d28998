/*
 * Serialization error for an unrecognised field; the int constructor puts the field index into the
 * message.
 */
package serialization;

public final class UnknownFieldException extends SerializationException {
    public UnknownFieldException(String str) {

        super(str);
    }

    public UnknownFieldException(int i) {

        this("An unknown field for index " + i);
    }
}
