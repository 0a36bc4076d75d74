/*
 * A mutable column and row pair; both coordinates are public and can be changed in place.
 */
package data;

/** One cell of the village map, column x and row y: a building's position and the cells of an area (VillageMap.getArea). */
public class Slot {
    public int x;
    public int y;

    public Slot(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
