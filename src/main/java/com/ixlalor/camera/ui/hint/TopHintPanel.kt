package com.ixlalor.camera.ui.hint

/**
 * Panel for hints at top.
 */
interface TopHintPanel : HintPanel {
}
