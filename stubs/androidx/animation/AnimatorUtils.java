// Stand-in for the phone maker's fork of AndroidX animation utilities (androidx.animation.AnimatorUtils),
// which Maven does not serve. The curves follow the interpolators the app's own action panels use.
package androidx.animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * The phone maker's standard control animation curves.
 */
public class AnimatorUtils {

    /**
     * Fast-out, slow-in curve for standard control animations.
     */
    public static final Interpolator op_control_interpolator_fast_out_slow_in_standard = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    /**
     * Fast-out, slow-in curve for reversing (collapsing, hiding) control animations.
     */
    public static final Interpolator op_control_interpolator_fast_out_slow_in_reverse = new PathInterpolator(0.3f, 0f, 0.4f, 1f);

    /**
     * Fast-out, slow-in curve for auxiliary (fading) control animations.
     */
    public static final Interpolator op_control_interpolator_fast_out_slow_in_auxiliary = new PathInterpolator(0.4f, 0f, 0.3f, 1f);

    private AnimatorUtils() {
    }
}
