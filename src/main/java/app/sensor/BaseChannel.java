/*
 * Implements Channel by pairing a fixed ChannelInfo with a SessionList of sample series. The
 * constructor seeds the list with one SampleRawBuffer chosen from its flag and arguments, and
 * createSeries later appends more buffers at the channel's sampling rate. Metadata getters read
 * straight from the info, start and end times come from the series list, and the min/max methods
 * scan only the first series. Quality is the one mutable field and is independent of the samples.
 */
package app.sensor;

import app.device.SignalType;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class BaseChannel implements Channel {
   /**
    * ChannelDefaults declares no members, so this shared instance carries no state.
    */
   public static final ChannelDefaults defaults = new ChannelDefaults(null);
   private final ChannelInfo info;
   private int quality;
   private final SampleSeriesList samples;

   public BaseChannel(ChannelInfo channelInfo, int[] initialSamples, long startTime, boolean useDefaultSamples) {
      Intrinsics.checkNotNullParameter(channelInfo, "channelInfo");
      this.info = channelInfo;
      // -1 marks a channel with no quality until setQuality is called.
      this.quality = -1;
      SampleRawBuffer series;
      // useDefaultSamples wins over initialSamples, which is then ignored; with no samples and no
      // flag the buffer gets only the rate, and startTime is not passed on.
      if (useDefaultSamples) {
         series = new SampleRawBuffer(SampleRawBuffer.Companion.defaultSamples(), startTime, channelInfo.samplingRate);
      } else if (initialSamples == null) {
         series = new SampleRawBuffer(channelInfo.samplingRate);
      } else {
         series = new SampleRawBuffer(initialSamples, startTime, channelInfo.samplingRate);
      }

      // The buffer built above is the first series added, which getMinValue and getMaxValue read
      // through getSeries(0).
      SessionList sessionList = new SessionList();
      sessionList.addSeries(series);
      this.samples = sessionList;
   }

   // Applies the default value of each argument whose bit is set in mask.
   public BaseChannel(ChannelInfo channelInfo, int[] initialSamples, long startTime, boolean useDefaultSamples, int mask, DefaultConstructorMarker marker) {
      // Bit 2 nulls initialSamples, bit 4 uses the current time as startTime and bit 8 forces
      // useDefaultSamples to false; channelInfo has no default and the marker is ignored.
      // OhmChannel passes 8, so its generated samples and start time are kept.
      this(channelInfo, (mask & 2) != 0 ? null : initialSamples, (mask & 4) != 0 ? System.currentTimeMillis() : startTime, (mask & 8) != 0 ? false : useDefaultSamples);
   }

   @Override
   public long getEndTime() {
      return this.samples.getEndTime();
   }

   @Override
   public double getMaxValue(long startTime, long endTime) {
      // A channel with no series reports 0.0 instead of scanning.
      if (this.samples.getCount() == 0) {
         return 0.0;
      }

      SampleSeries series = this.samples.getSeries(0);
      // The startTime and endTime arguments are not used: the read starts at index 0 of the first
      // series with a count of indexAt(its end time), and invalid samples are read as zero.
      Double max = ArraysKt.maxOrNull(series.getSamples(0, series.indexAt(series.getEndTime()), SampleSeries.InvalidDataPolicy.ZeroFillInvalidData));
      // An empty sample array yields Double.MIN_VALUE, the smallest positive double, not a
      // negative number.
      return max != null ? max : Double.MIN_VALUE;
   }

   @Override
   public String getUnit() {
      return this.info.unit;
   }

   public final ChannelInfo getInfo() {
      return this.info;
   }

   @Override
   public double getSamplingRate() {
      return this.info.samplingRate;
   }

   @Override
   public Channel.Polarity getPolarity() {
      return this.info.polarity;
   }

   @Override
   public long getStartTime() {
      return this.samples.getStartTime();
   }

   @Override
   public String getChannelCode() {
      return this.info.channelCode;
   }

   @Override
   public boolean hasSamples() {
      return this.samples.getCount() > 0;
   }

   @Override
   public SampleSeries createSeries() {
      // Each new buffer is appended after the existing series, which stay in the list.
      SampleRawBuffer series = new SampleRawBuffer(getSamplingRate());
      this.samples.addSeries(series);
      return series;
   }

   @Override
   public double getDigitalMax() {
      // The digital range is a fixed signed 16-bit span and does not come from the channel info.
      return 32767.0;
   }

   @Override
   public double getDigitalMin() {
      return -32768.0;
   }

   @Override
   public int getQuality() {
      return this.quality;
   }

   @Override
   public String getLabel() {
      return this.info.label;
   }

   @Override
   public double getMinValue(long startTime, long endTime) {
      if (this.samples.getCount() == 0) {
         return 0.0;
      }

      SampleSeries series = this.samples.getSeries(0);
      Double min = ArraysKt.minOrNull(series.getSamples(0, series.indexAt(series.getEndTime()), SampleSeries.InvalidDataPolicy.ZeroFillInvalidData));
      // An empty sample array yields Double.MAX_VALUE.
      return min != null ? min : Double.MAX_VALUE;
   }

   @Override
   public int getChannelId() {
      return this.info.channelId;
   }

   @Override
   public SampleSeriesList getSamples() {
      return this.samples;
   }

   @Override
   public SignalType getSignalType() {
      return this.info.signalType;
   }

   @Override
   public void setQuality(int quality) {
      this.quality = quality;
   }

   public static final class ChannelDefaults {
      private ChannelDefaults() {
      }

      public ChannelDefaults(DefaultConstructorMarker marker) {
         this();
      }
   }
}
