/*
 * Hosts a RecyclerView inside a preference: the first time the preference is bound to an item view
 * that is a RecyclerView, it keeps that view, gives it a vertical LinearLayoutManager and applies
 * the current adapter and item touch helper. The adapter and touch helper may be set before or
 * after binding, because their setters also push the new value to the kept view once it exists.
 */
package com.ixlalor.camera.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlalor.base.AccessOnDependencyThread
import androidx.recyclerview.widget.ItemTouchHelper

class RecyclerViewPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    companion object {
        const val KEY = "CustomModesRecycler"
        private val TAG = RecyclerViewPreference::class.java.simpleName
    }

    /**
     * Get Recycler view
     */
    var recyclerView: RecyclerView? = null
        private set

    @AccessOnDependencyThread
    var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
        set(value) {
            field = value
            recyclerView?.adapter = value
        }
    @AccessOnDependencyThread
    var itemTouchHelper: ItemTouchHelper? = null
        set(value) {
            field = value
            if (value != null)
                // Attaches only after binding has captured a view; before that, onBindViewHolder
                // attaches the stored helper.
                recyclerView?.let { field?.attachToRecyclerView(it) }
        }

    private var localConvertView: View? = null

    @AccessOnDependencyThread
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // With no holder, super runs and nothing else happens.
        val view = holder?.itemView ?: return
        // Only the first RecyclerView is kept, so later binds do not replace the stored view.
        if (recyclerView == null) {
            (view as? RecyclerView)?.let {
                val llm = LinearLayoutManager(it.context, RecyclerView.VERTICAL, false)
                it.layoutManager = llm
                recyclerView?.adapter = null
                recyclerView = it
                // Set adapter
                recyclerView?.adapter = adapter
                itemTouchHelper?.attachToRecyclerView(it)
            }
        }
    }
}
