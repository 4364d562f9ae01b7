package net.ralsania.jrdata.model;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** An R value that can be serialized on its own, such as a vector or a list. */
public sealed interface RObject {

    /** R's {@code NULL}. */
    record RNull() implements RObject {}

    /** A character vector of length 1; {@code null} is NA. */
    record RString(@Nullable String value) implements RObject {}

    /** A character vector; {@code null} elements are NA. */
    record RStrings(List<@Nullable String> values) implements RObject {}

    /** A double vector of length 1. */
    record RReal(double value) implements RObject {}

    /** A double vector. */
    record RReals(double[] values) implements RObject {}

    /** An integer vector of length 1. */
    record RInt(int value) implements RObject {}

    /** An integer vector. */
    record RInts(int[] values) implements RObject {}

    /** A logical vector of length 1; {@code null} is NA. */
    record RLogical(@Nullable Boolean value) implements RObject {}

    /** A logical vector of 1 (TRUE), 0 (FALSE) or {@code NA_INTEGER} (NA). */
    record RLogicals(int[] values) implements RObject {}

    /**
     * A generic vector (R list) with optional element names and further attributes, whose values
     * are RObjects or plain Java values (String, List, int[], double[], Integer, Double, Boolean).
     */
    record RList(List<RObject> elements, @Nullable List<String> names,
                 Map<String, Object> attributes) implements RObject {

        /** Number of elements. */
        public int size() {
            // This counts elements only; names and attributes don't add to it. In the test, a
            // classed RList of one element answers 2 to R's length() only because R dispatches
            // length.pair. This method still returns 1.
            return elements.size();
        }
    }
}
