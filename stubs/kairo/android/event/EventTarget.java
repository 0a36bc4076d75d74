// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.event;

/** The touch area an event hit. */
public final class EventTarget {
    /** Area kind (e.g. 3 tab, 19 arrow). */
    public int type;
    /** Area id (high 16 bits key, low 16 bits value). */
    public int id;
    /** Position of the area. */
    public int x, y;

    public EventTarget(int type, int id, int x, int y) {
        this.type = type;
        this.id = id;
        this.x = x;
        this.y = y;
    }
}
