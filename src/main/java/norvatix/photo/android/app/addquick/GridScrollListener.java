/*
 * Pauses the BucketListFragment's image fetcher while the grid flings and resumes it on any other
 * scroll state. When memory is low, a fling returns early and leaves the pause setting unchanged
 * instead of pausing.
 */
package norvatix.photo.android.app.addquick;

import android.widget.AbsListView;

class GridScrollListener implements AbsListView.OnScrollListener {

    final BucketListFragment bucketFragment;

    GridScrollListener(BucketListFragment bucketFragment) {
        this.bucketFragment = bucketFragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            if (norvatix.photo.android.app.addquick.b.MemoryStatus.isLowMemory()) {
                return;
            }
            bucketFragment.imageFetcher.setPauseWork(true);
        } else {
            bucketFragment.imageFetcher.setPauseWork(false);
        }
    }
}
