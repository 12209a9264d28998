/*
 * Builds a BaseChannel from a ChannelInfo that carries "Ohm" and a -30000 to 30000 pair, filled
 * with random resistance-like samples. The mask 8 forces useDefaultSamples to false and keeps the
 * generated samples and the given start time.
 */
package app.sensor;

import app.device.SignalType;
import java.util.Random;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OhmChannel extends BaseChannel {
   public static final SampleFactory factory = new SampleFactory(null);

   public OhmChannel(String label, SignalType signalType, String name, int channelId, int sampleRate, long startTime, Random r, Channel.Polarity polarity) {
      super(new ChannelInfo(channelId, sampleRate, polarity, "Ohm", name, label, signalType, -30000.0, 30000.0), factory.generateSamples(r), startTime, false, 8, null);
      Intrinsics.checkNotNullParameter(label, "label");
      Intrinsics.checkNotNullParameter(signalType, "signalType");
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(r, "r");
      Intrinsics.checkNotNullParameter(polarity, "polarity");
   }

   public static final class SampleFactory {
      private SampleFactory() {
      }

      public SampleFactory(DefaultConstructorMarker marker) {
         this();
      }

      // Random walk of resistance values, clamped to [500, 30000].
      public final int[] generateSamples(Random r) {
         Intrinsics.checkNotNullParameter(r, "r");
         // Between 100 and 199 samples.
         int count = r.nextInt(100) + 100;
         int base;
         // The base is 15000 one time in three and 1000 otherwise, then replaced by 30000 one time
         // in eight. The first value adds 0 to 7999 and is clamped, so a base of 30000 plus 5000
         // starts at 30000.
         if (r.nextInt(3) < 1) {
            base = 15000;
         } else {
            base = 1000;
         }

         if (r.nextInt(8) < 1) {
            base = 30000;
         }

         int value = (int)Math.max(500.0, Math.min(30000.0, base + r.nextInt(8000)));
         int[] samples = new int[count];

         for(int i = 0; i < count; ++i) {
            samples[i] = value;
            // Each step moves by -300 to +299 before clamping; the value stored first is the
            // starting value, without a step applied.
            value = (int)Math.max(500.0, Math.min(30000.0, value + r.nextInt(600) - 300));
         }

         return samples;
      }
   }
}
