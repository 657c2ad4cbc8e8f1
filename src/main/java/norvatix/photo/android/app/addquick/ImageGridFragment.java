/*
 * Shows a three-column grid of photo thumbnails from the device's media store and opens the detail
 * screen on a tap. onCreate reads the arguments, sizes the cells from the screen width, builds an
 * ImageFetcher with its thumbnail cache and queries the photo ids. loadImages must run there,
 * before onCreateView, since the initial scroll checks images.size(). The adapter reads images,
 * and onItemClick copies that list into the static ImageItemStore.items, which the detail screen
 * shares. onResume, onPause and onDestroy drive the fetcher's cache.
 */
package norvatix.photo.android.app.addquick;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import norvatix.photo.android.app.addquick.data.ImageItemStore;

/**
 * The photos of one folder, or of every folder, newest first. A tap opens ImageDetailActivity on
 * ImageItemStore.items, which holds the same photos.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Sets both the grid's column count and the cell size; on a 1080-pixel-wide screen each cell
     * is 360 pixels.
     */
    private static final int columns = 3;

    private norvatix.photo.android.app.addquick.b.ImageFetcher imageFetcher;
    private final ArrayList<ImageItemStore.ImageItem> images = new ArrayList<ImageItemStore.ImageItem>();
    private GridView grid;
    private int cellSize;
    private int bucketId;
    private String bucketName;
    private int lastImageId;
    private int fromActivity;

    /**
     * @param bucketId     the folder, or -1 for every folder
     * @param isTop        true for the top screen's grid; it comes with bucketId -1, which alone
     *                     selects every folder
     * @param lastImageId  grid position to scroll to
     * @param fromActivity 0: ATop, 1: ImageGridActivity; handed on to ImageDetailActivity
     */
    public static ImageGridFragment newInstance(int bucketId, String bucketName, boolean isTop,
                                                int lastImageId, int fromActivity) {
        ImageGridFragment fragment = new ImageGridFragment();
        Bundle args = new Bundle();
        args.putInt("bucket_id", bucketId);
        args.putString("bucket_name", bucketName);
        args.putInt("last_image_id", lastImageId);
        args.putInt("from_activity", fromActivity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills images, and ImageItemStore.items with the same. No permission leaves them empty.
     */
    private void loadImages() {
        images.clear();
        String selection = null;
        String[] selectionArgs = null;
        // -1 leaves selection null, so the query returns photos from every folder.
        if (bucketId != -1) {
            selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(bucketId)};
        }
        Cursor cursor = null;
        try {
            // Only the _ID column is read, newest DATE_ADDED first; a null cursor simply skips the
            // loop.
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, selection, selectionArgs,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                images.add(new ImageItemStore.ImageItem(cursor.getLong(0)));
            }
        } catch (SecurityException e) {
            // no storage permission: no photos
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The store is replaced in full, so a grid position is also an index into
        // ImageItemStore.items.
        ImageItemStore.items.clear();
        ImageItemStore.items.addAll(images);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        bucketId = args.getInt("bucket_id", -1);
        bucketName = args.getString("bucket_name");
        lastImageId = args.getInt("last_image_id", 0);
        fromActivity = args.getInt("from_activity", 0);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Integer division drops the remainder, so a 1081-pixel width still gives 360-pixel cells.
        cellSize = dm.widthPixels / columns;
        // Low quality loads half the cell size.
        int imageSize = AppUtils.isHqThumbnail(getActivity()) ? cellSize : cellSize / 2;
        norvatix.photo.android.app.addquick.util.ImageCache.ImageCacheParams cacheParams =
                new norvatix.photo.android.app.addquick.util.ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);
        imageFetcher = new norvatix.photo.android.app.addquick.b.ImageFetcher(getActivity(), imageSize);
        // The disk cache opens on the serial executor, so the later flushCache and closeCache
        // calls run after it, in order.
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        loadImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_grid, container, false);
        grid = v.findViewById(R.id.image_grid);
        grid.setNumColumns(columns);
        grid.setAdapter(new ImageAdapter());
        grid.setOnItemClickListener(this);
        // Position 0 is already the top, and a position past the end, as when photos were removed,
        // is ignored.
        if (lastImageId > 0 && lastImageId < images.size()) {
            grid.setSelection(lastImageId);
        }
        return v;
    }

    /**
     * position_image is the first visible position, where the grid comes back to.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Another grid may have refilled the store since.
        ImageItemStore.items.clear();
        ImageItemStore.items.addAll(images);
        Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
        // An index into ImageItemStore.items, valid because the store was just refilled from
        // images.
        intent.putExtra("extra_image", position);
        intent.putExtra("bucket_id", bucketId);
        intent.putExtra("bucket_name", bucketName);
        intent.putExtra("position_image", grid.getFirstVisiblePosition());
        intent.putExtra("from_activity", fromActivity);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wakes loads waiting in doInBackground for the pause to end.
        imageFetcher.setPauseWork(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Queued on the serial executor, so the journal reaches disk off the main thread while the
        // screen is away.
        imageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued after any earlier flush, so the cache is flushed before it is closed.
        imageFetcher.closeCache();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The MediaStore id, which getView also uses to build the content uri.
            return images.get(position).getImageId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            // A recycled view is reused as it is; only new ones get the crop scale and a height of
            // cellSize, which with screen-width/3 columns keeps cells near square.
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new GridView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            }
            // For a reused view, loadImage cancels the view's previous load unless it is for the
            // same uri, and shows a memory-cached bitmap at once.
            imageFetcher.loadImage(ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    images.get(position).getImageId()).toString(), imageView);
            return imageView;
        }
    }
}
