/*
 * Contract for anything that exposes a serializers module through getSerializersModule.
 */
package serialization;

public interface SerializersModuleProvider {
    K1.b_2 getSerializersModule();
}
