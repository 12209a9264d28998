/*
 * Keeps the latest device-state packet, a pairing of device time with wall-clock time, and a set
 * of listeners. Each packet goes through updateDeviceState, which stores it per channel, may reset
 * the time bases through setDeviceTime, and notifies listeners only for a deviceTime not seen
 * before. Time bases are guarded by timeLock; the listener set and the seen-time set are guarded
 * by listenerLock.
 */
package app.signal;

import app.signal.DeviceState.Source;

import device.packet.DevicePacket;
import device.packet.DeviceStatePacket;

import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DeviceStateSync {
   public static final DeviceStateSync instance = new DeviceStateSync();
   private static DeviceStatePacket lastDeviceState;
   /**
    * -1 means no device time has been set yet, which lets the first packet from any channel set
    * it.
    */
   private static volatile long deviceTimeBase = -1L;
   private static volatile long systemTimeBase = -1L;
   private static final Object timeLock = new Object();
   private static final Object listenerLock = new Object();
   private static final Set listeners = (Set)(new HashSet());
   private static final Set processedTimestamps = (Set)(new HashSet());
   private static final Map stateByChannel = (Map)(new EnumMap(Source.class));

   private DeviceStateSync() {
   }

   public final void addListener(DeviceStateSync.DeviceStateListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      synchronized(listenerLock) {
         listeners.add(listener);
      }
   }

   public final DeviceStatePacket getLastDeviceState() {
      return lastDeviceState;
   }

   public final boolean isStale() {
      long timeout = 5000L;
      // Divides the microsecond base back to milliseconds; before any setDeviceTime, -1 / 1000 is
      // 0, so this returns true. It measures time since the last time-base reset, not since the
      // last packet.
      return System.currentTimeMillis() - systemTimeBase / 1000 > timeout;
   }

   public final void removeListener(DeviceStateSync.DeviceStateListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      synchronized(listenerLock) {
         listeners.remove(listener);
      }
   }

   public final void setDeviceTime(long deviceTime) {
      synchronized(timeLock) {
         deviceTimeBase = deviceTime;
         // Stored in microseconds
         systemTimeBase = System.currentTimeMillis() * 1000L;
         Logger.Companion logger = Logger.Companion;
         String message = "LAG: Setting deviceTime as: %d";
         logger.log(message, deviceTime);
      }
   }

   public final long toLocalTime(long deviceTime) {
      synchronized(timeLock) {
         // Worked example: deviceTimeBase 2000, systemTimeBase 5_000_000 and deviceTime 6000 give
         // timeDiff 1_000_000 and a result of (2000 + 1_000_000) / 1000 = 1002.
         long timeDiff = deviceTime * 1000L - systemTimeBase;
         return (deviceTimeBase + timeDiff) / 1000L;
      }
   }

   public final void updateDeviceState(DevicePacket packet, Source streamType) {
      Intrinsics.checkNotNullParameter(packet, "packet");
      Intrinsics.checkNotNullParameter(streamType, "streamType");
      // Throws ClassCastException unless the packet is a DeviceStatePacket.
      DeviceStatePacket pkt = (DeviceStatePacket)packet;
      // Stored before the duplicate check, so each channel keeps its latest packet even when that
      // packet is discarded below.
      stateByChannel.put(streamType, pkt);
      Logger.Companion logger;
      String message;
      // Only the command channel may reset the device time once it has been set
      if (deviceTimeBase == -1L || streamType == Source.Command) {
         logger = Logger.Companion;
         message = "LAG: Using time from devicestate (channel: %s), deviceTime: %d";
         logger.log(message, streamType.toString(), pkt.deviceTime);
         // The time base is reset even for a packet that is then discarded as a duplicate.
         setDeviceTime(pkt.deviceTime);
      } else {
         logger = Logger.Companion;
         message = "LAG: NOT Using time from devicestate (channel: %s), deviceTime: %d";
         logger.log(message, streamType.toString(), pkt.deviceTime);
      }

      logger = Logger.Companion;
      logger.log("Received new deviceState, new state: 0x%X, numRecordings: %d", pkt.state, pkt.recordingCount);
      // deviceTime serves as the duplicate key, so the same packet arriving on several channels
      // reaches listeners once.
      if (processedTimestamps.contains(pkt.deviceTime)) {
         logger.log("Discarding DeviceState packet from %s channel, already processed same packet", streamType.toString());
      } else {
         lastDeviceState = pkt;
         synchronized(listenerLock) {
            // Listeners run on the caller's thread while listenerLock is held, so onDeviceState
            // must not add or remove listeners during this loop.
            for (DeviceStateListener listener : (Set<DeviceStateListener>) listeners) {
               listener.onDeviceState(pkt);
            }

            // Recorded only after every listener returns; if one throws, this deviceTime stays
            // unrecorded and a later copy is delivered again.
            processedTimestamps.add(pkt.deviceTime);
         }

      }
   }

   public interface DeviceStateListener {
      void onDeviceState(DeviceStatePacket packet);
   }
}
