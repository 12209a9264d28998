/*
 * Abstract contract for looking up serializers: subclasses resolve contextual serializers by
 * class, answer polymorphic lookups by name or by value, and dump their registrations into a
 * SerializersModuleCollector. The static getContextual$default fills in omitted arguments from a
 * bit mask and then delegates to the abstract getContextual.
 */
package app.serialization;

import W0.n_2;

import j1.k_2;

import java.util.List;

import kotlinx.serialization.KSerializer;

import p1.b_2;

public abstract class SerializersModule {
    /**
     * A non-null obj throws at once; when bit 2 of mask is set, list is replaced by what n_2.h()
     * returns before delegating.
     */
    public static /* synthetic */ KSerializer getContextual$default(SerializersModule serializersModule, b_2 kClass, List list, int mask, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getContextual");
        }
        if ((mask & 2) != 0) {
            list = n_2.h();
        }
        return serializersModule.getContextual(kClass, list);
    }

    public abstract void dumpTo(SerializersModuleCollector serializersModuleCollector);

    public abstract KSerializer getContextual(b_2 kClass, List list);

    public abstract E1.a_2 getPolymorphicByName(b_2 kClass, String str);

    public abstract E1.k_2 getPolymorphicByValue(b_2 kClass, Object obj);

    // Lets subclasses declared elsewhere reach the private constructor.
    public SerializersModule(k_2 marker) {
        this();
    }

    private SerializersModule() {
    }
}
