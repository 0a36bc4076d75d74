/*
 * Holds the walk state of one visitor built from a Building, which supplies the visit interval.
 * The constructor starts the frame countdown at that interval, so the first visit comes one full
 * interval after creation.
 */
package data;

import java.util.Vector;
import model.Building;

/**
 * A visitor from outside: he comes to the village every visitor.visitInterval frames, walks from the
 * gate to a few shops, buys at each and leaves. purchases holds int[]{shop card id, goods id, amount spent}.
 */
public class Traveler {
    private final Building visitor;
    /**
     * A raw Vector; each element is an int[] of three values in the order given above.
     */
    public Vector purchases = new Vector();
    /** Cell he stands on while in the village. */
    public int x;
    public int y;
    /** In the village now. */
    public boolean visiting;
    /** The shop he walks to, or null when he walks out. */
    public Rules target;
    /** Shops still to visit this time. */
    public int shopsLeft;
    /** Frames until the next visit or step. */
    public int wait;

    public Traveler(Building visitor) {
        this.visitor = visitor;
        // Math.max keeps the countdown at least one frame, so a visitInterval of 0 or less still
        // starts at 1.
        this.wait = Math.max(1, visitor.visitInterval);
    }

    public Building getVisitor() {
        return visitor;
    }
}
