package net.ralsania.jrdata.model;

/** Compression applied to a written R data stream; the writer's default is {@link #GZIP}. */
public enum RDataCompression {
    /** Plain serialization bytes, starting with the format type {@code "X\n"}. */
    NONE,
    /** A gzip stream, as R's {@code saveRDS} and {@code save} write by default. */
    GZIP
}
