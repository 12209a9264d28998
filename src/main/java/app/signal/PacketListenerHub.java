/*
 * Turns binary-object packets into Blob records and fans each one out to registered listeners.
 * dispatchBlob appends every blob to a synchronized list that keeps growing until clearBlobs, then
 * calls each listener while holding the listener set's monitor. getBlobs returns that same list
 * rather than a copy.
 */
package app.signal;

import device.packet.BinaryLargeObjectPacket;
import device.packet.DevicePacket;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class PacketListenerHub {
   public static final PacketListenerHub instance = new PacketListenerHub();
   private static final List blobs = Collections.synchronizedList((List)(new ArrayList()));
   private static final HashSet listeners = new HashSet();

   private PacketListenerHub() {
   }

   public final void addListener(PacketListenerHub.BlobListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      synchronized(listeners) {
         listeners.add(listener);
      }
   }

   public final void clearBlobs() {
      blobs.clear();
   }

   public final void dispatchBlob(DevicePacket packet) {
      Intrinsics.checkNotNullParameter(packet, "packet");
      // Throws ClassCastException for any other packet type; the blob is appended before listeners
      // run, so they already find it in getBlobs.
      BinaryLargeObjectPacket blobPacket = (BinaryLargeObjectPacket)packet;
      long timestamp = blobPacket.timestamp;
      byte[] blobData = blobPacket.data;
      Intrinsics.checkNotNullExpressionValue(blobData, "blobData");
      Blob blob = new Blob(timestamp, blobData);
      blobs.add(blob);
      synchronized(listeners) {
         Iterator iterator = listeners.iterator();
         Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");

         while(iterator.hasNext()) {
            Object element = iterator.next();
            BlobListener listener = (BlobListener)element;
            Intrinsics.checkNotNullExpressionValue(listener, "next(...)");
            // Runs on the dispatching thread with the listener set locked, so onBlob must not add
            // or remove listeners.
            listener.onBlob(blob);
         }
      }
   }

   public final List getBlobs() {
      // This is the live synchronized list; code iterating it must synchronize on it, as
      // Collections.synchronizedList requires.
      List result = blobs;
      Intrinsics.checkNotNullExpressionValue(result, "bloList");
      return result;
   }

   public final void removeListener(PacketListenerHub.BlobListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      synchronized(listeners) {
         listeners.remove(listener);
      }
   }

   public static final class Blob {
      private final long timestamp;
      private final byte[] data;

      public Blob(long timestamp, byte[] data) {
         Intrinsics.checkNotNullParameter(data, "data");
         this.timestamp = timestamp;
         // Keeps the caller's array reference, so later writes to that array show through getData.
         this.data = data;
      }

      public final byte[] getData() {
         return this.data;
      }

      public final long getTimestamp() {
         return this.timestamp;
      }
   }

   public interface BlobListener {
      void onBlob(PacketListenerHub.Blob blob);
   }
}
