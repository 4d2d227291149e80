// Stand-in for Android-PickerView's TimePickerBuilder (not served here).
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    private var layoutRes = 0
    private var customListener: CustomListener? = null

    /** The picker's own layout (its buttons), set up by customListener once inflated. */
    fun setLayoutRes(res: Int, customListener: CustomListener): TimePickerBuilder {
        layoutRes = res
        this.customListener = customListener
        return this
    }

    fun build() = TimePickerView(context, listener, layoutRes, customListener)
}
