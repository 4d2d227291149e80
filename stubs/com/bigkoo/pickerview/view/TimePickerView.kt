// Stand-in for Android-PickerView's TimePickerView (not served here): a dialog with Android's own date and
// time choosers below the given layout; returnData hands the chosen date and time to the listener.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView(context: Context, private val listener: OnTimeSelectListener, layoutRes: Int, customListener: CustomListener?) {
    private val dialog = Dialog(context)
    private val content = LinearLayout(context)
    private val datePicker = DatePicker(context)
    private val timePicker = TimePicker(context)

    init {
        content.orientation = LinearLayout.VERTICAL
        if (layoutRes != 0) {
            val custom = LayoutInflater.from(context).inflate(layoutRes, content, false)
            customListener?.customLayout(custom)
            content.addView(custom)
        }
        timePicker.setIs24HourView(true)
        content.addView(datePicker)
        content.addView(timePicker)
        dialog.setContentView(ScrollView(context).apply { addView(content) })
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun returnData() {
        val calendar = Calendar.getInstance()
        calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // The listener is handed the content layout as its view here, whereas the library passes
        // the view that was clicked.
        listener.onTimeSelect(calendar.time, content)
    }
}
