/*
 * Resolves the strategy that a polymorphic serializer picks, either from a name string when
 * decoding or from an object when encoding. When none is found, the name or the object's class is
 * passed to H1.c_2 together with the serializer's e() value, and then KotlinNothingValueException
 * is thrown, so neither method returns null.
 */
package serialization;

import kotlin.KotlinNothingValueException;

import kotlinx.serialization.encoding.Encoder;

public abstract class PolymorphicSerializers {

    public static final DeserializationStrategy findPolymorphicDecoder(H1.b_2 polymorphicSerializer, kotlinx.serialization.encoding.c_2 decoder, String str) {

        DeserializationStrategy strategy = polymorphicSerializer.c(decoder, str);

        if (strategy != null) {

            return strategy;
        }

        H1.c_2.a(str, polymorphicSerializer.e());

        // Reached only if the call above returns; the throw still keeps a null result from being
        // returned.
        throw new KotlinNothingValueException();
    }

    public static final SerializationStrategy findPolymorphicEncoder(H1.b_2 polymorphicSerializer, Encoder encoder, Object obj) {

        SerializationStrategy strategy = polymorphicSerializer.d(encoder, obj);

        if (strategy != null) {

            return strategy;
        }

        H1.c_2.b(j1.B_2.b(obj.getClass()), polymorphicSerializer.e());

        throw new KotlinNothingValueException();
    }
}
