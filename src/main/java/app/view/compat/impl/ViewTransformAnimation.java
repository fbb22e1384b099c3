package app.view.compat.impl;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * ViewTransformAnimation emulates the 'View' transform properties (alpha,
 * pivot, rotation, scale, translation) by applying them to the view as a
 * zero-length animation that is kept after it ends.
 * <p>
 * Get the instance for a view by calling {@link #obtain(View)}; it returns the
 * same instance per view as long as it is still the view's animation.
 */
public final class ViewTransformAnimation extends Animation
{
    /**
     * True when the platform lacks the 'View' transform properties and they
     * must be emulated by this class.
     */
    public static final boolean useLegacyPath = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

    /**
     * The view this animation transforms.
     */
    private final WeakReference<View> viewRef;

    /**
     * Monitoring 'pivotX' and 'pivotY' values to know if they were initially
     * set. This class provides default values when the pivot is not specified.
     */
    private boolean pivotSet;

    /**
     * Current value for the 'x' position of the 'pivot' anchor.
     */
    private float pivotX;

    /**
     * Current value for the 'y' position of the 'pivot' anchor.
     */
    private float pivotY;

    /**
     * Current value for rotation around the 'x' axis.
     */
    private float rotationX;

    /**
     * Current value for rotation around the 'y' axis.
     */
    private float rotationY;

    /**
     * Current value for rotation around the 'z' axis.
     */
    private float rotation;

    /**
     * Builds the matrix for the rotations.
     */
    private final Camera camera = new Camera();

    /*
     * Store all of the view's transform-based properties for external read.
     */
    private float alpha = 1;
    private float scaleX = 1;
    private float scaleY = 1;
    private float translationX;
    private float translationY;

    /*
     * Bounds before and after a change, used to invalidate the area covered
     * by both.
     */
    private final RectF beforeBounds = new RectF();
    private final RectF afterBounds = new RectF();

    /**
     * Matrix used internally to compute the view's transformed bounds.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Returns the ViewTransformAnimation for the given view. A new one is
     * created and set on the view when there is none yet or the view's
     * animation is no longer the cached one.
     *
     * @param view The view to be animated.
     * @return A ViewTransformAnimation for this view.
     */
    public static ViewTransformAnimation obtain(View view)
    {
        /*
         * The cached instance is only valid while it is still the view's
         * animation.
         */
        ViewTransformAnimation cached = instances.get(view);
        // A cached instance whose view now carries another animation is dropped. The replacement
        // starts from default values, not the cached ones.
        if (cached == null || cached != view.getAnimation())
        {
            cached = new ViewTransformAnimation(view);
            instances.put(view, cached);
        }

        return cached;
    }

    /**
     * Keep track of associated views so that we may ensure that the view and ViewTransformAnimation
     * do not drift apart.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> instances =
            new WeakHashMap<View, ViewTransformAnimation>();

    /**
     * Force callers to use {@link ViewTransformAnimation#obtain(View)}
     */
    private ViewTransformAnimation(View view)
    {
        // Zero duration with fill-after applies the transformation at once and keeps it after the
        // animation ends, so the emulated values persist.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        // Held weakly because the map value must not strongly reach its WeakHashMap key. Otherwise
        // the entry, the view and this animation would never be collected.
        viewRef = new WeakReference<View>(view);
    }

    /**
     * Writes the full transform into matrix in this order: rotation about the pivot, scale about
     * the pivot, then translation.
     */
    private void applyMatrix(Matrix matrix, View view)
    {
        /*
         * Rotation and scale are applied around the pivot; the translation
         * is applied last and independently of them.
         */

        /**
         * Get the relevant bounds that cooperatively define our size.
         */
        float width = view.getWidth();
        float height = view.getHeight();

        /*
         * The pivot defaults to the view's center unless it was set.
         */
        float pivotX = pivotSet ? this.pivotX : width / 2;
        // pivotSet covers both axes. After only setPivotX, pivotY uses its stored value, which is
        // 0 unless set, instead of height / 2.
        float pivotY = pivotSet ? this.pivotY : height / 2;

        float rotationX = this.rotationX;
        float rotationY = this.rotationY;
        float rotation = this.rotation;

        if (rotationX != 0 || rotationY != 0 || rotation != 0)
        {
            /*
             * Returns the intrinsic matrix for the rotation so that we may
             * sandwich it between the pre- and post translate matrices.
             */
            Camera camera = this.camera;

            // save and restore stop the camera from accumulating rotations across calls.
            camera.save();
            {
                camera.rotateX(rotationX);
                camera.rotateY(rotationY);
                camera.rotateZ(-rotation);

                // getMatrix overwrites matrix, so the rotation must be the first transform
                // written; anything added before it would be lost.
                camera.getMatrix(matrix);
            }
            camera.restore();

            // Moving the pivot to the origin before rotating, and back afterwards, makes the
            // rotation turn about the pivot rather than the top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        float scaleX = this.scaleX;
        float scaleY = this.scaleY;

        if (scaleX != 1 || scaleY != 1)
        {
            // postScale scales about the origin, which moves the pivot, and the translate that
            // follows moves it back. Example: width 100, pivotX 50, scaleX 2. The pivot lands at
            // 100, and the shift -(50 / 100) * (200 - 100) = -50 returns it to 50.
            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(
                    -(pivotX / width) * (scaleX * width - width),
                    -(pivotY / height) * (scaleY * height - height)
            );
        }

        // Added last, so the translation is never scaled or rotated.
        matrix.postTranslate(translationX, translationY);
    }

    private void computeBounds(RectF bounds, View view)
    {
        /*
         * Compute the bounds for the view by setting it to the rendered based
         * at the origin.
         */
        bounds.set(0, 0, view.getWidth(), view.getHeight());

        /*
         * All of the transforms define a matrix (except alpha) that we will
         * concatenate and apply to the origin-based bounds to compute the
         * location on the screen.
         */
        Matrix matrix = this.matrix;

        // The reset is needed because applyMatrix only overwrites the matrix when there is a
        // rotation. Otherwise it post-multiplies onto whatever is already there.
        matrix.reset();
        applyMatrix(matrix, view);
        matrix.mapRect(bounds);

        /*
         * Bounds have been computed based on a 0, 0 origin. We must move them
         * to the view's origin.
         */
        bounds.offset(view.getLeft(), view.getTop());

        /*
         * Some cases, like rotation, can cause the bounds to be flipped. This
         * fixes them back up again.
         */
        if (bounds.right < bounds.left)
        {
            float swap = bounds.right;

            bounds.right = bounds.left;
            bounds.left = swap;
        }

        if (bounds.bottom < bounds.top)
        {
            float swap = bounds.bottom;

            bounds.bottom = bounds.top;
            bounds.top = swap;
        }
    }

    /**
     * Invalidates the parent over the area of the bounds before and after
     * the latest change.
     */
    private void invalidateBounds()
    {
        View view = viewRef.get();

        if (view != null && view.getParent() != null)
        {
            // The invalidate call below rounds outward: left 10.4 and right 20.2 invalidate 10 to
            // 21, so partly covered pixels are redrawn.
            RectF bounds = afterBounds;

            // afterBounds is also the union target, so after this call it holds the union, not
            // just the new bounds.
            computeBounds(bounds, view);

            /*
             * Combining both sets of bounds ensures that the area relevant to
             * both transforms remain up to date and invalidated.
             */
            bounds.union(beforeBounds);

            ((View) view.getParent()).invalidate(
                    (int) Math.floor(bounds.left),
                    (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right),
                    (int) Math.ceil(bounds.bottom));
        }
    }

    /**
     * Captures the bounds for the current transform state. Call this prior to
     * setting the values for a given transform.
     */
    private void snapshotBounds()
    {
        View view = viewRef.get();

        // When the view is gone, beforeBounds keeps the previous snapshot.
        if (view != null)
            computeBounds(beforeBounds, view);
    }

    public void setAlpha(float alpha)
    {
        // The comparison uses !=, so NaN always counts as a change and always triggers a redraw.
        if (this.alpha != alpha)
        {
            this.alpha = alpha;

            /*
             * There is no notion of intrinsic bounds when it comes to alpha
             * since nothing was changing about the transform. The only action
             * to take is to redraw to show our (potentially) changed color.
             */
            View view = viewRef.get();

            if (view != null)
                view.invalidate();
        }
    }

    public void setPivotX(float pivotX)
    {
        // The first call always runs, even with an equal value, because it switches drawing from
        // the center default to the stored pivot.
        if (!pivotSet || this.pivotX != pivotX)
        {
            // Every setter follows this order: snapshot, change, invalidate. Snapshotting after
            // the change would make both bounds equal, and the old area would not be redrawn.
            this.snapshotBounds();

            pivotSet = true;
            this.pivotX = pivotX;

            this.invalidateBounds();
        }
    }

    public void setPivotY(float pivotY)
    {
        if (!pivotSet || this.pivotY != pivotY)
        {
            this.snapshotBounds();

            pivotSet = true;
            this.pivotY = pivotY;

            this.invalidateBounds();
        }
    }

    public void setRotation(float rotation)
    {
        if (this.rotation != rotation)
        {
            this.snapshotBounds();

            this.rotation = rotation;

            this.invalidateBounds();
        }
    }

    public void setRotationX(float rotationX)
    {
        if (this.rotationX != rotationX)
        {
            this.snapshotBounds();

            this.rotationX = rotationX;

            this.invalidateBounds();
        }
    }

    public void setRotationY(float rotationY)
    {
        if (this.rotationY != rotationY)
        {
            this.snapshotBounds();

            this.rotationY = rotationY;

            this.invalidateBounds();
        }
    }

    public void setScaleX(float scaleX)
    {
        if (this.scaleX != scaleX)
        {
            this.snapshotBounds();

            this.scaleX = scaleX;

            this.invalidateBounds();
        }
    }

    public void setScaleY(float scaleY)
    {
        if (this.scaleY != scaleY)
        {
            this.snapshotBounds();

            this.scaleY = scaleY;

            this.invalidateBounds();
        }
    }

    public void setTranslationX(float translationX)
    {
        if (this.translationX != translationX)
        {
            this.snapshotBounds();

            this.translationX = translationX;

            this.invalidateBounds();
        }
    }

    public void setTranslationY(float translationY)
    {
        if (this.translationY != translationY)
        {
            this.snapshotBounds();

            this.translationY = translationY;

            this.invalidateBounds();
        }
    }

    public void setX(float x)
    {
        // The translation is relative to the layout position: left 40 and x 100 give translationX
        // 60.
        View view = viewRef.get();

        if (view != null)
            setTranslationX(x - view.getLeft());
    }

    public void setY(float y)
    {
        View view = viewRef.get();

        if (view != null)
            setTranslationY(y - view.getTop());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        // interpolatedTime is not used. The whole stored state is applied on every pass.
        View view = viewRef.get();

        if (view != null)
        {
            transformation.setAlpha(alpha);
            applyMatrix(transformation.getMatrix(), view);
        }
    }

    public float getAlpha()
    {
        return alpha;
    }

    /**
     * Returns the stored pivot. That is 0 until set, not the view center that drawing uses by
     * default.
     */
    public float getPivotX()
    {
        return pivotX;
    }

    public float getPivotY()
    {
        return pivotY;
    }

    public float getRotation()
    {
        return rotation;
    }

    public float getRotationX()
    {
        return rotationX;
    }

    public float getRotationY()
    {
        return rotationY;
    }

    public float getScaleX()
    {
        return scaleX;
    }

    public float getScaleY()
    {
        return scaleY;
    }

    public int getScrollX()
    {
        View view = viewRef.get();

        return view == null ? 0 : view.getScrollX();
    }

    public int getScrollY()
    {
        View view = viewRef.get();

        return view == null ? 0 : view.getScrollY();
    }

    public float getTranslationX()
    {
        return translationX;
    }

    public float getTranslationY()
    {
        return translationY;
    }

    public float getX()
    {
        View view = viewRef.get();

        // Inverse of setX. Returns 0 once the view has been collected.
        return view == null ? 0 : view.getLeft() + translationX;
    }

    public float getY()
    {
        View view = viewRef.get();

        return view == null ? 0 : view.getTop() + translationY;
    }
}
