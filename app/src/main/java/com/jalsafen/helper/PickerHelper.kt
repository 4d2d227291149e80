/*
 * Builds a time picker from the picker_time layout. The selection listener goes to the builder
 * unchanged, and the layout's two buttons report to callback.
 */
package com.jalsafen.helper

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.jalsafen.R

/**
 * Description: 时间选择器
 */
object PickerHelper {

    /** callback: 0 = 取消, 1 = 确定 */
    @JvmStatic
    fun buildTimePicker(context: Context, listener: OnTimeSelectListener, callback: (Int) -> Unit): TimePickerView =
        TimePickerBuilder(context, listener)
            .setLayoutRes(R.layout.picker_time) { v ->
                v.findViewById<View>(R.id.tv_cancel).setOnClickListener { callback(0) }
                // The buttons only report 0 or 1, so closing the picker or taking the time is left
                // to the callback.
                v.findViewById<View>(R.id.tv_finish).setOnClickListener { callback(1) }
            }
            .build()
}
