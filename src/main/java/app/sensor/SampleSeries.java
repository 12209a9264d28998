package app.sensor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * A time-stamped run of samples. indexAt maps a time in microseconds to a position, and
 * compareTime tells whether a time lies before, inside or after the run.
 */
public interface SampleSeries {
   void append(double[] sampleToAppend);

   int getTimestampCount();

   long getEndTime();

   double getRateCorrection();

   double getSampleRate();

   int getSampleCount();

   int getFirstIndex();

   /**
    * dataPolicy selects how positions without valid data are filled. BaseChannel always passes
    * ZeroFillInvalidData.
    */
   double[] getSamples(int startIndex, int count, InvalidDataPolicy dataPolicy);

   long getStartTime();

   long getTimestampAt(int index);

   void addTimestamp(long timeMicros);

   boolean hasData();

   boolean isLocked();

   int indexAt(long timeMs);

   void lock();

   int compareTime(long timeMicros);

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
