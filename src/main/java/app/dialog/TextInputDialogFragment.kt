package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.dialog2.TextInputDialog

/**
 * Класс TextInputDialogFragment
 */
class TextInputDialogFragment: DialogFragment() {

    /**
     * Для того, чтобы вернуть результат клика вызывающему фрагменту, этот фрагмент должен
     * иметь интерфейс `InputListener`, все, что нужно сделать - это реализовать этот
     * интерфейс в вызывающей `activity`.
     */
    private var listener: InputListener? = null

    /**
     * Слушатель `TextInputDialog`, передающий введенный текст или отмену ввода в `listener`.
     */
    private val callback: TextInputDialog.TextInputListener = object : TextInputDialog.TextInputListener {
        override fun onConfirm(view: EditText, text: String) {
            // Arguments come only from newInstance, where clickTag is non-null; a fragment built
            // without newInstance fails here.
            val tag = requireArguments().getString("click_tag")!!
            // getInt returns 0 when the key is absent.
            val tabNo = requireArguments().getInt("fragment_tabno")
            listener?.onInputConfirmed(tabNo, tag, text)
        }

        override fun onCancel(view: EditText) {
            val tag = requireArguments().getString("click_tag")!!
            val tabNo = requireArguments().getInt("fragment_tabno")
            listener?.onInputCancelled(tabNo, tag)
        }
    }

    /**
     * Clearing the listener makes any callback arriving after detach a no-op.
     */
    override fun onDetach() {
        super.onDetach()
        // избегайте утечек памяти
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = requireArguments().getString("title")
        val activity = requireActivity()
        val text = requireArguments().getString("text")
        val inputType = requireArguments().getInt("input_type")
        val dlg = TextInputDialog(activity, callback, text, inputType, 0).buildDialog()
        // The title is applied after buildDialog, so it overrides any title the builder set.
        dlg.setTitle(title)
        return dlg
    }

    /**
     * Runs when the dialog is cancelled by back or an outside touch, reporting the same
     * cancellation as the callback's onCancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        // After onDetach the listener is null, so late cancellations are dropped.
        if (listener != null) {
            val tag = requireArguments().getString("click_tag")!!
            listener!!.onInputCancelled(requireArguments().getInt("fragment_tabno"), tag)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Убедитесь, что действие, которое создает фрагмент, реализует интерфейс обратного вызова. Если это не так,
        // метод вызовет исключение ClassCastException.
        listener = try {
            // The host activity must implement InputListener; otherwise attaching fails
            // immediately rather than at the first callback.
            this.activity as InputListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement PasswordDialogClickedListener")
        }
    }

    /**
     * Интерфейс для передачи значения в текстовое поле в вызывающий фрагмент и действие
     */
    interface InputListener {
        fun onInputConfirmed(tabNo: Int, tag: String?, text: String?)
        fun onInputCancelled(tabNo: Int, tag: String?)
    }

    companion object {
        /**
         * Фабричный метод для создания нового диалога ввода TextInputDialogFragment с передачей параметров запуска в аргументы.
         * Параметры:
         * название - заголовок диалогового окна ввода текста
         * текст - начальный текст в EditText
         * inputType - тип поля редактирования (к нему добавляется вариант ввода пароля)
         * tabNo - вызывающий фрагмент активный номер вкладки
         * clickTag - тег клика для классификации нажатой клавиши
         *
         * @return A new instance of fragment TextInputDialogFragment.
         */
        fun newInstance(title: String?, text: String?, inputType: Int = InputType.TYPE_CLASS_TEXT, tabNo: Int, clickTag: String): TextInputDialogFragment {
            val fragment = TextInputDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("text", text)
            // The password variation is always OR'd into the caller's inputType, so with the
            // default TYPE_CLASS_TEXT the field is a text password field.
            args.putInt("input_type", InputType.TYPE_TEXT_VARIATION_PASSWORD or inputType)
            args.putInt("fragment_tabno", tabNo)
            args.putString("click_tag", clickTag)
            fragment.arguments = args
            return fragment
        }
    }
}
