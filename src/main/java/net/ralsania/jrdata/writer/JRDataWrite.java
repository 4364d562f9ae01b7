package net.ralsania.jrdata.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RObject;

/**
 * Utility for writing an RDataTable to an .rds-compatible format.
 *
 * Usage:
 *   Path out = Path.of("/tmp/df.rds");
 *   JRDataWrite.write(out, table);
 */
public final class JRDataWrite {

  private JRDataWrite() {
    // Utility class
  }

  /**
   * Write RDataTable to the given output path as RDS using default compression.
   *
   * @param outFile Filesystem path to write the RDS file to
   * @param table RDataTable to write
   * @throws IOException if I/O error occurs
   */
  public static void write(Path outFile, RDataTable table) throws IOException {
    // The stream is opened, and any existing file truncated, before anything is written, so a
    // failure mid-write leaves a partial file; try-with-resources closes it either way.
    try (OutputStream os = Files.newOutputStream(outFile)) {
      write(os, table);
    }
  }

  /**
   * Write RDataTable to the given OutputStream as RDS using default compression.
   *
   * @param outputStream Stream to write the RDS content to
   * @param table RDataTable to write
   * @throws IOException if I/O error occurs
   */
  public static void write(OutputStream outputStream, RDataTable table) throws IOException {
    // A fresh writer per call keeps settings such as compression from carrying over between calls.
    new RDataWriter().write(outputStream, table);
  }

  /**
   * Write RDataTable to the given OutputStream as RDS using the specified compression.
   *
   * @param outputStream Stream to write the RDS content to
   * @param table RDataTable to write
   * @param compression Compression type to use
   * @throws IOException if I/O error occurs
   */
  public static void write(
      OutputStream outputStream, RDataTable table, RDataCompression compression)
      throws IOException {
    // Compression must be set before write, since the writer reads it while producing the stream.
    RDataWriter writer = new RDataWriter();
    writer.setCompression(compression);
    writer.write(outputStream, table);
  }

  /**
   * Write multiple tables to the given path as an RDS "workspace".
   *
   * @param outFile Filesystem path to write the RDS file to
   * @param tables List of RDataTable instances to write
   * @throws IOException if I/O error occurs
   */
  public static void writeWorkspace(Path outFile, List<RDataTable> tables) throws IOException {
    // As with the single-table path, an existing file is truncated on open and closed even if
    // writing fails.
    try (OutputStream os = Files.newOutputStream(outFile)) {
      writeWorkspace(os, tables);
    }
  }

  /**
   * Write multiple tables to the given OutputStream as an RDS "workspace".
   *
   * @param outputStream Stream to write the RDS content to
   * @param tables List of RDataTable instances to write
   * @throws IOException if I/O error occurs
   */
  public static void writeWorkspace(OutputStream outputStream, List<RDataTable> tables)
      throws IOException {
    // Passes the whole list to one writer call, so all tables go into one RDS stream rather than
    // one stream each.
    new RDataWriter().write(outputStream, tables);
  }

  /**
   * Write multiple tables to the given OutputStream as an RDS "workspace" using the specified
   * compression.
   *
   * @param outputStream Stream to write the RDS content to
   * @param tables List of RDataTable instances to write
   * @param compression Compression type to use
   * @throws IOException if I/O error occurs
   */
  public static void writeWorkspace(
      OutputStream outputStream, List<RDataTable> tables, RDataCompression compression)
      throws IOException {
    RDataWriter writer = new RDataWriter();
    writer.setCompression(compression);
    writer.write(outputStream, tables);
  }

  /** Serialize any RObject to a byte array using RDataWriter. */
  public static byte[] serializeObject(RObject obj) throws IOException {
    // Returns the serialized bytes in memory instead of streaming, so the whole object must fit in
    // a byte array.
    return new RDataWriter().serializeObject(obj);
  }

  /** Convenience: write any RObject directly to an OutputStream. */
  public static void writeObject(OutputStream out, RObject obj) throws IOException {
    // Unlike write, this takes any RObject rather than a table; the caller keeps ownership of the
    // stream and must close it.
    new RDataWriter().writeObject(out, obj);
  }
}
