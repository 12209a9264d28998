/*
 * JSON primitive holding the string form of any value, a flag for whether it is treated as a
 * quoted string, and an optional descriptor.
 */
package json.dsl;

import J1.U_2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.json.JsonPrimitive;

public final class JsonLiteralValue extends JsonPrimitive {
   private final String content;
   private final boolean quoted;
   private final SerialDescriptor descriptor;

   public JsonLiteralValue(Object body, boolean quoted, SerialDescriptor descriptor) {
      super((DefaultConstructorMarker)null);
      Intrinsics.checkNotNullParameter(body, "body");
      this.quoted = quoted;
      this.descriptor = descriptor;
      this.content = body.toString();
      // A null descriptor passes; a non-null one must return true from b(), otherwise construction
      // fails with IllegalArgumentException.
      if (!(this.descriptor == null ? true : this.descriptor.b())) {
         String value = "Failed requirement.".toString();
         throw new IllegalArgumentException(value);
      }
   }

   public JsonLiteralValue(Object body, boolean quoted, SerialDescriptor descriptor, int mask, DefaultConstructorMarker marker) {
      // Bit 2 of the mask (value 4) marks an omitted descriptor argument, which then becomes null.
      this(body, quoted, (mask & 4) != 0 ? null : descriptor);
   }

   @Override
   public String getContent() {
      return this.content;
   }

   public final SerialDescriptor getDescriptor() {
      return this.descriptor;
   }

   @Override
   public boolean isString() {
      return this.quoted;
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other == null || Intrinsics.areEqual(JsonLiteralValue.class, other.getClass()) ^ true) {
         return false;
      } else {
         JsonLiteralValue o = (JsonLiteralValue)other;
         // Example: content "5" with quoted true and content "5" with quoted false are not equal.
         if(this.isString() != o.isString()) {
            return false;
         } else if(!Intrinsics.areEqual(this.getContent(), o.getContent())) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public int hashCode() {
      // Uses the same two fields that equals compares, so equal values hash alike.
      int result = Boolean.hashCode(this.isString());
      result = result * 31 + this.getContent().hashCode();
      return result;
   }

   @Override
   public String toString() {
      String result;
      // Quoted values are written through U_2.c into a builder; unquoted ones return their raw
      // content unchanged.
      if(this.isString()) {
         StringBuilder builder = new StringBuilder();
         U_2.c(builder, this.getContent());
         result = builder.toString();
         Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
      } else {
         result = this.getContent();
      }

      return result;
   }
}
