/*
 * Writes R serialized values as big-endian binary to a wrapped stream. Scalars go straight through
 * DataOutputStream, while int and double arrays are packed into one ByteBuffer and written in a
 * single call.
 */
package net.ralsania.jrdata.writer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Binary implementation of RDataOutput that writes directly to a DataOutputStream. */
public class RDataBinaryOutput implements RDataOutput {
  private final DataOutputStream output;

  public RDataBinaryOutput(OutputStream out) {
    // Reuses the caller's stream when it is already a DataOutputStream, so no second wrapper is
    // added.
    this.output = out instanceof DataOutputStream dataOut ? dataOut : new DataOutputStream(out);
  }

  @Override
  public void writeInt32(int value) throws IOException {
    output.writeInt(value);
  }

  @Override
  public void writeDouble(double value) throws IOException {
    output.writeDouble(value);
  }

  @Override
  public void writeBytes(byte[] data) throws IOException {
    output.write(data);
  }

  @Override
  public void writeIntVector(int[] values) throws IOException {
    // Four bytes per int, big-endian to match writeInt, so three ints become 12 bytes.
    ByteBuffer buf = ByteBuffer.allocate(values.length * 4).order(ByteOrder.BIG_ENDIAN);
    // The int view shares the buffer's backing array, so array() holds the encoded values.
    buf.asIntBuffer().put(values);
    output.write(buf.array());
  }

  @Override
  public void writeDoubleVector(double[] values) throws IOException {
    // Eight bytes per double, in the same order as writeDouble.
    ByteBuffer buf = ByteBuffer.allocate(values.length * 8).order(ByteOrder.BIG_ENDIAN);
    buf.asDoubleBuffer().put(values);
    output.write(buf.array());
  }

  /** Flush any buffered data in the underlying output stream. */
  public void flush() throws IOException {
    output.flush();
  }
}
