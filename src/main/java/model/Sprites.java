/*
 * Parses a scene row into its theme and its rows of cells. Each ';' part of the cells column
 * becomes a row of its own that wraps one int[], so cells[i] always has length 1 and cells[i][0]
 * holds that part's values.
 */
package model;

/**
 * A battle scene backdrop (one row of data/scenes.tsv): rows of scenery parts drawn with
 * Profiles. cells[row][0] is {profile, first column, y (0 = profile default), step, then pairs
 * whose second value is a y offset}.
 */
public class Sprites {
    public int theme;
    public int[][][] cells;

    /** Columns: theme, cells (rows split by ';', values by ','). */
    public Sprites(String[] row) {
        theme = Building.num(row, 0);
        int[][] specs = Building.table(row, 1);
        cells = new int[specs.length][][];
        for (int i = 0; i < specs.length; i++)
            cells[i] = new int[][] {specs[i]};
    }
}
