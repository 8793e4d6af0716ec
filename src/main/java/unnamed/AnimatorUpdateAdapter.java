/*
 * Adapts an androidx ViewPropertyAnimatorUpdateListener to a platform ValueAnimator update
 * listener, so each animation frame calls the delegate with the view fixed at construction.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.core.view.ViewPropertyAnimatorUpdateListener;

public final class AnimatorUpdateAdapter implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Receives every frame callback, but it is given only the view, never the animator's fraction
     * or value.
     */
    public final ViewPropertyAnimatorUpdateListener delegate;
    public final View view;

    public AnimatorUpdateAdapter(ViewPropertyAnimatorUpdateListener viewPropertyAnimatorUpdateListener, View view) {
        this.delegate = viewPropertyAnimatorUpdateListener;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator does not reach the delegate; the view passed to the constructor does.
        this.delegate.onAnimationUpdate(this.view);
    }
}
