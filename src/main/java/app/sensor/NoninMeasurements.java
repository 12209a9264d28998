/*
 * Holds static state for two 1 Hz channels, pulse rate in bpm and SpO2 in percent, behind a single
 * instance. The static block builds each channel's ChannelInfo, its ChannelInfoPacket and a
 * ChannelState, taking ids from a counter. parseBpmPacket and parseSpo2Packet check the packet
 * length, stamp the packet with the channel's current elapsed value, advance that value and wrap
 * the extracted bytes in a ChannelDataPacket. Signal quality is set from a flag in each BPM packet
 * and falls back to none after five seconds without one.
 */
package app.sensor;

import app.device.SignalType;
import device.packet.ChannelDataPacket;
import device.packet.ChannelInfoPacket;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NoninMeasurements {
   private static ChannelState bpmMetadata;
   public static final NoninMeasurements instance = new NoninMeasurements();
   /**
    * Stays -1 until setLastDeviceId stores a value; nothing else in this class reads it.
    */
   private static int lastDeviceId = -1;
   private static long lastSignalTime;
   /**
    * This field is declared before the static block, so it already holds 1200 when init runs: the
    * bpm channel gets 1200 and SpO2 gets 1201.
    */
   private static int idCounter = 1200;
   private static ChannelState spo2Metadata;
   /**
    * Written by parseBpmPacket, resetSignal and getSignalQuality; SpO2 packets never change it.
    */
   private static SignalQuality signalState = SignalQuality.NO_SIGNAL;

   static {
      // Static initializers run in textual order, so this runs after every field above has its
      // initial value.
      instance.init();
   }

   private NoninMeasurements() {
   }

   private final ChannelInfo buildBpmInfo(int channelId) {
      SignalType noninPulseSignalType = SignalTypes.noninPulseSignalType;
      Intrinsics.checkNotNullExpressionValue(noninPulseSignalType, "noninPulseSignalType");
      // Uses the app.sensor builder, not the packet builder of the same name, with one sample per
      // second and physical limits taken from ChannelInfoPacket for the same code 7 used in
      // buildBpmSeriesConfig.
      return (new app.sensor.ChannelInfo.ChannelInfoBuilder(channelId, noninPulseSignalType, "bpm"))
         .setSamplingRate(1)
         .setLabel(noninPulseSignalType.toString())
         .setPhysicalMinimum(ChannelInfoPacket.getMinValue(7))
         .setPhysicalMaximum(ChannelInfoPacket.getMaxValue(7))
         .build();
   }

   private final ChannelInfoPacket buildBpmSeriesConfig(ChannelInfo info) {
      ChannelInfoPacket packet = (new ChannelInfoPacket.ChannelInfoBuilder(info, 7))
         .withScaleNom((long)info.physicalMaximum)
         .withCoupling(1)
         .build();
      Intrinsics.checkNotNullExpressionValue(packet, "build(...)");
      return packet;
   }

   private final ChannelInfo buildSpo2Info(int channelId) {
      SignalType noninSpo2SignalType = SignalTypes.noninSpo2SignalType;
      Intrinsics.checkNotNullExpressionValue(noninSpo2SignalType, "noninSpo2SignalType");
      return (new app.sensor.ChannelInfo.ChannelInfoBuilder(channelId, noninSpo2SignalType, "%"))
         .setSamplingRate(1)
         .setLabel(noninSpo2SignalType.toString())
         .setPhysicalMinimum(ChannelInfoPacket.getMinValue(6))
         .setPhysicalMaximum(ChannelInfoPacket.getMaxValue(6))
         .build();
   }

   private final ChannelInfoPacket buildSpo2SeriesConfig(ChannelInfo info) {
      ChannelInfoPacket packet = (new ChannelInfoPacket.ChannelInfoBuilder(info, 6))
         .withScaleNom((long)info.physicalMaximum)
         .withCoupling(1)
         .build();
      Intrinsics.checkNotNullExpressionValue(packet, "build(...)");
      return packet;
   }

   public static final BleDeviceConfig createDevice(String strBDA) {
      Intrinsics.checkNotNullParameter(strBDA, "strBDA");
      // Every field except the address is fixed, so devices created here differ only by strBDA.
      return new BleDeviceConfig("Nonin3150", "Oximeter", strBDA, "012345", 4, CollectionsKt.arrayListOf((Object[])new String[]{"OximetryMeasurement", "PPG"}));
   }

   private final int nextId() {
      // Post-increment returns the current value and then advances the counter, so ids are handed
      // out one after another.
      return idCounter++;
   }

   /**
    * Data for one of the two channels that arrived as channel data restarts the five-second timeout.
    */
   public final void markDataReceived() {
      lastSignalTime = System.currentTimeMillis();
   }

   public final void resetSignal() {
      // Zero turns off the timeout check in getSignalQuality until the next BPM packet.
      lastSignalTime = 0L;
      signalState = SignalQuality.NO_SIGNAL;
   }

   public final int getBpmChannelId() {
      ChannelState meta = bpmMetadata;
      if (meta == null) {
         // This call throws, so the null assignment below it is never reached; the getters fail
         // only if init has not yet run.
         Intrinsics.throwUninitializedPropertyAccessException("metaBPM");
         meta = null;
      }

      return meta.getChannelId();
   }

   public final ChannelInfo getBpmChannelInfo() {
      ChannelState meta = bpmMetadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaBPM");
         meta = null;
      }

      return meta.getChannelInfo();
   }

   public final ChannelInfoPacket getBpmChannelInfoPacket() {
      ChannelState meta = bpmMetadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaBPM");
         meta = null;
      }

      return meta.getChannelInfoPacket();
   }

   public final int getLastDeviceId() {
      return lastDeviceId;
   }

   // Falls back to NO_SIGNAL when no BPM packet arrived for more than 5 seconds.
   public final SignalQuality getSignalQuality() {
      // For example, if the last packet came at time t, a call at t+5000 keeps the state and a
      // call at t+5001 sets NO_SIGNAL, which stays until another BPM packet arrives.
      if (lastSignalTime != 0L && System.currentTimeMillis() - lastSignalTime > 5000L) {
         signalState = SignalQuality.NO_SIGNAL;
      }

      return signalState;
   }

   public final int getSpo2ChannelId() {
      ChannelState meta = spo2Metadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaSPO2");
         meta = null;
      }

      return meta.getChannelId();
   }

   public final ChannelInfo getSpo2ChannelInfo() {
      ChannelState meta = spo2Metadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaSPO2");
         meta = null;
      }

      return meta.getChannelInfo();
   }

   public final ChannelInfoPacket getSpo2ChannelInfoPacket() {
      ChannelState meta = spo2Metadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaSPO2");
         meta = null;
      }

      return meta.getChannelInfoPacket();
   }

   /**
    * A second call creates fresh states with new ids (1202 and 1203), which replace the earlier
    * ones for matchesId and the getters.
    */
   public final void init() {
      ChannelInfo bpmInfo = this.buildBpmInfo(this.nextId());
      bpmMetadata = new ChannelState(bpmInfo, this.buildBpmSeriesConfig(bpmInfo), 2L);
      ChannelInfo spo2Info = this.buildSpo2Info(this.nextId());
      spo2Metadata = new ChannelState(spo2Info, this.buildSpo2SeriesConfig(spo2Info), 1L);
   }

   public final boolean matchesId(int channelId) {
      ChannelState bpm = bpmMetadata;
      if (bpm == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaBPM");
         bpm = null;
      }

      // True when the id belongs to either channel.
      if (channelId != bpm.getChannelId()) {
         ChannelState spo2 = spo2Metadata;
         if (spo2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("metaSPO2");
            spo2 = null;
         }

         if (channelId != spo2.getChannelId()) {
            return false;
         }
      }

      return true;
   }

   public final void setLastDeviceId(int deviceId) {
      lastDeviceId = deviceId;
   }

   public final ChannelDataPacket parseBpmPacket(byte[] rawData) {
      Intrinsics.checkNotNullParameter(rawData, "rawData");
      // Ten bytes are needed because the reading comes from bytes 8 and 9; the decoder checks this
      // again.
      if (rawData.length < 10) {
         throw new IllegalArgumentException("BPM packet too short: " + rawData.length + " bytes");
      }

      NoninMeasurements.PacketParser.PacketDecoder decoder = NoninMeasurements.PacketParser.decoder;
      // Bit value 2 of byte 1 marks a weak signal: a byte of 0x06 gives WEAK_SIGNAL and 0x04 gives
      // GOOD_SIGNAL.
      if (decoder.isWeakSignal(rawData)) {
         signalState = NoninMeasurements.SignalQuality.WEAK_SIGNAL;
      } else {
         signalState = NoninMeasurements.SignalQuality.GOOD_SIGNAL;
      }

      ChannelState meta = bpmMetadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaBPM");
         meta = null;
      }

      // The elapsed value is read before advance(), so each packet carries the count as it stood
      // before this packet.
      long elapsed = meta.getElapsed();
      meta = bpmMetadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaBPM");
         meta = null;
      }

      meta.advance();
      // Only BPM packets refresh the timeout clock; parseSpo2Packet leaves it and the signal state
      // alone.
      lastSignalTime = System.currentTimeMillis();
      meta = bpmMetadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaBPM");
         meta = null;
      }

      return new ChannelDataPacket(elapsed, meta.getChannelId(), decoder.extractBpmBytes(rawData));
   }

   public final ChannelDataPacket parseSpo2Packet(byte[] rawData) {
      Intrinsics.checkNotNullParameter(rawData, "rawData");
      // Eight bytes are needed because the reading comes from byte 7.
      if (rawData.length < 8) {
         throw new IllegalArgumentException("SpO2 packet too short: " + rawData.length + " bytes");
      }
      ChannelState meta = spo2Metadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaSPO2");
         meta = null;
      }

      long elapsed = meta.getElapsed();
      meta = spo2Metadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaSPO2");
         meta = null;
      }

      meta.advance();
      meta = spo2Metadata;
      if (meta == null) {
         Intrinsics.throwUninitializedPropertyAccessException("metaSPO2");
         meta = null;
      }

      return new ChannelDataPacket(elapsed, meta.getChannelId(), PacketParser.decoder.extractSpo2Byte(rawData));
   }

   public static enum SignalQuality {
      NO_SIGNAL,
      WEAK_SIGNAL,
      GOOD_SIGNAL;

      private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   }

   /**
    * Serves only as the holder of the shared stateless decoder.
    */
   public abstract static class PacketParser {
      public static final NoninMeasurements.PacketParser.PacketDecoder decoder = new NoninMeasurements.PacketParser.PacketDecoder(null);

      public static final class PacketDecoder {
         private PacketDecoder() {
         }

         public PacketDecoder(DefaultConstructorMarker marker) {
            this();
         }

         private static void requireLength(byte[] data, int minLength) {
            if (data.length < minLength) {
               throw new IllegalArgumentException("Packet too short: " + data.length + " bytes, expected at least " + minLength);
            }
         }

         public final byte[] extractBpmBytes(byte[] data) {
            Intrinsics.checkNotNullParameter(data, "data");
            requireLength(data, 10);
            // The two bytes are copied raw in packet order, without combining them into a number.
            return new byte[]{data[8], data[9]};
         }

         public final byte[] extractSpo2Byte(byte[] data) {
            Intrinsics.checkNotNullParameter(data, "data");
            requireLength(data, 8);
            return new byte[]{data[7]};
         }

         public final boolean isWeakSignal(byte[] data) {
            Intrinsics.checkNotNullParameter(data, "data");
            requireLength(data, 2);
            // Masking gives 0 or 2 even for a negative byte, so the test does not depend on sign.
            return (data[1] & 2) > 0;
         }
      }
   }
}
