/*
 * Holds an immutable, Serializable record of one scanned device: address, type, status mask,
 * serials, nickname and firmware build. NoxDeviceBuilder requires only the address and type; the
 * ints default to 0 and the nickname to an empty string. NoxDeviceHelper reads advertised names in
 * the form "PREFIX_nick_serial" to get the type, nickname and serial, maps a status mask to a
 * DeviceState and compares two records.
 */
package app.sensor;

import android.text.TextUtils;

import java.io.Serializable;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NoxDevice implements Serializable {
   public static final NoxDeviceHelper helper = new NoxDeviceHelper(null);
   private final String bda;
   private final DeviceType2 deviceType;
   private final int deviceSerial;
   private final int firmwareBuildNo;
   private final int recorderSerial;
   private final String nick;
   private final int statusMask;

   /**
    * The private constructor is reached only through the marker overload, which the builder calls.
    */
   private NoxDevice(String bda, DeviceType2 deviceType, int statusMask, int deviceSerial, int recorderSerial, String nick, int firmwareBuildNo) {
      this.bda = bda;
      this.deviceType = deviceType;
      this.statusMask = statusMask;
      this.deviceSerial = deviceSerial;
      this.recorderSerial = recorderSerial;
      this.nick = nick;
      this.firmwareBuildNo = firmwareBuildNo;
   }

   /**
    * The marker is ignored; this overload only forwards its arguments.
    */
   public NoxDevice(String bda, DeviceType2 deviceType, int statusMask, int deviceSerial, int recorderSerial, String nick, int firmwareBuildNo, DefaultConstructorMarker marker) {
      this(bda, deviceType, statusMask, deviceSerial, recorderSerial, nick, firmwareBuildNo);
   }

   public final String getBda() {
      return this.bda;
   }

   public final int getDeviceSerial() {
      return this.deviceSerial;
   }

   public final DeviceType2 getDeviceType() {
      return this.deviceType;
   }

   public final String getNick() {
      return this.nick;
   }

   public final int getRecorderSerial() {
      return this.recorderSerial;
   }

   public final int getStatusMask() {
      return this.statusMask;
   }

   @Override
   public String toString() {
      return "NoxDevice{deviceType=" + this.deviceType + ", statusMask=" + this.statusMask + ", deviceSerial=" + this.deviceSerial + ", recorderSerial=" + this.recorderSerial + ", nick='" + this.nick + "', bda='" + this.bda + "', firmwareBuildNo=" + this.firmwareBuildNo + "}";
   }

   public static final class NoxDeviceBuilder {
      private final String bda;
      private final DeviceType2 deviceType;
      private int deviceSerial;
      private int firmwareBuildNo;
      private String nick;
      private int recorderSerial;
      private int statusMask;

      /**
       * Only the address and type must be given; until their setters run, the serials, status mask
       * and firmware build stay 0.
       */
      public NoxDeviceBuilder(String bda, DeviceType2 deviceType) {
         Intrinsics.checkNotNullParameter(bda, "bda");
         Intrinsics.checkNotNullParameter(deviceType, "deviceType");
         this.bda = bda;
         this.deviceType = deviceType;
         this.nick = "";
      }

      public final NoxDevice build() {
         return new NoxDevice(this.bda, this.deviceType, this.statusMask, this.deviceSerial, this.recorderSerial, this.nick, this.firmwareBuildNo, null);
      }

      public final NoxDeviceBuilder setDeviceSerial(int deviceSerial) {
         this.deviceSerial = deviceSerial;
         return this;
      }

      public final NoxDeviceBuilder setFirmwareBuildNo(int firmwareBuildNo) {
         this.firmwareBuildNo = firmwareBuildNo;
         return this;
      }

      public final NoxDeviceBuilder setNick(String nick) {
         Intrinsics.checkNotNullParameter(nick, "nick");
         this.nick = nick;
         return this;
      }

      public final NoxDeviceBuilder setRecorderSerial(int recorderSerial) {
         this.recorderSerial = recorderSerial;
         return this;
      }

      public final NoxDeviceBuilder setStatusMask(int statusMask) {
         this.statusMask = statusMask;
         return this;
      }
   }

   public static enum DeviceState {
      Invalid,
      NotPrepared,
      Standby,
      Streaming,
      Recording;

      private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   }

   public static enum DeviceType2 {
      /**
       * NOT_NOX, with code -1, is the result for any name whose prefix is not recognised.
       */
      NOT_NOX(-1),
      A1(0),
      C1(1),
      T3(2),
      A1s(3);

      private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
      private final int code;

      private DeviceType2(int code) {
         this.code = code;
      }

      public final int getCode() {
         return this.code;
      }
   }

   public static final class NoxDeviceHelper {
      private NoxDeviceHelper() {
      }

      public NoxDeviceHelper(DefaultConstructorMarker marker) {
         this();
      }

      public final boolean isSameDevice(NoxDevice first, NoxDevice second) {
         // Two records match on address, status mask and device serial alone; type, nickname,
         // recorder serial and firmware are ignored, and a null on either side gives false even
         // when both are null.
         return first != null && second != null && Intrinsics.areEqual(first.getBda(), second.getBda()) && first.getStatusMask() == second.getStatusMask() && first.getDeviceSerial() == second.getDeviceSerial();
      }

      // The serial is the third "_"-separated part of the advertised name.
      public final int parseDeviceSerial(String name) {
         // Only A1 and T3 names carry a serial; C1, A1s and NOT_NOX give 0. For example, "A1_Demo
         // device_123456789" yields 123456789, while "T3_x_abc" or a number out of int range
         // prints a stack trace and yields 0.
         NoxDevice.DeviceType2 deviceType = this.parseDeviceType(name);
         int serial = 0;
         switch (deviceType) {
            case A1:
            case T3: {
               String[] parts = TextUtils.split(name, "_");
               if (parts.length < 3) {
                  return 0;
               }

               try {
                  String part = parts[2];
                  Intrinsics.checkNotNullExpressionValue(part, "get(...)");
                  serial = Integer.parseInt(part);
               } catch (NumberFormatException e) {
                  e.printStackTrace();
               }

               return serial;
            }
            default:
               return 0;
         }
      }

      public final NoxDevice.DeviceType2 parseDeviceType(String name) {
         NoxDevice.DeviceType2 type = NoxDevice.DeviceType2.NOT_NOX;
         if (name == null) {
            return type;
         }

         String[] parts = TextUtils.split(name, "_");
         // A name with fewer than two parts, such as "A1", is NOT_NOX.
         if (parts.length < 2) {
            return type;
         }

         String prefix = parts[0];
         if (prefix != null) {
            // Hash codes select a candidate and equals confirms it, so only the exact,
            // case-sensitive prefixes "A1", "C1", "T3" and "A1S" match; "A1S" maps to A1s, and
            // "a1" or "A1s" stays NOT_NOX.
            int hashCode = prefix.hashCode();
            if (hashCode != 2064) {
               if (hashCode != 2126) {
                  if (hashCode != 2655) {
                     if (hashCode == 64067 && prefix.equals("A1S")) {
                        type = NoxDevice.DeviceType2.A1s;
                     }
                  } else if (prefix.equals("T3")) {
                     type = NoxDevice.DeviceType2.T3;
                  }
               } else if (prefix.equals("C1")) {
                  type = NoxDevice.DeviceType2.C1;
               }
            } else if (prefix.equals("A1")) {
               type = NoxDevice.DeviceType2.A1;
            }
         }

         return type;
      }

      public final NoxDevice.DeviceState stateFromStatusMask(int statusMask) {
         // The checks go from most to fewest bits: 14 (2+4+8) is Recording, 6 is Streaming, and 22
         // (16+4+2) is also Streaming because it is tested before Standby. 18 (16+2) is Standby, 2
         // alone is NotPrepared, and Invalid is never returned.
         int streamBit = statusMask & 2;
         if (streamBit > 0 && (statusMask & 4) > 0 && (statusMask & 8) > 0) {
            return NoxDevice.DeviceState.Recording;
         }

         if (streamBit > 0 && (statusMask & 4) > 0) {
            return NoxDevice.DeviceState.Streaming;
         }

         if ((statusMask & 16) > 0) {
            return NoxDevice.DeviceState.Standby;
         }

         return NoxDevice.DeviceState.NotPrepared;
      }

      public final NoxDevice createDemoDevice() {
         // Parses one fixed name into type A1, nickname "Demo device" and serial 123456789; the
         // status mask, recorder serial and firmware build stay 0.
         return (new NoxDevice.NoxDeviceBuilder("9E:8B:10:11:00:11", this.parseDeviceType("A1_Demo device_123456789")))
            .setNick(this.parseNick("A1_Demo device_123456789"))
            .setDeviceSerial(this.parseDeviceSerial("A1_Demo device_123456789"))
            .build();
      }

      public final String parseNick(String name) {
         if (name == null) {
            return "";
         }

         String[] parts = TextUtils.split(name, "_");
         // The nickname is the second part, so "A1" gives an empty string and "C1_Lab" gives
         // "Lab".
         if (parts.length < 2) {
            return "";
         }

         String nick = parts[1];
         Intrinsics.checkNotNullExpressionValue(nick, "get(...)");
         return nick;
      }
   }
}
