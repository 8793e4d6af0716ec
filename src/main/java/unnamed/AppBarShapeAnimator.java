/*
 * Passes each animated Float from a ValueAnimator to m() on the held shape drawable and, when the
 * app bar's z is also a MaterialShapeDrawable, to that drawable too. It then calls a() on every
 * listener in the app bar's v list. Unlike the color animator, it calls the listeners with no
 * further check.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.util.Iterator;

public final class AppBarShapeAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final MaterialShapeDrawable shapeDrawable;

    public AppBarShapeAnimator(AppBarLayout appBarLayout, MaterialShapeDrawable materialShapeDrawable) {
        this.appBarLayout = appBarLayout;
        this.shapeDrawable = materialShapeDrawable;
    }

    public final AppBarLayout appBarLayout;

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int iF = AppBarLayout.D;
        this.appBarLayout.getClass();
        float fFloatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        MaterialShapeDrawable materialShapeDrawable = this.shapeDrawable;
        materialShapeDrawable.m(fFloatValue);
        Drawable drawable = this.appBarLayout.z;
        // instanceof is false for null, so a missing z is skipped without a separate null test.
        if (drawable instanceof MaterialShapeDrawable) {
            ((MaterialShapeDrawable) drawable).m(fFloatValue);
        }
        Iterator it = this.appBarLayout.v.iterator();
        while (it.hasNext()) {
            ((AppBarLayout.LiftOnScrollListener) it.next()).a();
        }
    }
}
