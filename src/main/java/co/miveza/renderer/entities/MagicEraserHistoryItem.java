package co.miveza.renderer.entities;

/**
 * One entry of the magic eraser's history, as a step result hands it back.
 */
public class MagicEraserHistoryItem {
}
