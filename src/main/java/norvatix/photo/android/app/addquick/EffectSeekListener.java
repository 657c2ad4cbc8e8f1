package norvatix.photo.android.app.addquick;

import android.widget.SeekBar;

/**
 * This class changes filter strength when user slides the effect filter.
 */
class EffectSeekListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Activity to execute change task.
     */
    final AEdit edit;

    /**
     * Create a new change task listener with the context.
     * @param ctx Activity to execute change task.
     */
    EffectSeekListener(AEdit ctx) {

        edit = ctx;
    }

    /**
     * Apply the effect to the view and remember its value.
     * @param seekBar The actual bar to do the change on.
     * @param progress
     *            Target effect progress.
     * @param fromUser
     *            TRUE, if the changing activity is initiated by users.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        
        // filterValue is updated only when the view exists, so it always matches the effect last
        // applied. Changes made in code also apply.
        if (edit.graffitiView != null) {
            edit.graffitiView.setEffect(progress);
            edit.filterValue = progress;
        }
    }

    /**
     * Do nothing.
     * @param seekBar The given seek bar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    /**
     * Do nothing.
     * @param seekBar The given seek bar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }

}
