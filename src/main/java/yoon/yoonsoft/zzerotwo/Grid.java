/*
 * Holds two boards of Tile references, the live one and the undo copy, as [x][y] arrays in which
 * null means an empty cell. Free cells are found by a full scan, so the random pick, the free-cell
 * test and the full-board test each cost one pass over the board. Tiles are placed at the position
 * they carry, and copy() builds new tiles, so a later change to a tile on one board does not reach
 * the other.
 */
package yoon.yoonsoft.zzerotwo;

import java.util.ArrayList;

/**
 * The board and its undo copy, both indexed [x][y]. A null entry is an empty cell.
 */
public class Grid {
    public final Tile[][] field;
    public final Tile[][] undoField;

    public Grid(int sizeX, int sizeY) {
        field = new Tile[sizeX][sizeY];
        undoField = new Tile[sizeX][sizeY];
    }

    public ArrayList<Cell> getAvailableCells() {
        ArrayList<Cell> cells = new ArrayList<Cell>();
        for (int xx = 0; xx < field.length; xx++) {
            // Rows are counted from column 0, so the board needs at least one column.
            for (int yy = 0; yy < field[0].length; yy++) {
                if (field[xx][yy] == null) {
                    cells.add(new Cell(xx, yy));
                }
            }
        }
        return cells;
    }

    /**
     * Returns null when the board is full.
     */
    public Cell randomAvailableCell() {
        ArrayList<Cell> cells = getAvailableCells();
        if (cells.isEmpty()) {
            return null;
        }
        // Math.random() is below 1, so the index runs from 0 to size-1: with 3 free cells, 0.7
        // gives floor(2.1) = 2.
        return cells.get((int) Math.floor(Math.random() * cells.size()));
    }

    public boolean isCellsAvailable() {
        return !getAvailableCells().isEmpty();
    }

    public boolean isCellWithinBounds(int x, int y) {
        return x >= 0 && x < field.length && y >= 0 && y < field[0].length;
    }

    /**
     * Returns null for an empty cell or one outside the board.
     */
    public Tile getCellContent(int x, int y) {
        return isCellWithinBounds(x, y) ? field[x][y] : null;
    }

    public void insertTile(Tile tile) {
        // Overwrites whatever sat at the tile's own position, so the caller must set that position
        // first.
        field[tile.getX()][tile.getY()] = tile;
    }

    public void removeTile(Tile tile) {
        field[tile.getX()][tile.getY()] = null;
    }

    public static void copy(Tile[][] from, Tile[][] to) {
        for (int xx = 0; xx < from.length; xx++) {
            for (int yy = 0; yy < from[0].length; yy++) {
                to[xx][yy] = from[xx][yy] == null ? null : new Tile(xx, yy, from[xx][yy].getValue());
            }
        }
    }
}
