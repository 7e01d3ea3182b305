// Stands in for the maker's dialog library (com.fenvaro.tools.dialog, not served): a dialog
// fragment that shows the subclass's layout above three buttons (negative, neutral, positive).
// A button with empty text is hidden; a button without a listener dismisses the dialog. The
// negative button reads "Cancel" until its text is set.
package com.fenvaro.tools.dialog

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment

abstract class BaseMenuDialogFragment : DialogFragment() {
    private var contentView: View? = null
    private val texts = arrayOf<String?>(null, "", "")
    private val buttons = arrayOfNulls<Button>(3)
    private val listeners = arrayOfNulls<(View) -> Unit>(3)

    abstract fun getLayoutId(): Int

    open fun initView() {}

    open fun initListener() {}

    open fun initData() {}

    fun getContentView(): View? = contentView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        contentView = inflater.inflate(getLayoutId(), root, false)
        root.addView(contentView)
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        for (i in 0..2) {
            val button = Button(context)
            button.setOnClickListener { v -> listeners[i]?.invoke(v) ?: dismiss() }
            buttons[i] = button
            row.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            applyText(i)
        }
        root.addView(row)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        buttons.fill(null)
        contentView = null
    }

    fun setNegativeButtonText(text: String) = setText(NEGATIVE, text)

    fun setNeutralButtonText(text: String) = setText(NEUTRAL, text)

    fun setPositiveButtonText(text: String) = setText(POSITIVE, text)

    fun getButton(which: Int): Button? = buttons[which]

    fun setNegativeTextColor(color: Int) { buttons[NEGATIVE]?.setTextColor(color) }

    fun setNeutralTextColor(color: Int) { buttons[NEUTRAL]?.setTextColor(color) }

    fun setPositiveTextColor(color: Int) { buttons[POSITIVE]?.setTextColor(color) }

    fun setNegativeBackgroundTint(tint: ColorStateList) { buttons[NEGATIVE]?.backgroundTintList = tint }

    fun setNeutralBackgroundTint(tint: ColorStateList) { buttons[NEUTRAL]?.backgroundTintList = tint }

    fun setPositiveBackgroundTint(tint: ColorStateList) { buttons[POSITIVE]?.backgroundTintList = tint }

    fun setOnNegativeClickListener(listener: (View) -> Unit) { listeners[NEGATIVE] = listener }

    fun setOnNeutralClickListener(listener: (View) -> Unit) { listeners[NEUTRAL] = listener }

    fun setOnPositiveClickListener(listener: (View) -> Unit) { listeners[POSITIVE] = listener }

    private fun setText(which: Int, text: String) {
        texts[which] = text
        applyText(which)
    }

    private fun applyText(which: Int) {
        buttons[which]?.apply {
            val label = texts[which] ?: context.getString(android.R.string.cancel)
            text = label
            visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    companion object {
        const val NEGATIVE = 0
        const val NEUTRAL = 1
        const val POSITIVE = 2
    }
}
