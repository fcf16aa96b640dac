package co.miveza.renderer.spline;

import java.util.Arrays;

/**
 * Fits a cubic spline through a given
 * set of bivariate data points.
 */

public class NaturalSpline
{
    private float[] values; // values stores the control points (y-axis)
    private float[] knots; // knots stores the control points (x-axis)
    private float linearCoeffs[]; // linear coefficients
    private float quadCoeffs[]; // quadratic coefficients
    private float cubicCoeffs[]; // cubic coefficients

    public NaturalSpline(float x[], float y[], Float startSlope, Float endSlope)
    {
        // With null input no arrays are set, and evaluate will always return -1.
        if (x == null || y == null) return;

        int n = 0;
        boolean containsSlopes = false;

        // Both slopes are needed for a clamped end; if only one is given, the natural boundary is
        // used.
        if (startSlope != null && endSlope != null)
            containsSlopes = true;

        // get length of arrays x and y
        //
        // n is the number of intervals
        //
        n = x.length - 1;

        float h[] = new float[n]; // widths of the intervals
        float B[] = new float[n]; // matrix B
        float A[] = new float[x.length]; // matrix A
        float b[] = new float[n]; // matrix b
        float LT[] = new float[n]; // matrix L-transpose
        float g[] = new float[x.length]; // matrix g
        float z[] = new float[x.length]; // unknown z values
        float d[] = new float[x.length];
        float dy[] = new float[n];
        float slope[] = new float[n];

        // loop to compute h, dy and slope values respectively
        //
        for (int i = 0; i < n; i++) {
            h[i] = x[i + 1] - x[i]; // value of difference of x-values
            dy[i] = y[i + 1] - y[i]; // value of difference of y values
            // Repeated x values make h zero and give infinite or NaN slopes.
            slope[i] = dy[i] / h[i];
        }

        // conditions if the boundary is clamped or natural
        //
        if (containsSlopes) {
            d[0] = 3 * (y[1] - y[0]) / h[0] - 3f * startSlope;
            d[n] = 3f * endSlope - 3 * (y[n] - y[n - 1]) / h[n - 1];
        }

        // iterative loop to compute d values
        //
        for (int i = 1; i < n; i++) {
            // This is the right-hand side of the tridiagonal system for the quadratic coefficients
            // at the inner knots.
            d[i] = 3 / h[i] * (y[i + 1] - y[i]) - 3 / h[i - 1] * (y[i] - y[i - 1]);
        }

        // conditions if the boundary is clamped or natural
        //
        if (containsSlopes) {
            A[0] = 2f * h[0];
            B[0] = 0.5f;
            z[0] = d[0] / A[0];
        } else {
            // The natural boundary sets the second derivative to zero at both ends.
            A[0] = 1f;
            B[0] = 0f;
            z[0] = 0f;
        }

        // loop to compute values of arrays z, A and B
        //
        for (int i = 1; i < n; i++) {
            // Forward elimination: A is the pivot and B the multiplier carried into the next row.
            A[i] = 2 * (x[i + 1] - x[i - 1]) - h[i - 1] * B[i - 1];
            B[i] = h[i] / A[i];
            z[i] = (d[i] - h[i - 1] * z[i - 1]) / A[i];
        }

        // conditions if the boundary is clamped or natural
        //
        if (containsSlopes) {
            A[n] = h[n - 1] * (2 - B[n - 1]);
            z[n] = (d[n] - h[n - 1] * z[n - 1]) / A[n];
            g[n] = z[n];
        } else {
            A[n] = 1f;
            z[n] = 0f;
            g[n] = 0f;
        }

        // iterative loop to compute the g, b and LT (L-transpose) values respectively
        // Cubic, Quadratic and Linear coeficients are also computed in this loop. The system
        // of equations is in the form
        //
        // P(x) = y_i + b(x - x_i) + c(x- x_i)^2 + d(x - x_i)^3
        //
        for (int i = n - 1; i >= 0; i--) {
            // Back substitution, which fills g from the end toward the start.
            g[i] = z[i] - B[i] * g[i + 1];
            b[i] = (y[i + 1] - y[i]) / h[i] - h[i] * (g[i + 1] + 2 * g[i]) / 3;
            LT[i] = (g[i + 1] - g[i]) / (3 * h[i]);
        }

        // set values, knots, linear coefficients,
        // quadratic coefficients and cubic coefficients
        this.knots = Arrays.copyOf(x, n + 1);
        // Only n values are kept, one per interval, so the last y is not stored.
        this.values = Arrays.copyOf(y, n);
        this.linearCoeffs = b;
        this.quadCoeffs = Arrays.copyOf(g, n);
        this.cubicCoeffs = LT;
    }

    // evaluate the spline at xi, -1 on failure
    public float evaluate(int xi)
    {
        float y = 0;

        try {
            int j = knots.length - 1;

            // evaluate interpolating cubic spline P(x)
            while (j >= 0 && !(knots[j] <= xi)) {
                j--;
            }

            float xRem = xi - knots[j]; // x minus remainder, x - x_i

            // Points at or beyond the last knot have no interval and return -1.
            if (values.length > j && quadCoeffs.length > j) {
                y = (float) (values[j] + (linearCoeffs[j] * xRem)
                        + (quadCoeffs[j] * Math.pow(xRem, 2)) + (cubicCoeffs[j] * Math.pow(xRem, 3)));
            } else {
                return -1;
            }

        } catch (Exception ex) {
            y = -1;
        }

        return y;
    }
}
