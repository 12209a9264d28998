package app.sensor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * A time-stamped run of samples. indexAt and sampleCountAt map a time in milliseconds to a
 * position.
 */
public interface SampleSeries {
   void append(double[] sampleToAppend);

   int getCapacity();

   long getEndTime();

   double getMaxValue();

   double getMinValue();

   int getSampleCount();

   int getSize();

   /**
    * dataPolicy selects how positions without valid data are filled. BaseChannel always passes
    * ZeroFillInvalidData.
    */
   double[] getSamples(int startIndex, int count, InvalidDataPolicy dataPolicy);

   long getStartTime();

   long getTimestampAt(int index);

   void trimTo(long timeMs);

   boolean isEmpty();

   boolean isFilled();

   int indexAt(long timeMs);

   void reset();

   int sampleCountAt(long timeMs);

   void discardBefore(int index);

   public static enum InvalidDataPolicy {
      ZeroFillInvalidData,
      ExtendLastSampleIntoInvalidData;

      private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   }

   /**
    * Immutable pairing of a sample index with its timestamp.
    */
   public static final class TimedIndex {
      private final int index;
      private final long timestamp;

      public TimedIndex(int index, long timestamp) {
         this.index = index;
         this.timestamp = timestamp;
      }

      public final int getIndex() {
         return this.index;
      }

      public final long getTimestamp() {
         return this.timestamp;
      }
   }
}
