/*
 * Builds a customized Json: settings are copied from an existing Json into a JsonBuilder, the
 * caller's function edits them, and the resulting configuration plus serializers module become a
 * JsonBuilderImpl.
 */
package json.dsl;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonConfiguration;

public abstract class JsonDsl {
   public static final Json buildJson(Json from, Function1 builderAction) {
      Intrinsics.checkNotNullParameter(from, "from");
      Intrinsics.checkNotNullParameter(builderAction, "builderAction");
      JsonBuilder builder = new JsonBuilder(from);
      builderAction.invoke(builder);
      JsonConfiguration configuration = builder.build();
      return new JsonBuilderImpl(configuration, builder.getSerializersModule());
   }

   public static Json buildJson$default(Json from, final Function1 builderAction, int mask, Object marker) {
      // Bit 0 of the mask marks an omitted first argument, which then falls back to Json.Default.
      if ((mask & 1) != 0) {
         from = Json.Default;
      }

      return buildJson(from, builderAction);
   }
}
