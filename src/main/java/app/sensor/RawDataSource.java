/*
 * Supplies a block of raw bytes through a single getter.
 */
package app.sensor;

public interface RawDataSource {
   byte[] getRawBytes();
}
