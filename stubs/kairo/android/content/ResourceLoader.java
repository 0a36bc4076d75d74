// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.content;

/** Where resources are loaded from. The stand-in has no art, so there is nothing to load. */
public final class ResourceLoader {
    private ResourceLoader() {
    }

    /** A loader for the given source and flags (the game passes 1, 3). */
    public static ResourceLoader create(int source, int flags) {
        return new ResourceLoader();
    }
}
