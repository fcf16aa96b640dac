package com.ixlalor.camera.ui.hint

/**
 * Hint panel located at bottom.
 */
interface BottomHintPanel : HintPanel { }
