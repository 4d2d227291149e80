// Stand-in for Anko's startActivity / startActivityForResult (Anko is not served here): an Intent to the
// reified activity class carrying the given extras.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentWith(Intent(this, T::class.java), params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentWith(Intent(this, T::class.java), params), requestCode)

@PublishedApi
internal fun intentWith(intent: Intent, params: Array<out Pair<String, Any?>>): Intent {
    params.forEach { (key, value) -> intent.putExtra(key, value as Serializable?) }
    return intent
}
