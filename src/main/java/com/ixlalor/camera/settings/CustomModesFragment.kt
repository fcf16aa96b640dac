/*
 * Lets the user reorder, remove and add camera capture modes in a settings list, and saves the
 * order to shared preferences as a comma-separated string. onAttach builds parallel lists of mode
 * ids and display names from the fragment arguments. onResume turns the stored string into
 * itemIds, where each number is either an index into those lists or a sentinel for the fixed
 * Video+Photo entry, the add button, or the top and bottom spacers. The adapter and the
 * ItemTouchHelper read and rewrite itemIds directly, and onPause writes it back. New modes come
 * from a separate activity; its result is appended to the stored string, which the next onResume
 * reloads.
 */
package com.ixlalor.camera.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.EventTracker
import com.ixlalor.camera.R
import com.ixlalor.threading.DispatcherPriority
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import androidx.recyclerview.widget.ItemTouchHelper

class CustomModesFragment : AbstractSettingsFragment(R.xml.settings_custom_modes) {

    /**
     * Set from the component search callback in onAttach; until that callback runs it is null and
     * trackCustomizedModesEvent logs nothing.
     */
    private var eventTracker: EventTracker? = null

    @ThreadSafe
    override var isEdgeEffectEnabled = false

    /**
     * Preference key resolved from resources in onAttach; every read and write of the stored list
     * uses it, so it must be set before onResume or onPause.
     */
    private var settingsKeyPreferredCaptureModeList: String = ""
    /**
     * Index-aligned with allModeNames, and these indices are the non-sentinel values stored in
     * itemIds.
     */
    internal val allModeIds = ArrayList<String>()
    internal val allModeNames: MutableList<String> = ArrayList()
    /**
     * Displayed rows in order; each entry is either an index into allModeIds or one of the
     * ITEM_ID_ sentinels from the companion object.
     */
    internal val itemIds = ArrayList<Int>()
    internal var isRecyclerViewItemDragging = false
    /**
     * True from the add-button click until the picker result arrives, so the pause caused by
     * opening the picker is not tracked as a change.
     */
    internal var isLaunchingOthersActivity = false
    private var recyclerViewPreference: RecyclerViewPreference? = null
    /**
     * Baseline for trackCustomizedModesEvent, captured only on the first onResume.
     */
    private val prevItemIds = ArrayList<Int>()

    /** Called when attaching to activity. */
    @AccessOnDependencyThread
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws if the activity has no resources, so a missing key never reaches the preference
        // reads.
        settingsKeyPreferredCaptureModeList = activity.resources?.getString(R.string.settings_key_preferred_capture_mode_list)
            ?: throw IllegalArgumentException("Activity should not be null")

        // Collect capture mode information
        arguments?.getStringArray(ARG_BUILT_IN_CAPTURE_MODE_ID_LIST)?.let {
            allModeIds.addAll(it.toList())
            for (id in allModeIds) {
                // Known ids get localized names; any other id is shown as the raw id string.
                val name = when (id) {
                    "Manual" -> getString(R.string.capture_mode_manual)
                    "QuickSnapshot" -> getString(R.string.capture_mode_quick_snapshot)
                    "Slow-motion" -> getString(R.string.capture_mode_slow_motion)
                    "Bokeh" -> getString(R.string.capture_mode_bokeh)
                    "Night" -> getString(R.string.capture_mode_night)
                    MODE_ID_PHOTO -> getString(R.string.capture_mode_photo)
                    MODE_ID_VIDEO -> getString(R.string.capture_mode_video)
                    "Panorama" -> getString(R.string.capture_mode_panorama)
                    "Time-lapse" -> getString(R.string.capture_mode_timelapse)
                    else -> id
                }
                allModeNames.add(name)
            }
            Log.d(TAG, "onAttach() - All capture mode id list : $allModeIds" +
                ", names : $allModeNames")
        }

        // Event tracker
        if (eventTracker == null) {
            // The search reports back through the callback, which stores the tracker; the lookup
            // is skipped if one was already found.
            CameraApp.current().findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java,
                ComponentSearchCallback<EventTracker> { eventTracker = it })
        }
    }

    /** Called when fragment paused. */
    @AccessOnDependencyThread
    override fun onPause() {
        // Store the ids list to related list
        val sb = StringBuffer()
        // For example, [EMPTY, COMBINED, 2, ADD, EMPTY_BOTTOM] with allModeIds[2] = "Bokeh"
        // becomes ",Video,Photo,Bokeh,,,".
        for (id in itemIds) {
            when (id) {
                ITEM_ID_COMBINED -> {
                    sb.append(MODE_ID_VIDEO).append(",").append(MODE_ID_PHOTO)
                }

                // Sentinel rows contribute no id, but still get a trailing comma below, leaving
                // empty segments that onResume skips.
                ITEM_ID_ADD, ITEM_ID_EMPTY, ITEM_ID_EMPTY_BOTTOM -> {
                }

                else -> {
                    // URL-encoding turns any comma inside an id into %2C, so it cannot split the
                    // list when onResume decodes it.
                    sb.append(URLEncoder.encode(allModeIds[id], StandardCharsets.UTF_8.toString()))
                }
            }
            sb.append(",")
        }
        // apply() commits the change to memory at once and writes it to disk in the background.
        preferenceScreen.sharedPreferences.edit().putString(settingsKeyPreferredCaptureModeList, sb.toString()).apply()
        // Customized modes
        trackCustomizedModesEvent()
        // Tracking runs before super.onPause, comparing the list just saved against the baseline.
        super.onPause()
    }

    /** Called when fragment resumed. */
    @AccessOnDependencyThread
    override fun onResume() {
        super.onResume()
        // Load item ids
        itemIds.clear()
        itemIds.add(ITEM_ID_EMPTY)  // Item id: EMPTY
        // Null when nothing has been saved yet.
        val ids = preferenceScreen?.sharedPreferences?.getString(settingsKeyPreferredCaptureModeList, null)?.split(",")
        if (ids == null) {
            // With no stored list, the default is the combined Video+Photo entry alone.
            itemIds.add(ITEM_ID_COMBINED)  // Item id: COMBINED
        }else {
            for (i in ids) {
                if (i.isEmpty()) continue
                val id = URLDecoder.decode(i, StandardCharsets.UTF_8.toString())
                when (id) {
                    // Video becomes the combined row and Photo is dropped, so the "Video,Photo"
                    // pair written by onPause reloads as one combined row.
                    MODE_ID_VIDEO -> itemIds.add(ITEM_ID_COMBINED)  // Item id: COMBINED
                    MODE_ID_PHOTO -> {
                    }
                    else -> {
                        // Item ids: [0, x]
                        val index = allModeIds.indexOf(id)
                        // Stored ids that no longer appear in allModeIds are silently dropped.
                        if (index >= 0 && index < allModeIds.size) {
                            itemIds.add(index)
                        }
                    }
                }
            }
        }
        // Final item ids
        itemIds.add(ITEM_ID_ADD)  // Item id: ADD
        itemIds.add(ITEM_ID_EMPTY_BOTTOM)  // Item id: EMPTY_BOTTOM
        // Copy current ids to previous
        if (prevItemIds.isEmpty()) {
            prevItemIds.addAll(itemIds)
            Log.d(TAG, "onResume() - Previous item ids : $prevItemIds")
        }
        // Update adapter
        recyclerViewAdapter.notifyDataSetChanged()
        Log.d(TAG, "onResume() - Item ids : $itemIds")
    }

    /** Get preference screen title. */
    @ThreadSafe
    override val title: String
        get() = activity?.getString(R.string.settings_custom_modes_title) ?: ""

    /** Called when creating fragment. */
    @AccessOnDependencyThread
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

    }

    /** Called when activity returned. */
    @AccessOnDependencyThread
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_ADD_CAPTURE_MODES -> {
                // Cleared whatever the result, so the next pause is tracked again even if the
                // picker was cancelled.
                isLaunchingOthersActivity = false
                // Set back the new ids
                if (data == null) return
                data.getStringArrayExtra("SelectedCaptureModeIdList")?.let { selected ->
                    if (selected.isEmpty()) return
                    // The fallback "Photo,Video," reloads as a single combined row, matching the
                    // default in onResume. Otherwise this is the list onPause saved when the
                    // picker covered this screen.
                    var oldIds = preferenceScreen.sharedPreferences.getString(settingsKeyPreferredCaptureModeList, null)
                        ?: "$MODE_ID_PHOTO,$MODE_ID_VIDEO,"
                    for (i in selected) {
                        // Selected ids go after the existing ones, so after onResume reloads the
                        // list they appear just before the add button.
                        oldIds += "$i,"
                    }
                    preferenceScreen.sharedPreferences.edit().putString(settingsKeyPreferredCaptureModeList, oldIds).apply()
                }
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /** Called when loaded preferences from XML. */
    @AccessOnDependencyThread
    override fun onPreferenceLoaded(preferenceScreen: PreferenceScreen) {
        super.onPreferenceLoaded(preferenceScreen)

        // Customized modes list
        val customizedModesRecyclerView =
            preferenceScreen.findPreference<RecyclerViewPreference>("CustomModesRecycler") as RecyclerViewPreference
        customizedModesRecyclerView.apply {
            setOnPreferenceChangeListener { _, _ -> true }
            setOnPreferenceClickListener { true }
            setSelectable(false)
            adapter = recyclerViewAdapter
            itemTouchHelper = this@CustomModesFragment.itemTouchHelper
        }

        recyclerViewPreference  = customizedModesRecyclerView
    }


    private val recyclerViewAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // Includes the top and bottom spacers and the add row, so the count is never below three
        // once onResume has run.
        override fun getItemCount() = itemIds.size

        override fun getItemViewType(position: Int): Int {
            return when (itemIds[position]) {
                ITEM_ID_COMBINED -> VIEW_TYPE_COMBINED_ITEM
                ITEM_ID_ADD -> VIEW_TYPE_ADD
                ITEM_ID_EMPTY -> VIEW_TYPE_EMPTY
                ITEM_ID_EMPTY_BOTTOM -> VIEW_TYPE_EMPTY_BOTTOM
                else -> VIEW_TYPE_ITEM
            }
        }

        private fun isAddModeEnabled(): Boolean {
            // itemIds holds three plain sentinels plus the combined row, which stands for two
            // modes, so size - 2 counts the modes shown. With 9 modes and 3 shown singles, size is
            // 7, and 5 < 9 keeps Add enabled.
            return itemIds.size - 2 < allModeIds.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                VIEW_TYPE_ITEM -> {
                    val viewHolder = SingleViewHolder(LayoutInflater.from(parent.context).inflate(
                        R.layout.layout_custom_modes_item, parent, false))
                    // Long-press drag is disabled in the callback, so a drag can only start from a
                    // touch-down on the edit icon.
                    viewHolder.editIcon.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(view: View, event: MotionEvent): Boolean {
                            when (event.actionMasked) {
                                MotionEvent.ACTION_DOWN -> {
                                    itemTouchHelper.startDrag(viewHolder)
                                    // Recycler view item dragging
                                    isRecyclerViewItemDragging = true
                                }
                            }
                            // Returning false leaves the event unconsumed, so other handlers still
                            // receive it.
                            return false
                        }
                    })
                    viewHolder.removeIcon.setOnClickListener {
                        // adapterPosition is RecyclerView.NO_POSITION (-1) while a layout is
                        // pending, which the range check rejects.
                        val position = viewHolder.adapterPosition
                        if (position >= 0 && position <= itemIds.lastIndex) {
                            itemIds.removeAt(position)
                            notifyItemRemoved(position)
                            // After removal, the add row is second to last; rebinding it refreshes
                            // its enabled state through isAddModeEnabled.
                            notifyItemChanged(itemIds.size - 2/*ADD*/)
                        }
                    }
                    return viewHolder
                }

                VIEW_TYPE_COMBINED_ITEM -> {
                    return CombinedViewHolder(LayoutInflater.from(parent.context).inflate(
                        R.layout.layout_custom_modes_item_combined, parent, false))
                }

                VIEW_TYPE_ADD -> {
                    val viewHolder = AddModesViewHolder(LayoutInflater.from(parent.context).inflate(
                        R.layout.layout_custom_modes_item_add_modes, parent, false))
                    viewHolder.itemView.setOnClickListener {
                        // Check data set
                        if (!isAddModeEnabled()) return@setOnClickListener
                        // Launch OtherCustomModesActivity
                        val others = ArrayList<String>(allModeIds)
                        // Descending order keeps lower indices valid while higher ones are
                        // removed. For allModeIds [A,B,C,D] and shown indices {1,3}, removing 3
                        // then 1 leaves [A,C]. Sentinels at 100 and above fail the size check and
                        // are skipped.
                        for (id in itemIds.sortedDescending()) {
                            if (id < others.size) {
                                others.removeAt(id)
                            }
                        }
                        // Video and Photo are covered by the combined row, so they are never
                        // offered as extra modes.
                        others.removeIf { arrayOf(MODE_ID_VIDEO, MODE_ID_PHOTO).contains(it) }
                        isLaunchingOthersActivity = true
                        startActivityForResult(Intent(activity, OtherCustomModesActivity::class.java).also {
                            it.putExtra("OtherCaptureModeIdList", others.toTypedArray())
                        }, REQUEST_CODE_ADD_CAPTURE_MODES)
                    }
                    return viewHolder
                }

                VIEW_TYPE_EMPTY -> {
                    return EmptyViewHolder(LayoutInflater.from(parent.context).inflate(
                        R.layout.layout_custom_modes_item_empty, parent, false))
                }

                VIEW_TYPE_EMPTY_BOTTOM -> {
                    return EmptyViewHolder(LayoutInflater.from(parent.context).inflate(
                        R.layout.layout_custom_modes_item_empty_bottom, parent, false))
                }

                else -> throw IllegalArgumentException("Unsupported view type : $viewType")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SingleViewHolder) {
                // Only index entries get this view type, so itemIds[position] is a valid index
                // into allModeNames here.
                holder.textView.text = allModeNames[itemIds[position]]
            } else if (holder is AddModesViewHolder) {
                val enabled = isAddModeEnabled()
                // The enabled value is captured at bind time, and the posted task applies it to
                // the views later.
                dispatcher.post {
                    holder.addIcon.isEnabled = enabled
                    holder.textView.isEnabled = enabled
                }
            }
        }
    }
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Only drag flags are given, in all four directions; swiping is not enabled.
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                ItemTouchHelper.START or ItemTouchHelper.END)
        }

        override fun canDropOver(
            recyclerView: RecyclerView,
            current: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // The add row and both spacers share holder types that are rejected here, so a dragged
            // row stays between them; single and combined rows can be targets.
            return (target !is AddModesViewHolder) && (target !is EmptyViewHolder)
        }

        // Swaps the two entries instead of shifting the list; the helper calls this for each step
        // of a drag, so a long drag is a series of swaps.
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPos = viewHolder.adapterPosition
            val toPos = target.adapterPosition
            val fromId = itemIds[fromPos]
            val endId = itemIds[toPos]
            itemIds[fromPos] = endId
            itemIds[toPos] = fromId
            recyclerView.adapter?.notifyItemMoved(fromPos, toPos)

            return true
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }
    })


    // Compare itemIds and prevItemIds and track customized modes event
    @AccessOnDependencyThread
    private fun trackCustomizedModesEvent() {
        if (isLaunchingOthersActivity) return
        // This compares contents only, so a pure reorder, or a remove followed by re-adding the
        // same modes, logs no event.
        if (itemIds.containsAll(prevItemIds) && prevItemIds.containsAll(itemIds)) return
        val params = Bundle()
        // Every tracked mode starts OFF and is switched ON below if present; Photo, Video and
        // QuickSnapshot have no parameter.
        params.putInt("potrait", EventTracker.Enabled.OFF.value)
        params.putInt("nightscape", EventTracker.Enabled.OFF.value)
        params.putInt("slowmo", EventTracker.Enabled.OFF.value)
        params.putInt("pro", EventTracker.Enabled.OFF.value)
        params.putInt("timelapse", EventTracker.Enabled.OFF.value)
        params.putInt("pano", EventTracker.Enabled.OFF.value)
        for (id in itemIds) {
            if (id == ITEM_ID_COMBINED || id == ITEM_ID_ADD
                || id == ITEM_ID_EMPTY || id == ITEM_ID_EMPTY_BOTTOM) continue
            // Sentinels are filtered above, so only real indices reach allModeIds here.
            when (allModeIds[id]) {
                "Manual" -> { params.putInt("pro", EventTracker.Enabled.ON.value) }
                "Slow-motion" -> { params.putInt("slowmo", EventTracker.Enabled.ON.value) }
                "Bokeh" -> { params.putInt("potrait", EventTracker.Enabled.ON.value) }
                "Night" -> { params.putInt("nightscape", EventTracker.Enabled.ON.value) }
                "Panorama" -> { params.putInt("pano", EventTracker.Enabled.ON.value) }
                "Time-lapse" -> { params.putInt("timelapse", EventTracker.Enabled.ON.value) }
            }
        }
        // Track event
        eventTracker?.logEvent("Customized.Modes", params)
    }

    /**
     * Holder for a regular mode row, whose edit icon starts a drag and whose remove icon deletes
     * the row.
     */
    internal class SingleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.capture_mode)
        val editIcon: View = itemView.findViewById(R.id.edit_icon)
        val removeIcon: View = itemView.findViewById(R.id.remove_icon)
    }

    class CombinedViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    /**
     * The add row; its views are enabled or disabled at bind time from isAddModeEnabled.
     */
    class AddModesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addIcon: View = itemView.findViewById(R.id.add_icon)
        val textView: View = itemView.findViewById(R.id.capture_mode)
    }

    /**
     * Used for both spacer rows, so canDropOver treats the top and bottom spacers alike.
     */
    class EmptyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)


    companion object {
        private const val TAG = "CustomModesFragment"

        /**
         * Argument key for the ordered array of built-in mode ids read in onAttach.
         */
        const val ARG_BUILT_IN_CAPTURE_MODE_ID_LIST = "builtInCaptureModeIdList"

        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_COMBINED_ITEM = 2
        private const val VIEW_TYPE_ADD = 3
        private const val VIEW_TYPE_EMPTY = 4
        private const val VIEW_TYPE_EMPTY_BOTTOM = 5

        private const val MODE_ID_PHOTO = "Photo"
        private const val MODE_ID_VIDEO = "Video"

        /**
         * Sentinels start at 100 so they stay distinct from mode indices as long as allModeIds has
         * fewer than 100 entries.
         */
        private const val ITEM_ID_COMBINED = 100
        private const val ITEM_ID_ADD = 101
        private const val ITEM_ID_EMPTY = 110
        private const val ITEM_ID_EMPTY_BOTTOM = 111

        /**
         * Request code matched in onActivityResult for the OtherCustomModesActivity result.
         */
        private const val REQUEST_CODE_ADD_CAPTURE_MODES = 200
    }
}
