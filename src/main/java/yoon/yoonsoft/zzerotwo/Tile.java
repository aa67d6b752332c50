/*
 * A grid tile: a Cell position plus a numeric value, with optional references to the tiles it was
 * merged from (null until set); updatePosition copies another cell's coordinates.
 */
package yoon.yoonsoft.zzerotwo;

public class Tile extends Cell {
	private Tile[] mergedFrom = null;
	private int value;

	public Tile(int x, int y, int value) {
		super(x, y);
		this.value = value;
	}
	
	public Tile(Cell c, int value) {
		super(c.getX(), c.getY());
		this.value = value;
	}

	public Tile[] getMergedFrom() {
		return mergedFrom;
	}

	public int getValue() {
		return value;
	}

	public void setMergedFrom(Tile[] mergedFrom) {
		this.mergedFrom = mergedFrom;
	}

	public void updatePosition(Cell c) {
		setX(c.getX());
		setY(c.getY());
	}
}
