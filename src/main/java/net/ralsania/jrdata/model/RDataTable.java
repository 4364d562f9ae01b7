package net.ralsania.jrdata.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A table of named columns, written as an R data.frame. In a workspace the table's name becomes
 * the name of the R object.
 */
public class RDataTable {

    private final @Nullable String name;
    private final List<RDataColumn> columns;
    private @Nullable String label;

    public RDataTable(@Nullable String name, List<RDataColumn> columns) {
        this.name = name;
        // The list is kept as passed. Later changes to it change the table's columns.
        this.columns = columns;
    }

    public @Nullable String getName() {
        return name;
    }

    /** The table label, written as the data.frame's "label" attribute when not empty. */
    public @Nullable String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public RDataColumn getColumn(int index) {
        return columns.get(index);
    }

    /** The row count of the first column, or 0 for a table without columns. */
    public int getRowCount() {
        // Only the first column is consulted. With columns of 3 and 5 rows this returns 3, and
        // nothing here compares the counts.
        return columns.isEmpty() ? 0 : columns.get(0).getRowCount();
    }
}
