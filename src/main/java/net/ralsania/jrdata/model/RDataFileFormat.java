package net.ralsania.jrdata.model;

/** The kind of R data file being written. */
public enum RDataFileFormat {
    /** One serialized object, read by R's {@code readRDS} ({@code .rds}). */
    SINGLE_OBJECT,
    /** A workspace of named objects behind an {@code "RDX3\n"} header, read by R's {@code load} ({@code .RData}). */
    WORKSPACE
}
