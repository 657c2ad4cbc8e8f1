/*
 * Lists the device's photo folders in a two-column grid, each cell showing a cover photo and the
 * folder name. onCreate runs a MediaStore query and groups its rows into the buckets list. The
 * adapter reads that list directly, so a grid position is also an index into it. Covers load
 * through an ImageFetcher with its own "thumbs" cache. The fragment flushes that cache in onPause,
 * closes it in onDestroy, and clears the fetcher's pause flag in both onResume and onPause.
 */
package norvatix.photo.android.app.addquick;

import android.content.ContentUris;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The photo folders of MediaStore.Images, one cell a folder with the cover (its newest photo) and
 * its name. A tap hands the folder to the activity, which must implement BucketSelectListener.
 */
public class BucketListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the hosting activity.
     */
    public interface BucketSelectListener {
        /**
         * Receives the folder's BUCKET_ID and its display name as read from MediaStore.
         */
        void onBucketSelected(int bucketId, String bucketName);
    }

    /**
     * Sets the grid's column count and also divides the screen width to get cellSize.
     */
    private static final int columns = 2;

    /**
     * Loads the covers. GridScrollListener pauses it during a fling.
     */
    norvatix.photo.android.app.addquick.b.ImageFetcher imageFetcher;

    /**
     * Filled only by loadBuckets from onCreate, and read by the adapter and onItemClick by
     * position.
     */
    private final ArrayList<Bucket> buckets = new ArrayList<Bucket>();
    /**
     * Cell width and cover height in pixels. For example, a 1080 px wide screen gives 540.
     */
    private int cellSize;

    private static class Bucket {
        final int id;
        final String name;
        /**
         * The MediaStore _ID of the folder's newest photo. getView turns it into a content URI.
         */
        final long coverImageId;

        Bucket(int id, String name, long coverImageId) {
            this.id = id;
            this.name = name;
            this.coverImageId = coverImageId;
        }
    }

    /**
     * One pass over all photos, newest first: the first photo met of a folder is its cover, and
     * the folders keep the order of their newest photos. No permission leaves the list empty.
     */
    private void loadBuckets() {
        buckets.clear();
        String[] projection = {MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID};
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor leaves the list empty, already cleared above.
            if (cursor == null) {
                return;
            }
            // A list, so each contains() scans every folder found so far for each row.
            ArrayList<Integer> seen = new ArrayList<Integer>();
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is BUCKET_ID, 1 is the display
                // name, 2 is _ID.
                int bucketId = cursor.getInt(0);
                if (!seen.contains(bucketId)) {
                    seen.add(bucketId);
                    buckets.add(new Bucket(bucketId, cursor.getString(1), cursor.getLong(2)));
                }
            }
        } catch (SecurityException e) {
            // no storage permission: no folders
        } finally {
            // Runs on every path, including the early return and a SecurityException.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The same width is the size the ImageFetcher is built for, so covers are loaded at cell
        // size.
        cellSize = dm.widthPixels / columns;
        norvatix.photo.android.app.addquick.util.ImageCache.ImageCacheParams cacheParams =
                new norvatix.photo.android.app.addquick.util.ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);
        imageFetcher = new norvatix.photo.android.app.addquick.b.ImageFetcher(getActivity(), cellSize);
        // The cache is registered through the activity's fragment manager.
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        // The query runs here on the calling thread, before the view exists, so the adapter has
        // data from the start.
        loadBuckets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bucket_list, container, false);
        GridView grid = v.findViewById(R.id.bucket_grid);
        grid.setNumColumns(columns);
        grid.setAdapter(new BucketAdapter());
        grid.setOnItemClickListener(this);
        grid.setOnScrollListener(new GridScrollListener(this));
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes buckets directly. The hosting activity must implement
        // BucketSelectListener, or the cast on the next line throws.
        Bucket bucket = buckets.get(position);
        ((BucketSelectListener) getActivity()).onBucketSelected(bucket.id, bucket.name);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets cover loads run again after a pause set by GridScrollListener.
        imageFetcher.setPauseWork(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Not paused, so that loads waiting on the pause can end.
        imageFetcher.setPauseWork(false);
        // Flushes the cover cache whenever the fragment pauses.
        imageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is closed only here, after the last possible load.
        imageFetcher.closeCache();
    }

    private class BucketAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the folder's BUCKET_ID instead of the position.
            return buckets.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            // Inflates a cell only when there is none to reuse. Reused cells keep the cover height
            // set below.
            if (cell == null) {
                cell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bucket_item, parent, false);
                // Sets the cover height to cellSize, the same as the column width, so covers are
                // square.
                cell.findViewById(R.id.bucket_cover).getLayoutParams().height = cellSize;
            }
            Bucket bucket = buckets.get(position);
            ((TextView) cell.findViewById(R.id.bucket_name)).setText(bucket.name);
            // Builds the cover URI by appending coverImageId to the external images URI. The
            // string is passed to the fetcher together with the cover view.
            imageFetcher.loadImage(ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucket.coverImageId).toString(),
                    cell.findViewById(R.id.bucket_cover));
            return cell;
        }
    }
}
