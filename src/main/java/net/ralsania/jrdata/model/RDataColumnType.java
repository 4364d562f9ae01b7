package net.ralsania.jrdata.model;

/** The R vector type a {@link RDataColumn} is written as. */
public enum RDataColumnType {
    /** Character vector. */
    STRING,
    /** Double vector. */
    REAL,
    /** Integer vector; a factor when the column has levels. */
    INT32,
    /** Logical vector (1, 0 or NA). */
    LOGICAL,
    /** Double vector of days since 1970-01-01 with class "Date". */
    DATE,
    /** Double vector of seconds since 1970-01-01 UTC with class "POSIXct". */
    TIMESTAMP,
    /** Complex vector. */
    COMPLEX
}
