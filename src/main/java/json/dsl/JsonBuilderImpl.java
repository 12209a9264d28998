/*
 * Json subclass that inspects its serializers module once, as the last step of construction.
 */
package json.dsl;

import J1.M_2;
import K1.c_2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonConfiguration;
import kotlinx.serialization.modules.SerializersModule;

final class JsonBuilderImpl extends Json {
   public JsonBuilderImpl(JsonConfiguration configuration, SerializersModule module) {
      super(configuration, module, (DefaultConstructorMarker)null);
      Intrinsics.checkNotNullParameter(configuration, "configuration");
      Intrinsics.checkNotNullParameter(module, "module");
      this.validate();
   }

   private final void validate() {
      // A module equal to c_2.a() is skipped; any other has its contents passed through dumpTo to
      // an M_2 built from two configuration values, so anything thrown there escapes from the
      // constructor.
      if (!Intrinsics.areEqual(this.getSerializersModule(), c_2.a())) {
         M_2 rule = new M_2(this.getConfiguration().p(), this.getConfiguration().e());
         this.getSerializersModule().dumpTo(rule);
      }
   }
}
