/*
 * Holds one villager's weekly and monthly work state. VillageMap links him to a home and a
 * workplace; start() turns his worker count on only when both are set. work() makes one unit of
 * the workplace's product per week and counts material output. endMonth() and reset() clear the
 * counts, and reset() also drops the workplace.
 */
package data;

import java.util.Arrays;
import model.Building;
import model.Entry;

/**
 * A villager's life in the village: the house he lives in, the producer he works at, what he made
 * this month, and his portrait. game.animatorLists[0] holds them; a house's Rules.resident is one.
 */
public class Animator {
    /** The villager's portrait: face.frame is his frame in the face sheet (game.spriteSheets[0]). */
    public static class Profile {
        public final Face face = new Face();
    }

    public static class Face {
        public int frame;
    }

    private final Building resident;
    public Profile profile = new Profile();
    /** The house he lives in, or null. */
    public Rules home;
    /** The producer he works at, or null. */
    public Rules workplace;
    /** How many workers this villager gives his workplace: 1 while he works, else 0. */
    public int workers;
    /**
     * One counter per material; products with higher ids are made but not counted here.
     */
    private final int[] output = new int[Rules.MATERIALS];

    public Animator(Building resident) {
        this.resident = resident;
        // The portrait frame is taken from the building's image id at construction.
        profile.face.frame = resident.imageId;
    }

    public Building getResident() {
        return resident;
    }

    /** Material made this month. */
    public int getOutput(int material) {
        return output[material];
    }

    /** Back to the start of his routine: no work, nothing made yet. */
    public void reset() {
        // The home is kept; only the job and this month's output are cleared.
        workplace = null;
        workers = 0;
        Arrays.fill(output, 0);
    }

    /** Starts work at the workplace the village gave him (VillageMap assigns it). */
    public void start() {
        // Counts as working only with both a workplace and a home; missing either gives 0.
        workers = workplace != null && home != null ? 1 : 0;
    }

    /** One week of work: he makes one of his workplace's product (from its materials) for the village's stock. */
    public void work(Entry[] entries) {
        // Nothing is made unless he works and his workplace is in WORKING mode.
        if (workers <= 0 || workplace == null || workplace.getSpec().mode != Rules.WORKING) {
            return;
        }
        int out = workplace.getOutputId();
        if (out >= 0) {
            // At most one unit a week; made is 0 when Rules.make finds the materials short.
            int made = workplace.make(entries, out, 1);
            // Only the first three ids (materials) have a counter.
            if (out < output.length) {
                output[out] += made;
            }
        }
    }

    public void endMonth() {
        Arrays.fill(output, 0);
    }
}
