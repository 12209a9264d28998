/*
 * Backs a settings list by keeping SettingsItem rows in order, plus a map from tag to item, and
 * drawing headers and setting rows from two layouts. getView binds each checkbox from its item and
 * tags it with the item's tag, so one shared listener can find the item, let the optional
 * ItemListener veto the change, and store it. The caller must attach the listener from
 * getItemClickListener; for CheckBox rows it toggles the checkbox, which runs the same path.
 */
package ui.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talrorex.mobile.R

class SettingsAdapter(context: Context, private val callback: ItemListener?) : BaseAdapter() {

    companion object

    private val inflater: Lazy<LayoutInflater>
    private val disabledTextColor: Int
    private val enabledTextColor: Int
    private val checkBoxId: Int
    private val items = ArrayList<SettingsItem>()
    /**
     * Lookup used by the checkbox listener and getView; addItems throws on a tag already present,
     * so tags must be unique across everything added since the last setItems.
     */
    private val itemsByTag = HashMap<String, SettingsItem>()
    private val lock = Object()
    private val checkChangeListener: CompoundButton.OnCheckedChangeListener
    private var itemClickListener: AdapterView.OnItemClickListener

    interface ItemListener {
        fun canToggleCheck(item: SettingsItem, checked: Boolean): Boolean
        fun canClickItem(item: SettingsItem): Boolean
    }

    /**
     * checkBoxType picks CheckBox or CellAndCheckBox; the secondary constructors pass false, then
     * overwrite type with Cell, Header or Image.
     */
    class SettingsItem(val text: String, var subText: String, var checked: Boolean, val tag: String, checkBoxType: Boolean = true) {

        enum class ItemType {
            CellAndCheckBox,
            CheckBox,
            Cell,
            Header,
            Image,
        }

        // If checkBoxType is true, an item of type CheckBox is created, otherwise an item of type CellAndCheckbox
        var type: ItemType
            private set

        init {
            type = if (checkBoxType) ItemType.CheckBox else ItemType.CellAndCheckBox
        }

        /**
         * active only changes the subtitle colour in getView, while enabled also blocks row clicks
         * and disables the title, subtitle and checkbox.
         */
        var active = true
        var enabled = true
        /**
         * -1 means no icon and makes getView hide the ImageView; only the Image constructor sets a
         * resource.
         */
        var iconRes = -1
            private set

        constructor(text: String, subText: String, tag: String) : this(text, subText, false, tag, false) {
            this.type = ItemType.Cell
        }

        constructor(text: String, tag: String) : this(text, "", false, tag, false) {
            this.type = ItemType.Header
        }

        constructor(text: String, subText: String, iconRes: Int, tag: String) : this(text, subText, false, tag, false) {
            this.iconRes = iconRes
            this.type = ItemType.Image
        }
    }

    init {
        inflater = lazy { LayoutInflater.from(context) }
        disabledTextColor = ContextCompat.getColor(context, R.color.white)
        enabledTextColor = ContextCompat.getColor(context, R.color.text)
        checkBoxId = R.id.checkBox

        checkChangeListener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: CompoundButton?, canChange: Boolean) {
                if (checkBox == null) {
                    return
                }

                // The tag must match a known item, otherwise the cast or the !! throws.
                val tag = checkBox.tag as String
                val item = findItem(tag)!!
                if (callback != null) {

                    // canChange carries the new checked state; on a veto the checkbox goes back to
                    // its previous state and item.checked stays as it was.
                    if (!callback.canToggleCheck(item, canChange)) {
                        checkBox.setOnCheckedChangeListener(null) //unhook, to avoid this being called again
                        checkBox.isChecked = !canChange
                        checkBox.setOnCheckedChangeListener(this)
                        return
                    }

                }

                // Keeping the state on the item lets getView restore it when the row is recycled.
                item.checked = canChange
            }
        }

        // Disabled rows are ignored first, then the callback may consume the click by returning
        // true; only otherwise does a CheckBox row toggle its checkbox, which fires
        // checkChangeListener. CellAndCheckBox rows are never toggled by a row click.
        itemClickListener = AdapterView.OnItemClickListener { parent, itemView, position, id ->
            val item = getItem(position) as SettingsItem
            if (!item.enabled) {
                return@OnItemClickListener
            }

            // Check if the click was already handled
            if (callback != null && callback.canClickItem(item)) {
                return@OnItemClickListener
            }

            // Toggle the checkbox
            if (item.type == SettingsItem.ItemType.CheckBox) {
                val checkBox = itemView.findViewById<View>(checkBoxId) as CheckBox?
                if (checkBox != null) {
                    checkBox.isChecked = !checkBox.isChecked
                }
            }
        }
    }

    /**
     * Appends the batch, then indexes each item by tag; a tag seen before, earlier in this batch
     * or in an earlier one, throws a RuntimeException naming it.
     */
    fun addItems(items: ArrayList<SettingsItem>) {
        synchronized(lock) {
            this.items.addAll(items)
        }

        for (i in items.indices) {
            val tag = items[i].tag

            if (itemsByTag.containsKey(tag)) {
                throw RuntimeException(
                        String.format("Found duplicate tag %s where every tag should be unique", tag)
                )
            }

            itemsByTag[tag] = items[i]
        }
        notifyDataSetChanged()
    }

    private fun getInflater(): LayoutInflater {
        return inflater.value
    }

    fun findItem(tag: String): SettingsItem? {
        return itemsByTag[tag]
    }

    fun getItemClickListener(): AdapterView.OnItemClickListener {
        return itemClickListener
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Headers get their own view type, so a recycled header view is never handed to a setting row;
     * getViewTypeCount must stay at 2 to match.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) as SettingsItem
        return if (item.type == SettingsItem.ItemType.Header) 1 else 0
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as SettingsItem
        var view = convertView

        if ((view == null)) {
            view = getInflater().inflate(if (item.type === SettingsItem.ItemType.Header) R.layout.list_item_header else R.layout.list_item_setting, parent, false)
        }

        val tvTitle: TextView
        val tvSubTitle: TextView?
        val checkBox: CheckBox?

        if (item.type == SettingsItem.ItemType.Header) {
            tvTitle = view!!.findViewById<TextView>(R.id.header_title)
            tvSubTitle = null
            checkBox = null
            tvTitle.text = item.text
        } else {
            tvTitle = view!!.findViewById<TextView>(R.id.title)
            tvSubTitle = view.findViewById<TextView>(R.id.subTitle)
            checkBox = view.findViewById<CheckBox>(checkBoxId)

            val ivIcon = view.findViewById<ImageView>(R.id.ivIcon)
            tvTitle.text = item.text
            tvSubTitle.text = item.subText
            // INVISIBLE rather than GONE keeps the space the subtitle takes in the layout.
            tvSubTitle.visibility = if (TextUtils.isEmpty(item.subText)) View.INVISIBLE else View.VISIBLE

            if (item.iconRes != -1) {
                ivIcon.visibility = View.VISIBLE
                ivIcon.setImageResource(item.iconRes)
            } else {
                ivIcon.visibility = View.GONE
            }
            if (item.type == SettingsItem.ItemType.CheckBox || item.type === SettingsItem.ItemType.CellAndCheckBox) {

                checkBox.visibility = View.VISIBLE
                // Detaching first keeps the recycled row's old listener from firing for another
                // item's tag; the listener and the new tag are set afterwards.
                checkBox.setOnCheckedChangeListener(null)
                val itemBackingBool = findItem(item.tag)
                checkBox.isChecked = itemBackingBool!!.checked
                checkBox.setOnCheckedChangeListener(checkChangeListener)
                checkBox.tag = item.tag
            } else {
                checkBox.visibility = View.GONE
            }
        }

        // For headers only the title's enabled state is applied.
        val setEnabled = item.enabled
        val setActivated = item.active

        tvTitle.isEnabled = setEnabled

        if (tvSubTitle != null) {
            tvSubTitle.isEnabled = setEnabled
            tvSubTitle.setTextColor(if (setActivated) enabledTextColor else disabledTextColor)
        }
        checkBox?.isEnabled = setEnabled

        return view
    }

    /**
     * Clears both structures first, so tags from the old contents don't trip the duplicate check
     * in addItems.
     */
    fun setItems(list: ArrayList<SettingsItem>) {
        synchronized(lock) {
            this.items.clear()
            itemsByTag.clear()
        }

        addItems(list)
    }
}
