package norvatix.photo.android.app.addquick.data;

import java.util.ArrayList;

/**
 * The photos of the grid shown last, read by position in the photo pager.
 */
public class ImageItemStore {

    public static final ArrayList<ImageItemStore.ImageItem> items = new ArrayList<>();

    /**
     * One photo, known by its MediaStore image id.
     */
    public static class ImageItem {
        private final long imageId;

        public ImageItem(long imageId) {
            this.imageId = imageId;
        }

        public long getImageId() {
            return imageId;
        }
    }
}
