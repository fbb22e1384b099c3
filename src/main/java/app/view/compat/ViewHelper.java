/*
 * Each static method checks ViewTransformAnimation.useLegacyPath, which is true below Honeycomb.
 * When it is true, the value goes to the view's ViewTransformAnimation from obtain(). Otherwise
 * the View's own property method is called through LegacyViewHelper. Every call routes on its own,
 * with no state kept here. On the emulated path, setting an animation of another kind on the view
 * makes obtain() create a new instance, so earlier emulated values fall back to their defaults.
 */
package app.view.compat;

import android.view.View;

import app.view.compat.impl.ViewTransformAnimation;

/**
 * Reads and writes the 'View' transform properties. Where the platform lacks
 * them, the values are applied through a {@link ViewTransformAnimation};
 * otherwise the 'View' methods are called directly.
 */
public final class ViewHelper
{
    /**
     * Holds the direct calls to View's own transform methods. Despite its name, it is used only
     * when useLegacyPath is false.
     */
    private static final class LegacyViewHelper
    {
        static float getY(View view)
        {
            return view.getY();
        }

        static void setAlpha(View view, float alpha)
        {
            view.setAlpha(alpha);
        }

        static void setPivotX(View view, float pivotX)
        {
            view.setPivotX(pivotX);
        }

        static void setPivotY(View view, float pivotY)
        {
            view.setPivotY(pivotY);
        }

        static void setRotation(View view, float rotation)
        {
            view.setRotation(rotation);
        }

        static void setRotationX(View view, float rotationX)
        {
            view.setRotationX(rotationX);
        }

        static void setRotationY(View view, float rotationY)
        {
            view.setRotationY(rotationY);
        }

        static void setScaleX(View view, float scaleX)
        {
            view.setScaleX(scaleX);
        }

        static void setScaleY(View view, float scaleY)
        {
            view.setScaleY(scaleY);
        }

        static void setTranslationX(View view, float translationX)
        {
            view.setTranslationX(translationX);
        }

        static void setTranslationY(View view, float translationY)
        {
            view.setTranslationY(translationY);
        }
    }

    /**
     * On the emulated path the result is the view's top plus the stored translationY, for example
     * 100 + 20 = 120, or 0 once the view has been collected.
     */
    public static float getY(View view)
    {
        return ViewTransformAnimation.useLegacyPath ? ViewTransformAnimation.obtain(view).getY() :
                LegacyViewHelper.getY(view);
    }

    /**
     * On the emulated path only a changed value is stored. It then triggers a redraw of the view,
     * with no bounds work.
     */
    public static void setAlpha(View view, float alpha)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setAlpha(alpha);
        else
            LegacyViewHelper.setAlpha(view, alpha);
    }

    /**
     * On the emulated path, setting either pivot marks the pivot as set. From then on the other
     * axis uses its stored value, 0 unless set, instead of the center. On a 200x100 view,
     * setPivotX(50) alone moves the Y pivot from 50 to 0.
     */
    public static void setPivotX(View view, float pivotX)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setPivotX(pivotX);
        else
            LegacyViewHelper.setPivotX(view, pivotX);
    }

    public static void setPivotY(View view, float pivotY)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setPivotY(pivotY);
        else
            LegacyViewHelper.setPivotY(view, pivotY);
    }

    /**
     * On the emulated path the angle is applied to the camera negated, and around the pivot, which
     * defaults to the view's center.
     */
    public static void setRotation(View view, float rotation)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setRotation(rotation);
        else
            LegacyViewHelper.setRotation(view, rotation);
    }

    /**
     * On the emulated path, X and Y rotation use the same camera matrix as Z rotation and are also
     * centered on the pivot.
     */
    public static void setRotationX(View view, float rotationX)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setRotationX(rotationX);
        else
            LegacyViewHelper.setRotationX(view, rotationX);
    }

    public static void setRotationY(View view, float rotationY)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setRotationY(rotationY);
        else
            LegacyViewHelper.setRotationY(view, rotationY);
    }

    /**
     * On the emulated path, the matrix scales and is then shifted so the pivot stays fixed. With a
     * width of 200, pivot 100 and scale 2, the shift is -(100/200) * 200 = -100.
     */
    public static void setScaleX(View view, float scaleX)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setScaleX(scaleX);
        else
            LegacyViewHelper.setScaleX(view, scaleX);
    }

    /**
     * Vertical scale follows the same pivot rule, using the height.
     */
    public static void setScaleY(View view, float scaleY)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setScaleY(scaleY);
        else
            LegacyViewHelper.setScaleY(view, scaleY);
    }

    /**
     * On the emulated path, translation is added after rotation and scale, so it does not depend
     * on the pivot.
     */
    public static void setTranslationX(View view, float translationX)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setTranslationX(translationX);
        else
            LegacyViewHelper.setTranslationX(view, translationX);
    }

    /**
     * Like every emulated setter, an unchanged value is ignored. A change invalidates the parent
     * over the union of the old and new bounds.
     */
    public static void setTranslationY(View view, float translationY)
    {
        if (ViewTransformAnimation.useLegacyPath)
            ViewTransformAnimation.obtain(view).setTranslationY(translationY);
        else
            LegacyViewHelper.setTranslationY(view, translationY);
    }
}
