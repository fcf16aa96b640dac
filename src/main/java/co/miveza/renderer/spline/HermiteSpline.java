/*
 * Builds a monotone cubic Hermite curve from control points with increasing xs (at least two
 * points) and evaluates it at integer x. The constructor turns secant slopes into tangents, zeroes
 * them around flat segments and scales down tangent pairs that would overshoot. evaluate then
 * finds the segment and applies the cubic Hermite basis.
 */
package co.miveza.renderer.spline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Monotone piecewise cubic Hermite interpolation.
 */

public class HermiteSpline
{
    private float[] xs;
    private float[] ys;
    private float[] tangents;

    public HermiteSpline(float[] xs, float[] ys)
    {
        int n = xs.length;

        float tangents[] = new float[n];
        float d[] = new float[n];
        float alpha[] = new float[n];
        float beta[] = new float[n];
        float delta[] = new float[n];
        float tau[] = new float[n];
        List<Integer> zeros = new ArrayList<>();

        // Compute the d vector and the initial tangents
        //
        for (int i = 0; i < (n - 1); ++i) {
            // Secant slope of segment i, so points (0,0) and (2,4) give 2; equal neighbouring xs
            // divide by zero.
            d[i] = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);

            if (i > 0) {
                tangents[i] = (d[i - 1] + d[i]) / 2f;
            }
        }
        // The end points have only one neighbouring segment, so they take that segment's slope
        // instead of an average.
        tangents[0] = d[0];
        tangents[n - 1] = d[n - 2];

        // Check if d[k] = 0
        //
        for (int i = 0; i < (n - 1); ++i) {
            if (d[i] == 0.0)
                zeros.add(i);
        }

        int len = zeros.size();
        for (int k = 0; k < len; ++k) {
            int m = zeros.get(k);
            // A flat segment gets zero tangents at both ends, so the curve stays level between
            // equal ys.
            tangents[m + 1] = 0.0f;
            tangents[m] = 0.0f;
        }

        // Compute Alpha, Betta, Delta & Tau
        //
        for (int j = 0; j < (n - 1); ++j) {
            alpha[j] = (d[j] == 0.0 ? 0.0f : tangents[j] / d[j]);   //Alpha[k]=M[k]/d[k]
            beta[j] = (d[j] == 0.0 ? 0.0f : tangents[j + 1] / d[j]);   //Beta[k]=M[k+1]/d[k]
            delta[j] = (float) Math.pow(alpha[j], 2.) + (float) Math.pow(beta[j], 2.); //Delta[k]=Alpha[k]*Alpha[k]+Beta[k]*Beta[k]
            tau[j] = (float) Math.sqrt(delta[j]);  //Square Root of Delta[k]
            tau[j] = (tau[j] == 0.0 ? 0.0f : 3 / tau[j]);  //Tau[k]=3/sqrt(Delta[k])
        }

        // Find the k where Delta[k]>9
        //
        zeros.clear();
        for (int k = 0; k < (n - 1); ++k) {
            if (delta[k] > 9) zeros.add(k);
        }

        len = zeros.size();
        for (int k = 0; k < len; ++k) {
            int m = zeros.get(k);
            // When alpha squared plus beta squared exceeds 9, scaling by tau moves the pair onto
            // the circle of radius 3; for alpha = beta = 3, tau is about 0.707 and both tangents
            // become about 2.12 times d.
            tangents[m] = tau[m] * alpha[m] * d[m];
            tangents[m + 1] = tau[m] * beta[m] * d[m];
        }

        this.xs = Arrays.copyOf(xs, n);
        this.ys = Arrays.copyOf(ys, n);

        this.tangents = tangents;
    }

    // p(t) = h00(t)*p0 + h10(t)*m0 + h01(t)*p1 + h11(t)*m1
    public float evaluate(int hi)
    {
        // The search walks back from the last segment to the first knot at or below hi; a value
        // above the last knot extrapolates the last segment, and one below xs[0] leaves i at -1,
        // so the array access throws.
        int i = this.xs.length - 2;
        while (i >= 0 && !(this.xs[i] <= hi)) {
            i -= 1;
        }

        float xDiff = this.xs[i + 1] - this.xs[i];
        // dt runs from 0 at xs[i] to 1 at xs[i+1], and the tangents are multiplied by xDiff to
        // match that scale, so dt = 0 returns ys[i].
        float dt = (hi - this.xs[i]) / xDiff;
        float dt2 = (float) Math.pow(dt, 2.);
        float dt3 = (float) Math.pow(dt, 3.);
        return (2 * dt3 - 3 * dt2 + 1) * this.ys[i] + (dt3 - 2 * dt2 + dt) * xDiff * this.tangents[i]
                + (-2 * dt3 + 3 * dt2) * this.ys[i + 1] + (dt3 - dt2) * xDiff * this.tangents[i + 1];
    }
}
