// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.app;

/** The device. Plain stand-in: upright, platform 0 (no soft-key bar), scale 1. */
public final class Device {
    private static final Device INSTANCE = new Device();

    private Device() {
    }

    public static Device getInstance() {
        return INSTANCE;
    }

    /** 0 = upright. */
    public int getOrientation() {
        return 0;
    }

    public int getPlatformId() {
        return 0;
    }

    public int getScale() {
        return 1;
    }
}
