/*
 * Adapts a list of text-and-icon entries for a spinner, inflating one row layout for the open
 * drop-down and another for the closed selection. Items are kept both in position order and in a
 * tag map for lookup. Both are replaced together under a lock, and each change notifies the
 * adapter's observers.
 */
package ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.talrorex.mobile.R

class BiocalTestDropDownAdapter(context: Context) : BaseAdapter() {
    class BiocalListItem(val text: String, val tag: String, var iconRes: Int)

    /**
     * Lazy, so the inflater is only obtained when the first row is built.
     */
    private val inflater = lazy { LayoutInflater.from(context) }
    private val items = ArrayList<BiocalListItem>()
    private val itemsByTag = HashMap<String, BiocalListItem>()

    private val lock = Any()

    /**
     * Clearing and refilling take the lock separately, so a reader can briefly see an empty
     * adapter between the two steps.
     */
    fun setItems(list: ArrayList<BiocalListItem>) {
        synchronized(lock) {
            this.items.clear()
            itemsByTag.clear()
        }
        addItems(list)
    }

    private fun addItems(items: ArrayList<BiocalListItem>) {
        synchronized(lock) {
            this.items.addAll(items)
            for (i in items.indices) {
                // For a repeated tag, the list keeps both entries but the map points at the later
                // one.
                itemsByTag[items[i].tag] = items[i]
            }
        }
        notifyDataSetChanged()
    }

    fun findByTag(tag: String?): BiocalListItem? {
        // A null or unknown tag yields null.
        return itemsByTag[tag]
    }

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

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as BiocalListItem

        // A recycled row is kept as is; only its text and icon are rebound below.
        val view = convertView
            ?: inflater.value.inflate(R.layout.drop_down_row, parent, false)


        val textView = view.findViewById<TextView>(R.id.row_text)
        textView.text = item.text

        val iconView = view.findViewById<ImageView>(R.id.row_icon)

        // An iconRes of -1 or lower means no icon; INVISIBLE rather than GONE keeps the icon's
        // space in the row.
        if (item.iconRes > -1) {
            iconView.setImageResource(item.iconRes)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.INVISIBLE
        }
        return view
    }

    /**
     * Binds the closed spinner's current selection the same way as a drop-down row, but with the
     * closed layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as BiocalListItem

        val view = convertView
            ?: inflater.value.inflate(R.layout.spinner_item_closed, parent, false)

        val textView = view.findViewById<TextView>(R.id.row_text)
        textView.text = item.text
        val iconView = view.findViewById<ImageView>(R.id.row_icon)

        if (item.iconRes > -1) {
            iconView.setImageResource(item.iconRes)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.INVISIBLE
        }
        return view
    }

    companion object
}
