package net.ralsania.jrdata.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One column of an {@link RDataTable}. The values set must match the column's type: strings for
 * STRING; doubles for REAL, DATE (days since 1970-01-01) and TIMESTAMP (seconds since 1970-01-01
 * UTC); ints for INT32 (1-based codes when the column has factor levels); logical ints (1, 0 or
 * NA_INTEGER) for LOGICAL; real and imaginary parts for COMPLEX. A column given no values is
 * written as {@code rowCount} NAs.
 */
public class RDataColumn {

    private final @Nullable String name;
    private final RDataColumnType type;
    private final int rowCount;
    private @Nullable String label;
    /**
     * Only the array matching the column's type is meant to be set. For COMPLEX, the two part
     * arrays are used instead.
     */
    private @Nullable String @Nullable [] stringValues;
    private double @Nullable [] realValues;
    private int @Nullable [] intValues;
    private int @Nullable [] logicalValues;
    private @Nullable List<@Nullable String> factorLevels;
    private double @Nullable [] complexReal;
    private double @Nullable [] complexImaginary;
    /**
     * Attributes are keyed by name. Setting a key again replaces its earlier value.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    /**
     * @param name column name, or {@code null} to have it named V1, V2... by its position
     * @param type R vector type of the column
     * @param rowCount number of rows
     */
    public RDataColumn(@Nullable String name, RDataColumnType type, int rowCount) {
        this.name = name;
        this.type = type;
        // Value arrays set later are stored as given. Their lengths are not compared with rowCount
        // here.
        this.rowCount = rowCount;
    }

    public @Nullable String getName() {
        return name;
    }

    public RDataColumnType getType() {
        return type;
    }

    public int getRowCount() {
        return rowCount;
    }

    /** The column label, written as the column's "label" attribute when not empty. */
    public @Nullable String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }

    public @Nullable String @Nullable [] getStringValues() {
        return stringValues;
    }

    /** Values of a STRING column; {@code null} elements are NA. */
    public void setStringValues(@Nullable String[] stringValues) {
        this.stringValues = stringValues;
    }

    public double @Nullable [] getRealValues() {
        return realValues;
    }

    /** Values of a REAL, DATE or TIMESTAMP column; {@code RDataWriter.NA_REAL} is NA. */
    public void setRealValues(double[] realValues) {
        // The caller's array is stored itself, so changing it afterwards changes the column. The
        // same holds for every setter here.
        this.realValues = realValues;
    }

    public int @Nullable [] getIntValues() {
        return intValues;
    }

    /** Values of an INT32 column; {@code RDataWriter.NA_INTEGER} is NA. */
    public void setIntValues(int[] intValues) {
        this.intValues = intValues;
    }

    public int @Nullable [] getLogicalValues() {
        return logicalValues;
    }

    /** Values of a LOGICAL column: 1 (TRUE), 0 (FALSE) or {@code RDataWriter.NA_INTEGER} (NA). */
    public void setLogicalValues(int[] logicalValues) {
        this.logicalValues = logicalValues;
    }

    public @Nullable List<@Nullable String> getFactorLevels() {
        return factorLevels;
    }

    /** Makes an INT32 column a factor with these levels; its ints are then 1-based level codes. */
    public void setFactorLevels(List<@Nullable String> factorLevels) {
        this.factorLevels = factorLevels;
    }

    /** True when the column has factor levels. */
    public boolean isFactor() {
        // Only null levels mean "not a factor". An empty level list still makes the column a
        // factor.
        return factorLevels != null;
    }

    public double @Nullable [] getComplexReal() {
        return complexReal;
    }

    public double @Nullable [] getComplexImaginary() {
        return complexImaginary;
    }

    /** Values of a COMPLEX column, as real and imaginary parts of the same length. */
    public void setComplexValues(double[] real, double[] imaginary) {
        this.complexReal = real;
        // The lengths of the two parts are not compared here. The caller keeps them equal.
        this.complexImaginary = imaginary;
    }

    /** An extra attribute, such as "tzone" (the time zone of a TIMESTAMP column). */
    public @Nullable Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /** The value in the given row from whichever values the column holds, or null if it holds none. */
    public @Nullable Object getValue(int row) {
        // The checks go strings, reals, ints, logicals, and the first non-null array wins. Complex
        // parts are never looked at, so a COMPLEX column gives null. Doubles and ints come back
        // boxed. A row outside the array throws ArrayIndexOutOfBoundsException.
        if (stringValues != null) return stringValues[row];
        if (realValues != null) return realValues[row];
        if (intValues != null) return intValues[row];
        if (logicalValues != null) return logicalValues[row];
        return null;
    }
}
