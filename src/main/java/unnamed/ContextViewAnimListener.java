/*
 * Shows an action bar context view when its animation starts and, unless the animation was
 * cancelled, applies the stored visibility when it ends.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

/**
 * A cancelled animation skips the end work, which leaves the visibility untouched.
 */
public final class ContextViewAnimListener implements AnimationListener {
    public final ActionBarContextView contextView;
    public boolean cancelled;
    /**
     * This is the value passed to setVisibility at the end.
     */
    public byte visibility;

    public ContextViewAnimListener(final ActionBarContextView cv) {
        this.contextView = cv;
        this.cancelled = false;
    }

    @Override
    public void onAnimationCancel() {
        this.cancelled = true;
    }

    @Override
    public void onAnimationEnd() {
        if (this.cancelled) {
            return;
        }

        contextView.setVisibility(this.visibility);
    }

    @Override
    public void onAnimationStart() {
        contextView.setVisibility(View.VISIBLE);
        // The reset keeps a cancel from an earlier run from suppressing this run's end.
        this.cancelled = false;
    }
}
