package co.miveza.renderer;

/**
 * The render core as the filter renderer builds on it, with the auto enhance mask it hands to the
 * filters.
 */
public abstract class Renderer extends RenderCore {
    /**
     * Render-state key of the enhance mask's texture name.
     */
    public static final String STATE_ENHANCE_MASK = "enhance_mask";

    /**
     * Render-state key of the enhance mask's height.
     */
    public static final String STATE_ENHANCE_MASK_HEIGHT = "enhance_mask_height";

    /**
     * Sets the mask the auto enhance filter applies through, in the context's render states.
     *
     * @param maskHeight    height of the mask texture
     * @param maskTextureId the mask texture's name
     */
    protected void setEnhanceMask(int maskHeight, int maskTextureId) {
        // Both values are stored as Integer objects.
        getContext().renderStates.put(STATE_ENHANCE_MASK_HEIGHT, maskHeight);
        getContext().renderStates.put(STATE_ENHANCE_MASK, maskTextureId);
    }
}
