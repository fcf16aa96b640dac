/*
 * Tests the renderer's filter chain under Robolectric. Each test starts from a freshly initialised
 * 64 by 48 renderer and takes its chain from getFilterChain(false). Render-level calls such as
 * setFilterIntensity and loadFilterWithIntensity act on the same chain that the tests fill with
 * addFilter. Packages start at intensity 1, so a package still at 1 proves that a call did not
 * reach it. The last test checks what loadFilterPackage returns when no table is found.
 */
package co.miveza.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import co.miveza.renderer.FilterPackageUtil.FilterPackage;
import co.miveza.renderer.filters.FilterPipeline;

/**
 * The filter chain of the renderer: which package is selected, and so which one a new intensity
 * goes to. Robolectric's GL stands in for the GPU.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterPipelineTest {
    /**
     * These fields are rebuilt before every test, so no test inherits another test's selection,
     * packages or released state.
     */
    private MivezaRender render;
    private FilterPipeline chain;
    private AssetManager assets;

    @Before
    public void setUp() {
        render = new MivezaRender();
        render.initRender(RuntimeEnvironment.getApplication().getResources(), 64, 48, 0);
        // The chain comes from the renderer rather than being built on its own, which is why
        // render.setFilterIntensity below changes packages added through chain.addFilter.
        chain = render.getFilterChain(false);
        assets = RuntimeEnvironment.getApplication().getAssets();
    }

    @Test
    public void drawsAFilteredFrameWithBloomAndGlitch() {
        // "default" can be selected even though no package of that name was added.
        assertTrue(chain.selectFilter("default"));
        render.setInputTexture(1);
        render.setOutputTexture(2);
        render.fastUpdateFilter("cyberpunk-kitsch-3.1.CUBE.rgb.bin");
        render.enableBloomForCyberpunk(true);
        render.enableGlitchForCyberpunk(true);
        render.updateInputTexture();
        render.drawFrame();
        // With glitch enabled, a drawn frame leaves a non-zero glitch seed.
        assertNotEquals(0, render.getCyberpunkGlitchSeed());

        render.enableGlitchForCyberpunk(false);
        // Disabling glitch clears the seed at once, without another frame being drawn.
        assertEquals(0, render.getCyberpunkGlitchSeed());
        // The filter camera keeps calling a released renderer until it starts it again.
        render.release();
        // This test passes only if these calls on a released renderer return without throwing.
        render.fastUpdateFilter("default");
        render.updateInputTexture();
        render.drawFrame();
    }

    @Test
    public void intensityGoesToTheFilterSelectedLast() {
        FilterPackage first = FilterPackageUtil.loadFilterPackage(assets, "first");
        FilterPackage second = FilterPackageUtil.loadFilterPackage(assets, "second");
        chain.addFilter(first);
        chain.addFilter(second);
        // The last package added is the selected one, so 0.3 reaches second while first stays at
        // 1.
        render.setFilterIntensity(0.3f);
        assertEquals(0.3f, second.intensity, 0f);
        assertEquals(1f, first.intensity, 0f);

        // Loaded already: selected again, not reloaded.
        render.loadFilterWithIntensity("first", 0.6f);
        // The earlier 0.3 on second is kept, so selecting another package does not reset the one
        // left behind.
        assertEquals(0.6f, first.intensity, 0f);
        assertEquals(0.3f, second.intensity, 0f);

        // An unknown name leaves the selection alone.
        assertFalse(chain.selectFilter("unknown"));
        // The failed selection left first selected, so 0.2 goes to first.
        render.setFilterIntensity(0.2f);
        assertEquals(0.2f, first.intensity, 0f);
    }

    @Test
    public void addingANameAgainReplacesTheEarlierPackage() {
        FilterPackage old = FilterPackageUtil.loadFilterPackage(assets, "same");
        // Both loads use the same name but give two objects, and the second addFilter replaces the
        // first under that name.
        FilterPackage replacement = FilterPackageUtil.loadFilterPackage(assets, "same");
        chain.addFilter(old);
        chain.addFilter(replacement);
        // Moving the selection away first makes the next select a real switch back to "same",
        // which must now reach replacement.
        chain.selectFilter("default");
        assertTrue(chain.selectFilter("same"));
        chain.setIntensity(0.5f);
        assertEquals(0.5f, replacement.intensity, 0f);
        assertEquals(1f, old.intensity, 0f);
    }

    @Test
    public void resetKeepsThePackagesButClearsSelectionAndIntensity() {
        FilterPackage filter = FilterPackageUtil.loadFilterPackage(assets, "kept");
        chain.addFilter(filter);
        chain.setIntensity(0.4f);
        // fastMode is a public field and is set directly so that resetFilters can be seen clearing
        // it.
        chain.fastMode = true;
        chain.resetFilters();
        assertEquals(1f, filter.intensity, 0f);
        assertFalse(chain.fastMode);

        // After the reset nothing is selected, so 0.7 reaches no package, yet "kept" can still be
        // selected.
        chain.setIntensity(0.7f);
        assertEquals(1f, filter.intensity, 0f);
        assertTrue(chain.selectFilter("kept"));
    }

    @Test
    public void missingOrDefaultPackagesCarryNoTable() {
        FilterPackage missing = FilterPackageUtil.loadFilterPackage(assets, "V01-landscape-2.6.CUBE.rgb.bin");
        // A name with no table still gives a package object, with a null lut and size 0, rather
        // than null; "default" and the empty name give a null lut as well.
        assertNull(missing.lut);
        assertEquals(0, missing.size);
        assertNull(FilterPackageUtil.loadFilterPackage(assets, "default").lut);
        assertNull(FilterPackageUtil.loadFilterPackage(assets, "").lut);
    }
}
