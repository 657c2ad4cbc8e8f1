/*
 * Shows one photo: newInstance stores its uri in the arguments, onCreateView inflates the page,
 * and onViewCreated hands the uri and the page's image view to the hosting activity's fetcher.
 */
package norvatix.photo.android.app.addquick;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One page of ImageDetailActivity's pager: the photo at a content uri, loaded through the
 * activity's ImageFetcher.
 */
public class ImageDetailFragment extends Fragment {

    private static final String imageUriKey = "extra_image_data";

    public static ImageDetailFragment newInstance(String imageUri) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(imageUriKey, imageUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by ImageDetailActivity, and onViewCreated
        // runs once the inflated view exists, so R.id.detail_image can be found in it.
        super.onViewCreated(view, savedInstanceState);
        ((ImageDetailActivity) getActivity()).getImageFetcher().loadImage(
                getArguments().getString(imageUriKey), view.findViewById(R.id.detail_image));
    }
}
