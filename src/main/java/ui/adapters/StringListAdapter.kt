/*
 * Feeds a spinner-style view, where the items list sets the row count and the drop-down text while
 * the collapsed row shows the labels array. add, clear and setLabels change state and then call
 * notifyDataSetChanged while notifyOnChange is true.
 */
package ui.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

/**
 * mFrontTextRes lists TextView ids inside itemLayoutRes, and the label at the same index fills
 * each one.
 */
class StringListAdapter(
    private val context: Context,
    private val dropDownLayoutRes: Int,
    private val textViewId: Int,
    private val itemLayoutRes: Int,
    private val mFrontTextRes: IntArray,
    private val imageViewId: Int
) : BaseAdapter() {

    private val items = ArrayList<Any?>()
    private val lock = Object()
    private var notifyOnChange = true
    private var labels = arrayOf<String>()
    private var iconDrawable: Drawable? = null
    private val inflater: LayoutInflater

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun add(`object`: Any?) {
        synchronized(lock) {
            items.add(`object`)
        }

        if (notifyOnChange) notifyDataSetChanged()
    }

    fun clear() {
        synchronized(lock) {
            items.clear()
        }

        if (notifyOnChange) notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * position is not read, so every row shows the same labels. With two ids and one label, only
     * the first TextView gets text, and ids missing from the layout are skipped.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(itemLayoutRes, parent, false)
        val imageView = view.findViewById<ImageView>(imageViewId)

        for (i in mFrontTextRes.indices) {
            val textView = view.findViewById<TextView>(mFrontTextRes[i])
            if (textView != null && labels.size > i && labels[i] != null) {
                textView.text = labels[i]
            }
        }

        if (imageView != null && iconDrawable != null) {
            imageView.setImageDrawable(iconDrawable)
        }

        return view
    }

    /**
     * A CharSequence item is set as it is, and any other item is shown through toString.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(dropDownLayoutRes, parent, false)
        val textView = view.findViewById<TextView>(textViewId)

        val value: Any?

        value = getItem(position)

        if (value is CharSequence) {
            textView.text = value
        } else {
            textView.text = value.toString()
        }

        return view
    }

    /**
     * Labels match mFrontTextRes by index and reach the screen on the next getView.
     */
    fun setLabels(stringForTimespan: Array<String>) {
        this.labels = stringForTimespan

        if (notifyOnChange) notifyDataSetChanged()
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        notifyOnChange = true
    }
}
