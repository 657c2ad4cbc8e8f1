/*
 * Animation listener that clears the given GraffitiView's showOverlay flag when the animation
 * ends; the start and repeat callbacks do nothing.
 */
package norvatix.photo.android.app.addquick;

import android.view.animation.Animation;

class GraffitiAnimListener implements Animation.AnimationListener {

    final GraffitiView graffitiView;

    GraffitiAnimListener(GraffitiView graffitiView) {
        this.graffitiView = graffitiView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        graffitiView.showOverlay = false;

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
