/*
 * Collector passed to SerializersModule.dumpTo; it receives contextual providers and polymorphic
 * subclass serializers for each class.
 */
package app.serialization;

import i1.l_2;

import kotlinx.serialization.KSerializer;

import p1.b_2;

public interface SerializersModuleCollector {
    void registerContextual(b_2 kClass, l_2 provider);

    void registerDefaultContextual(b_2 kClass, l_2 provider);

    void registerPolymorphic(b_2 kClass, b_2 subclass, KSerializer kSerializer);
}
