package norvatix.photo.android.app.addquick;

/**
 * Holds the thumbnail mode chosen on the info screen: 1 for high quality, 3 for low quality.
 */
class EditModeHolder {

    private static int mode = 1;

    static void setMode(int mode) {
        EditModeHolder.mode = mode;
    }
}
