package com.ixlalor.camera.ui.actionpanel

/**
 * Parts shared by the action panel implementations.
 */
object ActionPanelImpl {

    /**
     * Default handling of clicks on action items, whose item animations end with an [EndAction].
     */
    interface DefaultActionItemClickListener {

        /**
         * Action run when an animation of an item view ends.
         *
         * An end action works either on a view ([view]) or on the holder of an item view
         * ([viewHolder]); it overrides the one it works on.
         */
        interface EndAction<TTarget, TItem : ActionItem<*>> : Runnable {

            /**
             * View which was animated, Null if the action works on a view holder.
             */
            val view: TTarget?
                get() = null

            /**
             * Holder of item view which was animated, Null if the action works on a view.
             */
            val viewHolder: TTarget?
                get() = null

            /**
             * Called by the end action when the animation has completed.
             * @param isCancelled Whether the animation was cancelled or not.
             */
            fun onAnimationCompleted(isCancelled: Boolean) {}
        }
    }
}
