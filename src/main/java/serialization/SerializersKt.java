/*
 * Public entry point that forwards serializer lookup for a type to ClassSerializersKt.
 */
package serialization;

import kotlinx.serialization.KSerializer;

public abstract class SerializersKt {

    public static final KSerializer serializer(p1.b_2 type) {

        return ClassSerializersKt.serializerForClass(type);
    }
}
