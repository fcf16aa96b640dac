/*
 * Holds a history item, a texture id and a texture-changed flag.
 */
package co.miveza.renderer.entities;

public class MagicEraserStepResult {
    public MagicEraserHistoryItem historyItem;
    public int historyTexId;
    public boolean historyTexChanged;
}
