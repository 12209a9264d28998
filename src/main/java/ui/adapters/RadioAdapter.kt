/*
 * Presents single-choice rows, each with text, optional subtext and a radio button, from a
 * caller-supplied layout and view ids. The selected row is held as one position. Tapping a row
 * through itemClickListener, or a change to a row's button, both go to setSelectedPosition and
 * then the optional OnSelectListener. Redrawing then checks only the button at that position.
 * Items are appended in order and indexed by tag, and each button carries its tag so a check can
 * be mapped back to a position.
 */
package ui.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

class RadioAdapter(
    context: Context, @LayoutRes private val layoutRes: Int, @IdRes private val textViewId: Int,
    @IdRes private val subTextViewId: Int,
    @IdRes private val radioButtonId: Int,
    private val selectListener: OnSelectListener?,
) : BaseAdapter() {
    class RadioItem(val text: String, val subText: String, val tag: String) {
        /**
         * Always true, so isEnabled never disables a row.
         */
        val enabled: Boolean = true
    }

    private val inflater = lazy { LayoutInflater.from(context) }
    /**
     * -1 means nothing is selected, since no position matches it.
     */
    private var selectedPosition = -1
    private val items = ArrayList<RadioItem>()
    private val itemsByTag = HashMap<String, RadioItem>()

    private val lock = Any()
    /**
     * isChecked is ignored, so a button turning on or off both select its row.
     */
    private val checkChangeListener =
        CompoundButton.OnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            onCheckedChanged(
                compoundButton,
                isChecked,
            )
        }
    /**
     * Exposed through itemClickListener for the host list to attach.
     */
    private val itemListener =
        AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, id: Long ->
            onItemClicked(
                adapterView,
                view,
                position,
                id,
            )
        }

    private fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        // The button's tag was set in getView. An unknown tag gives -1, which clears the selection
        // and is passed on to the listener.
        val position = indexOfTag(compoundButton?.tag as String)
        setSelectedPosition(position)
        selectListener?.onSelected(position)
    }

    private fun onItemClicked(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        setSelectedPosition(position)
        selectListener?.onSelected(position)
    }

    private fun indexOfTag(tag: String): Int {
        val item = findByTag(tag)
        synchronized(lock) {
            for (i in items.indices) {
                // Compares by reference with the mapped item, so the first list entry that is that
                // same object wins.
                if (items[i] == item) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * The list is appended before tags are checked, so a duplicate tag throws after its items are
     * already in the list.
     */
    fun addItems(list: ArrayList<RadioItem>) {
        synchronized(lock) {
            this.items.addAll(list)
        }
        for (item in list) {
            val tag = item.tag
            if (itemsByTag[tag] != null) {
                throw RuntimeException(
                    String.format("Found duplicate tag %s where every tag should be unique", tag),
                )
            } else {
                itemsByTag[tag] = item
            }
        }
        notifyDataSetChanged()
    }

    fun findByTag(tag: String): RadioItem? {
        return itemsByTag[tag]
    }

    val itemClickListener: AdapterView.OnItemClickListener
        get() = itemListener

    override fun getItemViewType(position: Int): Int {
        return 0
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

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val radioItem = getItem(position) as RadioItem
        val view = convertView ?: inflater.value.inflate(layoutRes, parent, false)


        val textView = view.findViewById<TextView>(textViewId)
        val subTextView = view.findViewById<TextView>(subTextViewId)
        val radioButton = view.findViewById<RadioButton>(radioButtonId)
        textView.text = radioItem.text
        subTextView.text = radioItem.subText
        // INVISIBLE keeps the subtext's space even when it is null or empty.
        subTextView.visibility = if (TextUtils.isEmpty(radioItem.subText)) View.INVISIBLE else View.VISIBLE
        // The listener is detached while the checked state is set, so binding a row does not fire
        // a selection, and it is reattached afterwards.
        radioButton.setOnCheckedChangeListener(null)
        radioButton.isChecked = position == selectedPosition
        radioButton.setOnCheckedChangeListener(checkChangeListener)
        radioButton.tag = radioItem.tag
        return view
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        val item = getItem(position) as RadioItem
        return item.enabled
    }

    /**
     * Redraws every row so the previously checked button is cleared.
     */
    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    fun interface OnSelectListener {
        fun onSelected(position: Int)
    }

    companion object
}
