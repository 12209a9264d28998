/*
 * Looks up a serializer for a type with X_2.b and falls back to k0_2.b when that returns null.
 */
package serialization;

import H1.X_2;
import H1.k0_2;

import kotlinx.serialization.KSerializer;

abstract class ClassSerializersKt {

    public static final KSerializer serializerForClass(p1.b_2 type) {

        KSerializer kSerializerB = X_2.b(type);

        return kSerializerB == null ? k0_2.b(type) : kSerializerB;
    }
}
