/*
 * Writes tables and R objects through JRDataWrite or RDataWriter into byte streams or files under
 * a per-test temporary directory. Each test then has R read them back by running Rscript, which
 * must be on the PATH, and compares what R prints with an expected string. The dput helper
 * deparses an R value onto one line, so whole data frames can be checked with a single
 * assertEquals. Most tests build their input from RDataColumn and RDataTable; one builds an
 * RObject.RList directly.
 */
package net.ralsania.jrdata.writer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataColumnType;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test writes through JRDataWrite and has R itself read the result back. */
class JRDataWriteTest {

    /**
     * Short alias used in int and logical value arrays to mark NA.
     */
    private static final int NA = RDataWriter.NA_INTEGER;

    /**
     * JUnit supplies a fresh directory for each test, so file names such as ws.RData can repeat
     * across tests.
     */
    @TempDir
    Path dir;

    /** Runs R code with Rscript and returns what it prints. */
    private static String r(String code) throws Exception {
        // Merging stderr into stdout puts any R error text into the returned output and into the
        // failure message below.
        Process p = new ProcessBuilder("Rscript", "-e", code).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8).trim();
        // A nonzero Rscript exit status fails the test, with R's output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** R's source form of what the R expression {@code expr} gives, on one line. */
    private static String dput(String expr) throws Exception {
        // The expression is spliced into the R code verbatim. A width.cutoff of 500 and cat with
        // an empty separator join the deparsed lines into one.
        return r("cat(deparse(" + expr + ", width.cutoff = 500L), sep = '')");
    }

    /**
     * Builds a one-column table whose REAL column is named x and whose row count equals the number
     * of values given.
     */
    private static RDataTable table(String name, double... values) {
        RDataColumn col = new RDataColumn("x", RDataColumnType.REAL, values.length);
        col.setRealValues(values);
        return new RDataTable(name, List.of(col));
    }

    @Test
    void tableWrittenToRdsFileReadsAsDataFrame() throws Exception {
        RDataColumn s = new RDataColumn("s", RDataColumnType.STRING, 2);
        s.setStringValues(new String[]{"a", null});
        s.setLabel("Text");
        RDataColumn d = new RDataColumn("d", RDataColumnType.REAL, 2);
        d.setRealValues(new double[]{1.5, RDataWriter.NA_REAL});
        RDataColumn i = new RDataColumn("i", RDataColumnType.INT32, 2);
        i.setIntValues(new int[]{7, NA});
        RDataColumn f = new RDataColumn("f", RDataColumnType.INT32, 2);
        f.setFactorLevels(List.of("lo", "hi"));
        f.setIntValues(new int[]{2, 1});
        RDataColumn l = new RDataColumn("l", RDataColumnType.LOGICAL, 2);
        l.setLogicalValues(new int[]{1, NA});
        RDataColumn dt = new RDataColumn("dt", RDataColumnType.DATE, 2);
        dt.setRealValues(new double[]{0, 19000});
        RDataColumn ts = new RDataColumn("ts", RDataColumnType.TIMESTAMP, 2);
        ts.setRealValues(new double[]{0, 3600});
        ts.setAttribute("tzone", "Europe/Oslo");
        RDataColumn cx = new RDataColumn("cx", RDataColumnType.COMPLEX, 2);
        cx.setComplexValues(new double[]{1, 3}, new double[]{2, -4});
        // This column has no name and no values. As the ninth column it is named V9, and it is
        // written as two integer NAs.
        RDataColumn unnamed = new RDataColumn(null, RDataColumnType.INT32, 2);
        RDataTable table = new RDataTable("t", List.of(s, d, i, f, l, dt, ts, cx, unnamed));
        table.setLabel("tbl");
        Path file = dir.resolve("t.rds");

        JRDataWrite.write(file, table);

        // The row.names value c(NA, -2L) is R's compact form for two automatic row names. The
        // TIMESTAMP column gets class c("POSIXct", "POSIXt"), with its tzone attribute placed
        // before the class.
        assertEquals("structure(list(s = structure(c(\"a\", NA), label = \"Text\"), d = c(1.5, NA),"
                + " i = c(7L, NA), f = structure(2:1, levels = c(\"lo\", \"hi\"), class = \"factor\"),"
                + " l = c(TRUE, NA), dt = structure(c(0, 19000), class = \"Date\"),"
                + " ts = structure(c(0, 3600), tzone = \"Europe/Oslo\", class = c(\"POSIXct\", \"POSIXt\")),"
                + " cx = c(1+2i, 3-4i), V9 = c(NA_integer_, NA_integer_)),"
                + " row.names = c(NA, -2L), class = \"data.frame\", label = \"tbl\")",
                dput("readRDS('" + file + "')"));
    }

    @Test
    void chosenCompressionWritesPlainOrGzipStreamsOfTheSameFrame() throws Exception {
        RDataTable table = table("t", 1, 2.5);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();

        JRDataWrite.write(plain, table, RDataCompression.NONE);
        JRDataWrite.write(gzip, table, RDataCompression.GZIP);

        // An uncompressed stream starts with the format type "X\n".
        assertArrayEquals("X\n".getBytes(UTF_8), Arrays.copyOf(plain.toByteArray(), 2));
        // 0x1f 0x8b are the gzip magic bytes.
        assertArrayEquals(new byte[]{0x1f, (byte) 0x8b}, Arrays.copyOf(gzip.toByteArray(), 2));
        Path a = Files.write(dir.resolve("plain.rds"), plain.toByteArray());
        Path b = Files.write(dir.resolve("gzip.rds"), gzip.toByteArray());
        // Both files must give identical data frames, each equal to data.frame(x = c(1, 2.5)), so
        // R prints "TRUE TRUE".
        assertEquals("TRUE TRUE", r("a <- readRDS('" + a + "'); cat(identical(a, readRDS('" + b + "')),"
                + " identical(a, data.frame(x = c(1, 2.5))))"));
    }

    @Test
    void workspaceLoadsEachTableUnderItsName() throws Exception {
        List<RDataTable> tables = List.of(table("first", 1), table("second", 2, 3));
        Path file = dir.resolve("ws.RData");
        Path plain = dir.resolve("plain.RData");

        // The Path overload uses the default compression. The stream overload below is given NONE
        // explicitly.
        JRDataWrite.writeWorkspace(file, tables);
        try (OutputStream out = Files.newOutputStream(plain)) {
            JRDataWrite.writeWorkspace(out, tables, RDataCompression.NONE);
        }

        // An uncompressed workspace starts with the "RDX3\n" header, followed directly by the
        // "X\n" format type.
        assertArrayEquals("RDX3\nX\n".getBytes(UTF_8), Arrays.copyOf(Files.readAllBytes(plain), 7));
        for (Path f : List.of(file, plain)) {
            // Each table's name becomes an R object name. ls() sorts the names, which gives "first
            // second".
            assertEquals("first second | 1 | 2 3", r("load('" + f + "'); cat(ls(), '|', first$x, '|', second$x)"));
        }
    }

    @Test
    void objectSerializesToBytesAndStream() throws Exception {
        // A TreeMap keeps the attribute keys sorted, so ids is deparsed before note.
        RObject list = new RObject.RList(
                List.of(new RObject.RStrings(Arrays.asList("a", null)), new RObject.RReals(new double[]{1.5, 2}),
                        new RObject.RInts(new int[]{3, 4}), new RObject.RLogical(null), new RObject.RNull()),
                List.of("s", "r", "i", "l", "n"),
                new TreeMap<>(Map.of("ids", new int[]{7, 8}, "note", "hi")));
        Path bytes = Files.write(dir.resolve("obj.bin"), JRDataWrite.serializeObject(list));
        Path stream = dir.resolve("obj.rds");

        try (OutputStream out = Files.newOutputStream(stream)) {
            JRDataWrite.writeObject(out, list);
        }

        String expected = "structure(list(s = c(\"a\", NA), r = c(1.5, 2), i = 3:4, l = NA, n = NULL),"
                + " ids = 7:8, note = \"hi\")";
        // readBin reads up to 1e6 raw bytes, which unserialize then decodes without any file
        // wrapper.
        assertEquals(expected, dput("unserialize(readBin('" + bytes + "', 'raw', 1e6))"));
        assertEquals(expected, dput("readRDS('" + stream + "')"));

        // A "class" attribute makes the list an S3 object. length then dispatches to the
        // length.pair defined in R, which returns 2 instead of 1.
        RObject classed = new RObject.RList(List.of(new RObject.RInt(1)), List.of("a"), Map.of("class", "pair"));
        Path obj = Files.write(dir.resolve("classed.bin"), JRDataWrite.serializeObject(classed));
        assertEquals("TRUE 2", r("x <- unserialize(readBin('" + obj + "', 'raw', 1e6));"
                + " length.pair <- function(x) 2L; cat(is.object(x), length(x))"));
    }

    @Test
    void unnamedTableIsStoredAsDataAndEmptyLabelsWriteNoAttribute() throws Exception {
        RDataColumn col = new RDataColumn("x", RDataColumnType.STRING, 1);
        col.setStringValues(new String[]{"v"});
        col.setLabel("");
        // A table with a null name is loaded from the workspace as "data".
        RDataTable table = new RDataTable(null, List.of(col));
        // Empty labels on the table and on the column must produce no label attribute, as the
        // expected deparse shows.
        table.setLabel("");
        Path file = dir.resolve("ws.RData");

        JRDataWrite.writeWorkspace(file, List.of(table));

        assertEquals("\"data\" structure(list(x = \"v\"), row.names = c(NA, -1L), class = \"data.frame\")",
                r("load('" + file + "'); cat(deparse(ls()), deparse(data, width.cutoff = 500L))"));
    }

    @Test
    void timestampTakesTimeZoneFromTzdataWhenTzoneIsAbsent() throws Exception {
        RDataColumn ts = new RDataColumn("ts", RDataColumnType.TIMESTAMP, 1);
        ts.setRealValues(new double[]{0});
        // Only "tzdata" is set, and the writer must still emit it as R's tzone attribute.
        ts.setAttribute("tzdata", "Asia/Tokyo");
        Path file = dir.resolve("ts.rds");

        JRDataWrite.write(file, new RDataTable("t", List.of(ts)));

        assertEquals("Asia/Tokyo", r("cat(attr(readRDS('" + file + "')$ts, 'tzone'))"));
    }

    @Test
    void reusedWriterStartsEachStreamAfresh() throws Exception {
        RDataWriter writer = new RDataWriter();
        Path first = dir.resolve("1.rds");
        Path second = dir.resolve("2.rds");

        try (OutputStream a = Files.newOutputStream(first); OutputStream b = Files.newOutputStream(second)) {
            // The same writer writes both files. Each file must read back on its own with its own
            // value, so the prints are 1 and 2.
            writer.write(a, table("t", 1));
            writer.write(b, table("t", 2));
        }

        assertEquals("1 2", r("cat(readRDS('" + first + "')$x, readRDS('" + second + "')$x)"));
    }

    @Test
    void writeObjectOfNullThrows() {
        // A null object is rejected with NullPointerException rather than being written as R NULL.
        assertThrows(NullPointerException.class,
                () -> JRDataWrite.writeObject(new ByteArrayOutputStream(), null));
    }
}
