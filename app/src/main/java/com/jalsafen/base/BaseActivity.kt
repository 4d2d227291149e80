/*
 * Sets each subclass's layout from getLayoutResId in onCreate, so views exist once a subclass has
 * called super.onCreate.
 */
package com.jalsafen.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
    }
}
