package co.miveza.renderer.spline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tone curves go through their control points and keep their boundary rules.
 */
public class SplineTest {
    /**
     * Both x and y rise from 0 to 255, so the data is monotone.
     */
    private static final float[] XS = {0, 64, 128, 192, 255};
    private static final float[] YS = {0, 80, 120, 220, 255};

    @Test
    public void naturalSplinePassesThroughItsPointsAndNotPastTheLast() {
        // Null end slopes give the natural spline. The clamped test below passes slopes instead.
        NaturalSpline spline = new NaturalSpline(XS, YS, null, null);
        // The loop stops before the last knot, since evaluating there gives -1.
        for (int i = 0; i < XS.length - 1; i++) {
            assertEquals(YS[i], spline.evaluate((int) XS[i]), 1e-3f);
        }
        // The last knot starts no interval.
        assertEquals(-1f, spline.evaluate(255), 0f);
        // With no points, every x gives -1.
        assertEquals(-1f, new NaturalSpline(null, null, null, null).evaluate(10), 0f);
    }

    @Test
    public void naturalSplineOfCollinearPointsIsTheLine() {
        // Zero second derivative at both ends leaves a straight line straight.
        NaturalSpline spline = new NaturalSpline(new float[]{0, 50, 100, 150}, new float[]{10, 60, 110, 160}, null, null);
        // x stays below 150, the last knot. The expected value is 10 + x, e.g. x = 7 gives 17.
        for (int x = 0; x < 150; x += 7) {
            assertEquals(10 + x, spline.evaluate(x), 1e-2f);
        }
    }

    @Test
    public void clampedSplineTakesTheGivenEndSlopes() {
        float[] xs = {0, 100, 200};
        float[] ys = {0, 100, 200};
        // Slope 0 at the start bends the curve below the line y = x near it.
        NaturalSpline clamped = new NaturalSpline(xs, ys, 0f, 0f);
        assertEquals(100f, clamped.evaluate(100), 1e-3f);
        // The start slope is 0, so the first step of the curve rises by less than 0.05.
        assertEquals(0f, clamped.evaluate(1) - clamped.evaluate(0), 0.05f);
        assertTrue(clamped.evaluate(20) < 20);
        // Slope 1 at both ends is the line itself.
        NaturalSpline straight = new NaturalSpline(xs, ys, 1f, 1f);
        // End slopes equal to the data's slope reproduce y = x, so 37 gives 37.
        assertEquals(37f, straight.evaluate(37), 1e-2f);
    }

    @Test
    public void hermiteSplinePassesThroughItsPointsWithoutOvershoot() {
        HermiteSpline spline = new HermiteSpline(XS, YS);
        // Unlike the natural spline, the Hermite curve is defined at its last knot too.
        for (int i = 0; i < XS.length; i++) {
            assertEquals(YS[i], spline.evaluate((int) XS[i]), 1e-3f);
        }
        // Monotone data gives a monotone curve that stays between neighbouring points.
        float previous = spline.evaluate(0);
        for (int x = 1; x <= 255; x++) {
            float y = spline.evaluate(x);
            // The 1e-3 margin allows for float rounding between neighbouring steps.
            assertTrue("x=" + x, y >= previous - 1e-3f);
            previous = y;
        }
    }

    @Test
    public void hermiteSplineStaysFlatOnAFlatInterval() {
        // Equal values at both ends of an interval give zero tangents there.
        HermiteSpline spline = new HermiteSpline(new float[]{0, 100, 200, 255}, new float[]{0, 128, 128, 255});
        for (int x = 100; x <= 200; x += 10) {
            assertEquals(128f, spline.evaluate(x), 1e-3f);
        }
    }

    @Test
    public void hermiteSplineLimitsSteepTangentsToKeepMonotone() {
        // A steep step between flat-ish parts: unlimited tangents would overshoot 100.
        HermiteSpline spline = new HermiteSpline(new float[]{0, 10, 20, 30}, new float[]{0, 1, 100, 101});
        for (int x = 0; x <= 30; x++) {
            float y = spline.evaluate(x);
            // Over the whole range, the curve stays within the data range 0 to 101.
            assertTrue("x=" + x + " y=" + y, y >= -1e-3f && y <= 101 + 1e-3f);
        }
        for (int x = 10; x <= 20; x++) {
            assertTrue("x=" + x, spline.evaluate(x) <= 100 + 1e-3f);
        }
    }
}
