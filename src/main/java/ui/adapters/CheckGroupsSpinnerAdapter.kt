/*
 * Backs a multi-select spinner of two-level groups: top-level items have a null parent, and child
 * items point at one. Which children are checked lives in a SparseBooleanArray keyed by item id.
 * After every click or state replacement, updateCheckStates rewrites each item's checked flag from
 * that array, so a group reads as checked only when all its children are. The drop-down inflates a
 * separate row layout per level and routes clicks through the row's tag to the matching item. Each
 * change redraws the list and calls the optional listener.
 */
package ui.adapters

import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.talrorex.mobile.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CheckGroupsSpinnerAdapter(private val ctx: Context, private val listener: OnChangeListener?) : BaseAdapter() {
    /**
     * The id keys checkedStates; the parent link is compared by reference, since this plain class
     * has no equals.
     */
    class CheckGroupsItem(
        val label: String,
        val tag: String,
        val parent: CheckGroupsItem?,
        var checked: Boolean,
        val id: Int,
    )

    interface OnChangeListener {
        fun onChanged()
    }

    private val items = CopyOnWriteArrayList<CheckGroupsItem>()
    private val inflater = lazy { LayoutInflater.from(ctx) }
    private val itemsByTag = ConcurrentHashMap<String, CheckGroupsItem>()
    /**
     * Source of truth for child checks; item.checked is recomputed from it and never read back for
     * children.
     */
    private var checkedStates = SparseBooleanArray()

    fun setItems(list: ArrayList<CheckGroupsItem>) {
        this.items.clear()
        itemsByTag.clear()
        checkedStates.clear()
        addItems(list)
    }

    private fun addItems(items: ArrayList<CheckGroupsItem>) {
        this.items.addAll(items)
        for (item in items) {
            val tag = item.tag
            if (itemsByTag.containsKey(tag)) {
                // Tags must be unique across all items because clicks find their item by tag
                // alone.
                throw RuntimeException(
                    String.format("Found duplicate tag %s where every tag should be unique", tag),
                )
            }
            itemsByTag[tag] = item
        }
        updateCheckStates()
        notifyDataSetChanged()
        notifyListener()
    }

    fun findByTag(tag: String): CheckGroupsItem? {
        return itemsByTag[tag]
    }

    /**
     * Scans every item on each call, so the cost grows with the list size for every parent looked
     * up.
     */
    private fun childrenOf(parent: CheckGroupsItem): Array<CheckGroupsItem> {
        val children = mutableListOf<CheckGroupsItem>()
        for (item in items) {
            if (item.parent == parent) {
                children.add(item)
            }
        }
        return children.toTypedArray()
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Example: a group with two children, one checked, shows unchecked; a click flips it to true,
     * stores true for both children, and recomputes it as checked. A group with no children always
     * recomputes as checked, because all over an empty set is true.
     */
    private fun onParentClicked(view: View) {
        val tag = view.getTag(R.id.tag) as String
        val item = findByTag(tag)!!
        item.checked = !item.checked

        for (child in childrenOf(item)) {
            checkedStates.put(child.id, item.checked)
        }

        updateCheckStates()

        notifyDataSetChanged()
        notifyListener()
    }

    private fun onChildClicked(view: View) {
        val tag = view.getTag(R.id.tag) as String
        val item = findByTag(tag)!!

        // Toggling here and storing the new value means updateCheckStates derives the same state
        // and then refreshes the parent.
        item.checked = !item.checked
        checkedStates.put(item.id, item.checked)

        updateCheckStates()

        notifyDataSetChanged()
        notifyListener()
    }

    /**
     * The closed spinner shows only the filter icon, whatever the position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView
            ?: inflater.value.inflate(R.layout.multi_select_spinner_closed, parent, false)

        val iconView = view.findViewById<ImageView>(R.id.multi_select_icon)
        iconView.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_filter))
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as CheckGroupsItem

        val itemType = itemType(position)
        var view = convertView

        // Only reuse a view that was inflated for the same item type.
        if (view != null) {
            // view.tag holds the item type as a string, while the item's own tag sits under the
            // separate R.id.tag key, so the two never clash.
            if (view.tag != itemType.toString()) {
                view = null
            }
        }

        if (view == null) {
            view = inflater.value.inflate(
                if (itemType == 0) {
                    R.layout.multi_select_list_item_1_drop_down
                } else {
                    R.layout.multi_select_list_item_2_drop_down
                },
                parent, false,
            )
        }

        when (itemType) {
            0 -> {
                val textView = view.findViewById<CheckedTextView>(R.id.text1)
                textView.text = item.label
                textView.setTag(R.id.tag, item.tag)
                textView.isChecked = item.checked
                // The click listener is reinstalled on every bind, so a recycled row always acts
                // on its current item.
                textView.setOnClickListener { view -> onParentClicked(view) }
            }

            1 -> {
                val checkedTextView = view.findViewById<CheckedTextView>(R.id.text2)
                checkedTextView.text = item.label
                checkedTextView.isChecked = item.checked
                checkedTextView.setTag(R.id.tag, item.tag)
                checkedTextView.setOnClickListener { view -> onChildClicked(view) }
            }
        }
        view.tag = itemType.toString()
        return view
    }

    private fun itemType(position: Int): Int {
        // 0 marks a group row and 1 a child row, which selects both the layout and the click
        // handler.
        return if (items[position].parent == null) 0 else 1
    }

    fun getCheckedStates(): SparseBooleanArray {
        // Returns a copy, so callers cannot change the adapter's state through it.
        return checkedStates.clone()
    }

    fun setCheckedStates(checkedItems: SparseBooleanArray) {
        // Keeps the caller's array itself, so later changes the caller makes to it also affect
        // this adapter.
        this.checkedStates = checkedItems
        updateCheckStates()
        notifyDataSetChanged()
        notifyListener()
    }

    private fun updateCheckStates() {
        for (item in items) {
            // A parent's own id is never looked up in checkedStates.
            if (item.parent == null) {
                // A parent counts as checked only when all of its children are.
                item.checked = childrenOf(item).all {
                    checkedStates.get(it.id, false)
                }
            } else {
                // Children missing from the array count as unchecked.
                item.checked = checkedStates.get(item.id, false)
            }
        }
    }

    private fun notifyListener() {
        listener?.onChanged()
    }

    companion object
}
