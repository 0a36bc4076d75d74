// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.event;

/** A touch event on an area. */
public final class Event {
    public EventTarget target;
    /** What happened: 1 touched, 5 clicked (callers test 1 and 2 on tabs, 5 on arrows). */
    public int action;

    public Event(EventTarget target, int action) {
        this.target = target;
        this.action = action;
    }
}
