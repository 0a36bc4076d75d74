/*
 * Marks a map cell as holding either a placed building, with its Rules and price, or a parcel
 * someone else owns, with its Camera. Exactly one of rules and camera is set. The building's
 * accessors return null for a parcel.
 */
package data;

import model.Camera;
import model.Card;

/**
 * What stands on the cells of the village map: a placed building (its Rules) or a land parcel that
 * still belongs to someone else (its Camera). Every cell a building covers holds the same Overlay;
 * x, y is its top-left cell.
 */
public class Overlay {
    public int x;
    public int y;
    public final Rules rules;
    public final Camera camera;
    /** What was paid for the building. */
    public final int value;

    public Overlay(Rules rules, int value) {
        this.rules = rules;
        this.camera = null;
        this.value = value;
        // The top-left cell is copied from the building's position when the overlay is made.
        this.x = rules.position.x;
        this.y = rules.position.y;
    }

    public Overlay(Camera camera, int x, int y) {
        this.rules = null;
        this.camera = camera;
        this.value = 0;
        this.x = x;
        this.y = y;
    }

    /**
     * Null for a parcel, which has no rules.
     */
    public Card getCard() {
        return rules == null ? null : rules.card;
    }

    public int getValue() {
        return value;
    }

    /** The name the player gave the building, or null while it has its card's name. */
    public Object getCustom() {
        // Differs from getCustomName, which returns the label even when it is still the card's
        // name.
        return rules != null && rules.changed ? rules.label : null;
    }

    public String getCustomName() {
        return rules == null ? null : rules.label;
    }

    /** Whether the key does something on this building's information page (OK: change goods, resident, materials). */
    public boolean hasAction(int key) {
        if (key != 1048576 || rules == null) {
            return false;
        }
        int type = rules.card.type;
        // Card types 3 and 5 always qualify; a type-1 building qualifies only while it has a
        // resident.
        return type == 3 || type == 5 || (type == 1 && rules.resident != null);
    }
}
