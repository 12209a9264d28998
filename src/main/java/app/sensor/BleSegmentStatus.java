package app.sensor;

import app.device.BleSegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class BleSegmentStatus {
   public static final Validator validator = new Validator(null);
   private final int deviceType;
   private final String deviceNickName;
   private final int deviceSerial;
   private final int firmwareBuildNo;
   private final int recorderSerial;
   private final int statusBitmask;

   public BleSegmentStatus(BleSegment bleSegment) throws InvalidSegmentException {
      Intrinsics.checkNotNullParameter(bleSegment, "bleSegment");
      if (!validator.isValid(bleSegment)) {
         throw new InvalidSegmentException("Invalid message");
      } else {
         ByteBuffer buffer = ByteBuffer.wrap(bleSegment.getData());
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         buffer.getShort();
         this.deviceType = buffer.get() & 255;
         this.statusBitmask = buffer.getShort() & '\uffff';
         this.firmwareBuildNo = buffer.getShort() & '\uffff';
         this.deviceSerial = buffer.getInt();
         this.recorderSerial = buffer.getInt();
         byte[] nameBytes = new byte[(int)Math.max((double)(bleSegment.getData().length - buffer.position()), (double)buffer.remaining())];
         buffer.get(nameBytes, 0, nameBytes.length);
         String name = new String(nameBytes, 0, bleSegment.getData().length - 15, Charsets.UTF_8);
         // The nickname is terminated by the first NUL character, if any.
         int end = StringsKt.indexOf(name, "\u0000", 0, false);
         if (end <= -1) {
            end = name.length();
         }

         String nickName = name.substring(0, end);
         Intrinsics.checkNotNullExpressionValue(nickName, "substring(...)");
         this.deviceNickName = nickName;
      }
   }

   public final String getDeviceNickName() {
      return this.deviceNickName;
   }

   public final int getDeviceSerial() {
      return this.deviceSerial;
   }

   public final int getDeviceType() {
      return this.deviceType;
   }

   public final int getFirmwareBuildNo() {
      return this.firmwareBuildNo;
   }

   public final int getRecorderSerial() {
      return this.recorderSerial;
   }

   public final int getStatusBitmask() {
      return this.statusBitmask;
   }

   @Override
   public String toString() {
      return "NoxBleSegmentStatus{deviceType=" + this.deviceType + ", statusBitmask=" + this.statusBitmask + ", firmwareBuildNo=" + this.firmwareBuildNo + ", deviceSerial=" + this.deviceSerial + ", recorderSerial=" + this.recorderSerial + ", deviceNickName='" + this.deviceNickName + "'}";
   }

   public static final class InvalidSegmentException extends Exception {
      public InvalidSegmentException(String msg) {
         super(msg);
         Intrinsics.checkNotNullParameter(msg, "msg");
      }
   }

   public static final class Validator {
      private Validator() {
      }

      public Validator(DefaultConstructorMarker marker) {
         this();
      }

      public final boolean isValid(BleSegment bleSegment) {
         Intrinsics.checkNotNullParameter(bleSegment, "bleSegment");
         boolean valid = false;
         if (bleSegment.getType() != 255) {
            return false;
         } else if (bleSegment.getData().length < 15) {
            return false;
         } else {
            ByteBuffer buffer = ByteBuffer.wrap(bleSegment.getData());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            if ((buffer.getShort() & '\uffff') == 1019) {
               valid = true;
            }

            return valid;
         }
      }
   }
}
