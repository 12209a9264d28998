/*
 * Read-side contract for one signal channel: identity and metadata, digital range, time span and
 * value extremes, a settable quality value, and the series list that createSeries extends.
 */
package app.sensor;

import app.device.SignalType;

public interface Channel {
   double getDigitalMax();

   void setQuality(int quality);

   SampleSeriesList getSamples();

   String getLabel();

   int getQuality();

   SampleSeries createSeries();

   double getSamplingRate();

   Polarity getPolarity();

   int getChannelId();

   SignalType getSignalType();

   boolean hasSamples();

   double getDigitalMin();

   String getUnit();

   String getChannelCode();

   double getMinValue(long startTime, long endTime);

   double getMaxValue(long startTime, long endTime);

   long getStartTime();

   long getEndTime();

   public static enum Polarity {
      Bipolar,
      Unipolar,
      Undefined;
   }
}
