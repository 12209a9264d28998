/*
 * Builds one SerializersModule from a_2 when the class loads and returns that single shared
 * instance from getDefaultModule.
 */
package app.serialization;

import K1.a_2;

import W0.G_2;

public abstract class DefaultSerializersModule {
    private static final SerializersModule defaultModule = new a_2(G_2.h(), G_2.h(), G_2.h(), G_2.h(), G_2.h(), false);

    public static final SerializersModule getDefaultModule() {
        return defaultModule;
    }
}
