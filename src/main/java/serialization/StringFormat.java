/*
 * Format that encodes an object into a String using a given serialization strategy.
 */
package serialization;

public interface StringFormat extends SerializersModuleProvider {
    String encodeToString(SerializationStrategy serializationStrategy, Object obj);
}
