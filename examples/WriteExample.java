/*
 * Builds a three-row table of people with text, real, factor and date columns and writes it,
 * through JRDataWrite.write, to the .rds path given as the first program argument.
 */
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataColumnType;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.writer.JRDataWrite;

/** Writes a small table of people to the .rds file named by the first argument. */
public class WriteExample {
    public static void main(String[] args) throws Exception {
        // The third name is null, so R reads it as NA.
        RDataColumn name = new RDataColumn("name", RDataColumnType.STRING, 3);
        name.setStringValues(new String[]{"Ada", "Grace", null});
        RDataColumn height = new RDataColumn("height", RDataColumnType.REAL, 3);
        height.setRealValues(new double[]{1.65, 1.70, 1.82});
        // Once factor levels are set, this INT32 column becomes a factor and its ints are 1-based
        // codes, so {1, 2, 2} reads in R as red, blue, blue.
        RDataColumn team = new RDataColumn("team", RDataColumnType.INT32, 3);
        team.setFactorLevels(List.of("red", "blue"));
        team.setIntValues(new int[]{1, 2, 2});
        RDataColumn born = new RDataColumn("born", RDataColumnType.DATE, 3);
        // toEpochDay returns a long, which widens to double here, as DATE columns need.
        born.setRealValues(new double[]{ // days since 1970-01-01
            LocalDate.of(1815, 12, 10).toEpochDay(),
            LocalDate.of(1906, 12, 9).toEpochDay(),
            LocalDate.of(1936, 11, 1).toEpochDay()});

        RDataTable people = new RDataTable("people", List.of(name, height, team, born));
        JRDataWrite.write(Path.of(args[0]), people);
    }
}
