package net.ralsania.jrdata.writer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataFileFormat;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RObject;

import org.jspecify.annotations.Nullable;

/**
 * Writes {@link RDataTable} data to an R binary data frame file (.rds / .rdata).
 *
 * <p>Supports workspace-format output ({@code .rdata} / {@code .RData}) via
 * {@link #write(OutputStream, List)} or single-object format ({@code .rds}) via
 * {@link #write(OutputStream, RDataTable)}. The default compression is GZIP. The object format
 * is the binary XDR serialization described in the
 * <a href="https://cran.r-project.org/doc/manuals/r-release/R-ints.html">R Internals manual</a>.</p>
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * RDataWriter writer = new RDataWriter();
 * writer.setCompression(RDataCompression.GZIP);
 * writer.write(outputStream, table);
 * }</pre>
 */
public class RDataWriter {

    // SEXP type constants
    private static final int SEXP_PAIRLIST = 2;
    private static final int SEXP_CHARACTER_STRING = 9;
    private static final int SEXP_LOGICAL_VECTOR = 10;
    private static final int SEXP_INTEGER_VECTOR = 13;
    private static final int SEXP_REAL_VECTOR = 14;
    private static final int SEXP_COMPLEX_VECTOR = 15;
    private static final int SEXP_CHARACTER_VECTOR = 16;
    private static final int SEXP_GENERIC_VECTOR = 19;
    private static final int PSEUDO_NIL = 254;
    private static final int PSEUDO_REF = 255;

    // NA values
    public static final long NA_REAL_BITS = 0x7FF00000000007A2L;
    public static final double NA_REAL = Double.longBitsToDouble(NA_REAL_BITS);
    public static final int NA_INTEGER = Integer.MIN_VALUE;

    /** Serialization format version written to the R save header. */
    private static final int FORMAT_VERSION = 3;
    /** R version the writer identifies as ({@code r_version}). */
    private static final int WRITER_R_VERSION = (4 << 16) | (3 << 8) | (0);
    /** Minimum R version able to read the output ({@code min_r_version}). */
    private static final int MIN_READER_R_VERSION = (3 << 16) | (5 << 8) | (0);

    /** Attribute key for class. */
    private static final String ATTR_CLASS = "class";

    private RDataCompression compression = RDataCompression.GZIP;
    private RDataFileFormat fileFormat = RDataFileFormat.SINGLE_OBJECT;

    // Per-stream encoder state, reset by every public write call.
    // WARNING: a RDataWriter instance must NOT be used by multiple threads at the same time.
    private RDataBinaryOutput rOutput;
    /**
     * Symbols are shared across the whole stream, so a key such as "names" or "class" is written
     * in full once and then only referenced.
     */
    private final Map<String, Integer> symbolTable = new HashMap<>();
    private int symbolCount;

    public void setCompression(RDataCompression compression) {
        this.compression = compression;
    }

    public RDataCompression getCompression() {
        return compression;
    }

    public void setFileFormat(RDataFileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public RDataFileFormat getFileFormat() {
        return fileFormat;
    }

    /**
     * Write a single {@link RDataTable} as an R single-object file ({@code .rds} format).
     */
    public void write(OutputStream out, RDataTable table) throws IOException {
        // Each public write overwrites the configured file format with the one matching the chosen
        // overload.
        this.fileFormat = RDataFileFormat.SINGLE_OBJECT;
        resetState();
        OutputStream compressedOut = applyCompression(out);
        // The writer stacks buffering over compression; the buffer must be flushed before
        // finishing the compressed stream, or its last bytes would be lost.
        rOutput = new RDataBinaryOutput(new BufferedOutputStream(compressedOut, 65536));

        writeVersionHeader();
        writeDataFrame(table);
        rOutput.flush();
        // Finishing writes the gzip trailer but leaves the caller's stream open; closing it stays
        // with the caller.
        finishCompression(compressedOut);
    }

    /**
     * Write multiple {@link RDataTable}s as a single R workspace file ({@code .rdata} format).
     */
    public void write(OutputStream out, List<RDataTable> tables) throws IOException {
        this.fileFormat = RDataFileFormat.WORKSPACE;
        resetState();
        OutputStream compressedOut = applyCompression(out);
        rOutput = new RDataBinaryOutput(new BufferedOutputStream(compressedOut, 65536));

        // R workspace format header "RDX3\n".
        rOutput.writeBytes("RDX3\n".getBytes(StandardCharsets.US_ASCII));

        writeVersionHeader();

        // Write pairlist of tables: each entry has a tag (name) and a value (the data.frame).
        for (RDataTable table : tables) {
            String name = table.getName();
            // An absent or empty table name defaults to "data", so two unnamed tables get the same
            // name in the workspace.
            if (name == null || name.isEmpty()) name = "data";
            writePairlistEntry(name);
            writeDataFrame(table);
        }

        // The NIL marker ends the top-level pairlist; an empty list of tables writes just this
        // marker.
        writeNil(); // end of pairlist
        rOutput.flush();
        finishCompression(compressedOut);
    }

    /**
     * Clearing the symbol table is required per stream: leftover indices from an earlier write
     * would produce references to symbols the new stream never defined.
     */
    private void resetState() {
        symbolTable.clear();
        symbolCount = 0;
        rOutput = null;
    }

    private OutputStream applyCompression(OutputStream out) throws IOException {
        if (compression == RDataCompression.GZIP) {
            // Only GZIP compresses; any other setting, including other algorithms, writes raw
            // bytes.
            return new GZIPOutputStream(out, 65536);
        }
        // Any other compression setting writes uncompressed
        return out;
    }

    private void finishCompression(OutputStream compressedOut) throws IOException {
        if (compressedOut instanceof GZIPOutputStream gzOut) {
            gzOut.finish();
        }
    }

    private void writeVersionHeader() throws IOException {
        // Format type 'X' (XDR binary), followed by the format version, the R version
        // (r_version) and the minimum-reader R version (min_r_version).
        // All integers are 4-byte big-endian (XDR).
        rOutput.writeBytes("X\n".getBytes(StandardCharsets.US_ASCII));
        rOutput.writeInt32(FORMAT_VERSION);
        // Versions pack as (major << 16) | (minor << 8) | patch, e.g. 4.3.0 = 0x040300 = 262912.
        rOutput.writeInt32(WRITER_R_VERSION);
        rOutput.writeInt32(MIN_READER_R_VERSION);

        // Native encoding name, written as length + bytes.
        writeCharacterString("UTF-8");
    }

    private void writeDataFrame(RDataTable table) throws IOException {
        int numCols = table.getColumnCount();

        // Outer VECSXP with one element per column, flagged as object with attributes.
        writeSExpHeader(SEXP_GENERIC_VECTOR, true, true, false, 0);
        rOutput.writeInt32(numCols);

        for (int i = 0; i < numCols; i++) {
            writeColumn(table.getColumn(i));
        }

        // Attributes must follow the column vectors, because the reader reads them after the
        // elements.
        writeDataFrameAttributes(table);
    }

    private void writeDataFrameAttributes(RDataTable table) throws IOException {
        String[] colNames = new String[table.getColumnCount()];
        for (int i = 0; i < colNames.length; i++) {
            RDataColumn col = table.getColumn(i);
            // Unnamed columns get 1-based names, e.g. the third column becomes "V3".
            colNames[i] = col.getName() != null ? col.getName() : "V" + (i + 1);
        }
        writePairlistEntry("names");
        writeCharacterVector(colNames);

        // Compact row names: c(NA_integer_, -nrow)
        writePairlistEntry("row.names");
        writeSExpHeader(SEXP_INTEGER_VECTOR, false, false, false, 0);
        // The length is always 2 here, matching the two-element compact row-name vector written
        // next.
        rOutput.writeInt32(2);
        // The compact row-name form stores only the row count, negated, after an NA marker, e.g. 5
        // rows become {NA_INTEGER, -5} rather than five explicit names.
        rOutput.writeIntVector(new int[]{NA_INTEGER, -table.getRowCount()});

        writePairlistEntry(ATTR_CLASS);
        writeCharacterVector(new String[]{"data.frame"});

        // Optional table label.
        if (table.getLabel() != null && !table.getLabel().isEmpty()) {
            writePairlistEntry("label");
            writeCharacterVector(new String[]{table.getLabel()});
        }

        // The NIL marker ends the attribute pairlist; without it the reader would keep reading
        // attributes.
        writeNil();
    }

    private void writeColumn(RDataColumn col) throws IOException {
        switch (col.getType()) {
            case STRING -> writeStringColumn(col);
            case REAL -> writeRealColumn(col);
            case INT32 -> writeIntColumn(col);
            case LOGICAL -> writeLogicalColumn(col);
            case DATE -> writeDateColumn(col);
            case TIMESTAMP -> writeTimestampColumn(col);
            case COMPLEX -> writeComplexColumn(col);
            default -> writeStringColumnFallback(col);
        }
    }

    private void writeStringColumn(RDataColumn col) throws IOException {
        // has_attr must be set when the column has any attributes (e.g. label).
        boolean hasAttrs = hasColumnAttributes(col);
        // If has_attr were left unset while attributes are written, the reader would treat the
        // attribute bytes as the next object.
        writeSExpHeader(SEXP_CHARACTER_VECTOR, false, hasAttrs, false, 0);
        rOutput.writeInt32(col.getRowCount());
        var values = col.getStringValues();
        for (int i = 0; i < col.getRowCount(); i++) {
            writeSExpHeader(SEXP_CHARACTER_STRING, false, false, false, 0);
            // Without a value array each row is written as NA.
            writeCharacterString(values != null ? values[i] : null);
        }
        if (hasAttrs) {
            writeColumnAttributes(col);
        }
    }

    private void writeRealColumn(RDataColumn col) throws IOException {
        boolean hasAttrs = hasColumnAttributes(col);
        writeSExpHeader(SEXP_REAL_VECTOR, false, hasAttrs, false, 0);
        double[] values = col.getRealValues();
        // A supplied array decides the length even if it differs from the row count; only a
        // missing array falls back to the row count, filled with NA.
        int len = values != null ? values.length : col.getRowCount();
        rOutput.writeInt32(len);
        if (values != null) {
            rOutput.writeDoubleVector(values);
        } else {
            double[] naArray = new double[len];
            Arrays.fill(naArray, NA_REAL);
            rOutput.writeDoubleVector(naArray);
        }
        if (hasAttrs) {
            writeColumnAttributes(col);
        }
    }

    private void writeIntColumn(RDataColumn col) throws IOException {
        // A factor column is an INTSXP flagged as object, with levels and class="factor".
        boolean isFactor = col.isFactor();
        // A factor always needs attributes because levels and class must follow, even when there
        // is no label.
        boolean hasAttrs = hasColumnAttributes(col) || isFactor;
        // The object bit is set only for factors, since a plain integer column carries no class
        // attribute.
        writeSExpHeader(SEXP_INTEGER_VECTOR, isFactor, hasAttrs, false, 0);
        int[] values = col.getIntValues();
        int len = values != null ? values.length : col.getRowCount();
        rOutput.writeInt32(len);
        if (values != null) {
            rOutput.writeIntVector(values);
        } else {
            int[] naArray = new int[len];
            Arrays.fill(naArray, NA_INTEGER);
            rOutput.writeIntVector(naArray);
        }
        if (hasAttrs) {
            if (isFactor) {
                writeFactorAttributes(col);
            } else {
                writeColumnAttributes(col);
            }
        }
    }

    private void writeLogicalColumn(RDataColumn col) throws IOException {
        boolean hasAttrs = hasColumnAttributes(col);
        writeSExpHeader(SEXP_LOGICAL_VECTOR, false, hasAttrs, false, 0);
        int[] values = col.getLogicalValues();
        int len = values != null ? values.length : col.getRowCount();
        rOutput.writeInt32(len);
        if (values != null) {
            rOutput.writeIntVector(values);
        } else {
            int[] naArray = new int[len];
            Arrays.fill(naArray, NA_INTEGER);
            rOutput.writeIntVector(naArray);
        }
        if (hasAttrs) {
            writeColumnAttributes(col);
        }
    }

    private void writeDateColumn(RDataColumn col) throws IOException {
        // Dates are a REALSXP of days since epoch, always tagged with class="Date".
        writeSExpHeader(SEXP_REAL_VECTOR, true, true, false, 0);
        double[] values = col.getRealValues();
        int len = values != null ? values.length : col.getRowCount();
        rOutput.writeInt32(len);
        if (values != null) {
            rOutput.writeDoubleVector(values);
        } else {
            double[] naArray = new double[len];
            Arrays.fill(naArray, NA_REAL);
            rOutput.writeDoubleVector(naArray);
        }
        // label first (if any) then class
        writeColumnLabelAttribute(col);
        writePairlistEntry(ATTR_CLASS);
        writeCharacterVector(new String[]{"Date"});
        writeNil();
    }

    private void writeTimestampColumn(RDataColumn col) throws IOException {
        // Timestamps always carry a class attribute, so object and attribute bits are always set,
        // as for dates.
        writeSExpHeader(SEXP_REAL_VECTOR, true, true, false, 0);
        double[] values = col.getRealValues();
        int len = values != null ? values.length : col.getRowCount();
        rOutput.writeInt32(len);
        if (values != null) {
            rOutput.writeDoubleVector(values);
        } else {
            double[] naArray = new double[len];
            Arrays.fill(naArray, NA_REAL);
            rOutput.writeDoubleVector(naArray);
        }
        // label (if set), tzone (if set), then class.
        writeColumnLabelAttribute(col);
        Object tzone = col.getAttribute("tzone");
        // "tzdata" is read only when "tzone" is absent; a non-string or empty value writes no
        // tzone entry.
        if (tzone == null) tzone = col.getAttribute("tzdata");
        if (tzone instanceof String tz && !tz.isEmpty()) {
            writePairlistEntry("tzone");
            writeCharacterVector(new String[]{tz});
        }
        writePairlistEntry(ATTR_CLASS);
        // Both class names are written, in this order, for date-time columns.
        writeCharacterVector(new String[]{"POSIXct", "POSIXt"});
        writeNil();
    }

    private void writeComplexColumn(RDataColumn col) throws IOException {
        boolean hasAttrs = hasColumnAttributes(col);
        writeSExpHeader(SEXP_COMPLEX_VECTOR, false, hasAttrs, false, 0);
        double[] real = col.getComplexReal();
        double[] imag = col.getComplexImaginary();
        // The length comes from the real part only; an imaginary array shorter than it would fail
        // on indexing, and a missing one fills every imaginary slot with NA.
        int len = real != null ? real.length : col.getRowCount();
        rOutput.writeInt32(len);
        // Complex values are stored as consecutive real/imaginary pairs, e.g. 1+2i and 3+4i become
        // {1, 2, 3, 4}; the length written above counts pairs, not doubles.
        double[] interleaved = new double[len * 2];
        for (int i = 0; i < len; i++) {
            interleaved[i * 2] = real != null ? real[i] : NA_REAL;
            interleaved[i * 2 + 1] = imag != null ? imag[i] : NA_REAL;
        }
        rOutput.writeDoubleVector(interleaved);
        if (hasAttrs) {
            writeColumnAttributes(col);
        }
    }

    private void writeStringColumnFallback(RDataColumn col) throws IOException {
        // This fallback never writes attributes, so a column label is dropped for unknown types.
        writeSExpHeader(SEXP_CHARACTER_VECTOR, false, false, false, 0);
        rOutput.writeInt32(col.getRowCount());
        for (int i = 0; i < col.getRowCount(); i++) {
            writeSExpHeader(SEXP_CHARACTER_STRING, false, false, false, 0);
            Object val = col.getValue(i);
            writeCharacterString(val != null ? val.toString() : null);
        }
    }

    /**
     * Returns true if the column has any attributes that must be serialized (label, etc.).
     * Used to set has_attr on the SEXP header so the reader consumes them.
     */
    private boolean hasColumnAttributes(RDataColumn col) {
        // Only a non-empty label counts; a column with only other attributes reports none here.
        return col.getLabel() != null && !col.getLabel().isEmpty();
    }

    /**
     * Write the standard column attributes: label (if set) then terminating NILSXP.
     */
    private void writeColumnAttributes(RDataColumn col) throws IOException {
        writeColumnLabelAttribute(col);
        writeNil();
    }

    /**
     * Write the "label" attribute entry if the column has a non-empty label, and nothing if null.
     */
    private void writeColumnLabelAttribute(RDataColumn col) throws IOException {
        if (col.getLabel() != null && !col.getLabel().isEmpty()) {
            writePairlistEntry("label");
            writeCharacterVector(new String[]{col.getLabel()});
        }
    }


    private void writeFactorAttributes(RDataColumn col) throws IOException {

        // Serialized in order: label (if set) → levels (if set) → class
        writeColumnLabelAttribute(col);
        List<@Nullable String> levels = col.getFactorLevels();
        if (levels != null && !levels.isEmpty()) {
            writePairlistEntry("levels");
            writeCharacterVector(levels.toArray(new String[0]));
        }
        writePairlistEntry(ATTR_CLASS);
        writeCharacterVector(new String[]{"factor"});
        writeNil();
    }

    /**
     * Write SEXP header flags.
     *
     * <p>Bit layout:</p>
     * <ul>
     *   <li>bits 0–7: SEXP type</li>
     *   <li>bit 8: is_object</li>
     *   <li>bit 9: has_attr</li>
     *   <li>bit 10: has_tag</li>
     *   <li>bits 12–27: gp (level)</li>
     * </ul>
     */
    private void writeSExpHeader(int type, boolean object, boolean attributes, boolean tag, int gp) throws IOException {
        int header = type & 0xFF;
        if (object) header |= 1 << 8;
        if (attributes) header |= 1 << 9;
        if (tag) header |= 1 << 10;
        // The gp field keeps only its low 16 bits, placed from bit 12 up.
        header |= (gp & 0xFFFF) << 12;
        rOutput.writeInt32(header);
    }

    /**
     * Write a pairlist entry header with its tag symbol.
     */
    private void writePairlistEntry(String key) throws IOException {
        // First occurrence of a key writes a symbol (type 1) followed by its CHARSXP name;
        // later occurrences write a reference: (index << 8) | PSEUDO_REF.
        Integer existingRef = symbolTable.get(key);
        if (existingRef != null) {
            writeSExpHeader(SEXP_PAIRLIST, false, false, true, 0);
            // A back-reference packs the symbol's 1-based index above the low byte, e.g. the
            // second symbol written becomes (2 << 8) | 255 = 767; indices start at 1 because
            // symbolCount is incremented before it is stored.
            rOutput.writeInt32((existingRef << 8) | PSEUDO_REF);
        } else {
            writeSExpHeader(SEXP_PAIRLIST, false, false, true, 0);
            // Type 1 is a symbol header; its name follows as a CHARSXP, so the reader gets a tag
            // it can refer back to later.
            rOutput.writeInt32(1);
            writeSExpHeader(SEXP_CHARACTER_STRING, false, false, false, 0);
            writeCharacterString(key);
            // Assign index for future reference lookups of this key.
            symbolCount++;
            symbolTable.put(key, symbolCount);
        }
    }

    /**
     * Write the length and UTF-8 bytes of a string; {@code null} is written as length -1 (NA).
     */
    private void writeCharacterString(@Nullable String value) throws IOException {
        if (value == null) {
            // Length -1 marks NA, distinct from an empty string, which is length 0 with no bytes.
            rOutput.writeInt32(-1);
        } else {
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            rOutput.writeInt32(utf8.length);
            if (utf8.length > 0) {
                rOutput.writeBytes(utf8);
            }
        }
    }

    private void writeCharacterVector(@Nullable String[] values) throws IOException {
        writeSExpHeader(SEXP_CHARACTER_VECTOR, false, false, false, 0);
        // A null array would throw here; null elements are allowed and become NA.
        rOutput.writeInt32(values.length);
        for (@Nullable String val : values) {
            writeSExpHeader(SEXP_CHARACTER_STRING, false, false, false, 0);
            writeCharacterString(val);
        }
    }

    private void writeNil() throws IOException {
        rOutput.writeInt32(PSEUDO_NIL);
    }

    /**
     * Serializes an {@link RObject} to R's binary serialization format and returns the
     * (uncompressed) bytes.
     */
    public byte[] serializeObject(RObject obj) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        writeObject(buf, obj);
        return buf.toByteArray();
    }

    /**
     * Write a single {@link RObject} in R's binary serialization format (uncompressed) to an
     * {@link OutputStream}.
     */
    public void writeObject(OutputStream out, RObject obj) throws IOException {
        // This path writes no "RDX3" workspace header and never compresses, even if compression is
        // set.
        resetState();
        rOutput = new RDataBinaryOutput(new BufferedOutputStream(out, 65536));
        writeVersionHeader();
        writeRObject(obj);
        rOutput.flush();
    }

    private void writeRObject(RObject obj) throws IOException {
        // A null object throws rather than being written as NIL.
        switch (Objects.requireNonNull(obj)) {
            case RObject.RNull() -> writeNil();
            // Scalars are written as length-1 vectors.
            case RObject.RString(String v) -> writeCharacterVector(new String[]{v});
            case RObject.RStrings(List<@Nullable String> vs) -> writeCharacterVector(vs.toArray(new String[0]));
            case RObject.RReal(double v) -> writeRealVectorPayload(new double[]{v}, false);
            case RObject.RReals(double[] vs) -> writeRealVectorPayload(vs, false);
            case RObject.RInt(int v) -> writeIntVectorPayload(new int[]{v}, false);
            case RObject.RInts(int[] vs) -> writeIntVectorPayload(vs, false);
            // A null Boolean becomes logical NA.
            case RObject.RLogical(Boolean v) -> writeLogicalVectorPayload(new int[]{encodeLogical(v)}, false);
            case RObject.RLogicals(int[] vs) -> writeLogicalVectorPayload(vs, false);
            case RObject.RList list -> writeGenericVector(list);
        }
    }

    /** R logical encoding: TRUE → 1, FALSE → 0, NA → {@link #NA_INTEGER}. */
    private static int encodeLogical(@Nullable Boolean value) {
        if (value == null) return NA_INTEGER;
        return value ? 1 : 0;
    }

    private void writeRealVectorPayload(double[] values, boolean hasAttrs) throws IOException {
        writeSExpHeader(SEXP_REAL_VECTOR, false, hasAttrs, false, 0);
        rOutput.writeInt32(values.length);
        if (values.length > 0) {
            rOutput.writeDoubleVector(values);
        }
    }

    private void writeIntVectorPayload(int[] values, boolean hasAttrs) throws IOException {
        writeSExpHeader(SEXP_INTEGER_VECTOR, false, hasAttrs, false, 0);
        rOutput.writeInt32(values.length);
        if (values.length > 0) {
            rOutput.writeIntVector(values);
        }
    }

    private void writeLogicalVectorPayload(int[] values, boolean hasAttrs) throws IOException {
        writeSExpHeader(SEXP_LOGICAL_VECTOR, false, hasAttrs, false, 0);
        rOutput.writeInt32(values.length);
        if (values.length > 0) {
            rOutput.writeIntVector(values);
        }
    }

    /**
     * A {@link RObject.RList} is written as a generic vector (VECSXP) of its elements, followed
     * by {@code names} (when present) and the entries of {@code attributes()}.
     */
    private void writeGenericVector(RObject.RList list) throws IOException {
        List<String> names = list.names();
        // An empty names list still counts as present and writes a zero-length names vector.
        boolean hasNames = names != null;
        boolean hasOther = !list.attributes().isEmpty();
        boolean hasAttrs = hasNames || hasOther;
        // A class attribute makes the list an S3 object, so R must see the object bit.
        writeSExpHeader(SEXP_GENERIC_VECTOR, list.attributes().containsKey(ATTR_CLASS), hasAttrs, false, 0);
        rOutput.writeInt32(list.size());
        for (RObject child : list.elements()) {
            writeRObject(child);
        }
        if (hasAttrs) {
            if (hasNames) {
                writePairlistEntry("names");
                writeCharacterVector(names.toArray(new String[0]));
            }
            // Remaining attributes, each converted to an RObject.
            if (hasOther) {
                for (Map.Entry<String, Object> e : list.attributes().entrySet()) {
                    writePairlistEntry(e.getKey());
                    // Values of unsupported types become NIL rather than failing.
                    writeRObject(toRObject(e.getValue()));
                }
            }
            writeNil();
        }
    }

    /**
     * Converts a list to {@link RObject.RStrings} via {@code toString()}; null elements stay null (NA).
     */
    private static RObject.RStrings stringsOf(List<?> aList) {
        List<@Nullable String> values =
                aList.stream().map(x -> x == null ? null : x.toString()).toList();
        return new RObject.RStrings(values);
    }

    /** Convert an arbitrary Java attribute value into the corresponding {@link RObject}. */
    private static RObject toRObject(Object value) {
        return switch (value) {
            case null -> new RObject.RNull();
            case RObject r -> r;
            case String s -> new RObject.RString(s);
            // Any list becomes a character vector via toString, whatever its element types.
            case List<?> l -> stringsOf(l);
            // One-element arrays turn into scalars, which are written as length-1 vectors anyway.
            case int[] a -> a.length == 1 ? new RObject.RInt(a[0]) : new RObject.RInts(a);
            case double[] a -> a.length == 1 ? new RObject.RReal(a[0]) : new RObject.RReals(a);
            case Integer i -> new RObject.RInt(i);
            case Double d -> new RObject.RReal(d);
            case Boolean b -> new RObject.RLogical(b);
            default -> new RObject.RNull();
        };
    }
}
