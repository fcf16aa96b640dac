/*
 * Tests parameter lookup. ParamStore.get and getValue return the value stored in a states map and
 * fall back to a neutral default only when the key is absent. ViewportHelper.cropRect reads "crop"
 * and "rotate90" from a context's renderStates and turns a normalised crop into pixels.
 */
package co.miveza.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.ViewportHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter values come from the render states first, else from the neutral defaults.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParamStoreTest {
    @Test
    public void setValueWinsOverTheDefault() {
        Map<String, Object> states = new HashMap<>();
        states.put("shadows", 0.4f);
        assertEquals(0.4f, (Float) ParamStore.get("shadows", states), 0f);
        assertEquals(0.4f, (Float) ParamStore.getValue("shadows", states), 0f);
    }

    @Test
    public void unsetParametersGiveTheirNeutralDefault() {
        Map<String, Object> states = new HashMap<>();
        assertEquals(0f, (Float) ParamStore.get("distortion_amount", states), 0f);
        assertEquals(Boolean.FALSE, ParamStore.get("flip_x", states));
        // A null map behaves like an empty one and still yields the default.
        assertEquals(0f, (Float) ParamStore.get("highlights", null), 0f);
        // A parameter without a default stays unset.
        assertNull(ParamStore.get("crop", states));
    }

    @Test
    public void aParameterSetToNullIsNotReplacedByItsDefault() {
        Map<String, Object> states = new HashMap<>();
        states.put("shadows", null);
        // Only the presence of the key decides, so a stored null is returned as is.
        assertNull(ParamStore.get("shadows", states));
    }

    @Test
    public void viewportReadsTheCropFromTheStore() {
        // Context here is the renderer's entities class, not Android's.
        Context context = new Context();
        Texture2 image = new Texture2();
        image.width = 400;
        image.height = 200;
        context.imageTexture = image;
        // No crop set: the whole image.
        assertArrayEquals(new float[]{0, 0, 400, 200}, ViewportHelper.cropRect(context), 0f);

        context.renderStates.put("crop", new float[]{0.25f, 0.5f, 0.5f, 0.5f});
        // The crop holds x, y, width and height as fractions: 0.25 times 400 is 100, 0.5 times 200
        // is 100, 0.5 times 400 is 200 and 0.5 times 200 is 100.
        assertArrayEquals(new float[]{100, 100, 200, 100}, ViewportHelper.cropRect(context), 0f);
        // A quarter turn swaps the displayed width and height.
        context.renderStates.put("rotate90", 1f);
        // The fractions now apply to 200 by 400: 0.25 times 200 is 50, 0.5 times 400 is 200, 0.5
        // times 200 is 100 and 0.5 times 400 is 200.
        assertArrayEquals(new float[]{50, 200, 100, 200}, ViewportHelper.cropRect(context), 0f);
    }
}
