/*
 * Holds one deferred event: the speaking villager, the event id and its arguments, all set at
 * construction and kept in public fields.
 */
package data;

/** An event to run when a panel closes: which villager speaks (leader), the event, and its arguments. */
public class Icon {
    public int leader;
    public int eventId;
    public String param;
    public Object target;
    public int option;

    public Icon(int leader, int eventId, String param, Object target, int option) {
        this.leader = leader;
        this.eventId = eventId;
        this.param = param;
        this.target = target;
        this.option = option;
    }
}
