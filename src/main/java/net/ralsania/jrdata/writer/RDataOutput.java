package net.ralsania.jrdata.writer;

import java.io.IOException;

/** Writer abstraction for writing R serialized data. */
public interface RDataOutput {
  /**
   * Implementations write big-endian, four bytes per int.
   */
  void writeInt32(int value) throws IOException;

  void writeDouble(double value) throws IOException;

  void writeBytes(byte[] data) throws IOException;

  /**
   * Write a vector of ints to the output.
   *
   * @param values array of int values to write
   * @throws IOException if an I/O error occurs
   */
  void writeIntVector(int[] values) throws IOException;

  /**
   * Write a vector of doubles to the output.
   *
   * @param values array of double values to write
   * @throws IOException if an I/O error occurs
   */
  void writeDoubleVector(double[] values) throws IOException;
}
