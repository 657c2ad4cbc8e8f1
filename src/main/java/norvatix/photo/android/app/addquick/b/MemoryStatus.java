package norvatix.photo.android.app.addquick.b;

/**
 * Tells how much room the app's heap has left.
 */
public final class MemoryStatus {

    private MemoryStatus() {
    }

    /**
     * True when less than an eighth of the maximum heap is left to allocate.
     */
    public static boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long left = runtime.maxMemory() - used;
        return left < runtime.maxMemory() / 8;
    }
}
