/*
 * Updates an app bar's colors on each ValueAnimator frame. The animated value must be a Float. It
 * goes, with the default colors of the start and end lists, to MaterialColors.f, and the result
 * becomes a one-color list passed to n() on the held shape drawable. That color may then tint the
 * app bar's z drawable, and the app bar's v listeners may have a() called.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.util.ArrayList;
import java.util.Iterator;

public final class AppBarColorAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout appBarLayout;
    public final ColorStateList endColor;
    public final MaterialShapeDrawable shapeDrawable;
    public final ColorStateList startColor;
    public final Integer tintKey;

    public AppBarColorAnimator(AppBarLayout appBarLayout, ColorStateList colorStateList, ColorStateList colorStateList2, MaterialShapeDrawable materialShapeDrawable, Integer num) {
        this.appBarLayout = appBarLayout;
        this.startColor = colorStateList;
        this.endColor = colorStateList2;
        this.shapeDrawable = materialShapeDrawable;
        this.tintKey = num;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int iF = AppBarLayout.D;
        this.appBarLayout.getClass();
        int iF2 = MaterialColors.f(((Float) valueAnimator.getAnimatedValue()).floatValue(), this.startColor.getDefaultColor(), this.endColor.getDefaultColor());
        ColorStateList colorStateListValueOf = ColorStateList.valueOf(iF2);
        MaterialShapeDrawable materialShapeDrawable = this.shapeDrawable;
        materialShapeDrawable.n(colorStateListValueOf);
        Drawable drawable = this.appBarLayout.z;
        // Tinting needs a non-null z and a non-null A equal to tintKey. Integer.equals(null) is
        // false, so a null tintKey never tints. For example, A = 5 with tintKey = 5 tints, and
        // tintKey = 6 skips.
        if (drawable != null) {
            Integer num = this.tintKey;
            Integer num2 = this.appBarLayout.A;
            if (num2 != null && num2.equals(num)) {
                DrawableCompat.m(drawable, iF2);
            }
        }
        ArrayList arrayList = this.appBarLayout.v;
        // An empty listener list returns here, before any iterator is made.
        if (arrayList.isEmpty()) {
            return;
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            AppBarLayout.LiftOnScrollListener liftOnScrollListener = (AppBarLayout.LiftOnScrollListener) it.next();
            // Listeners get a() only while the drawable's e.c is non-null; otherwise the loop runs
            // but calls none.
            if (materialShapeDrawable.e.c != null) {
                liftOnScrollListener.a();
            }
        }
    }
}
