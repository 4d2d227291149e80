/*
 * Shared setup for the Robolectric tests. It starts activities under a controllable Rx clock and
 * reaches MainActivity's WebView shadow, bridge and last script. It also makes PNG fixtures and
 * answers permission dialogs.
 */
package com.jalsafen

import android.os.Looper
import com.jalsafen.html.WebAppInterface
import com.jalsafen.ui.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The countdown's clock; io work runs at once, so only the main looper needs idling. */
fun testClock(): TestScheduler {
    val scheduler = TestScheduler()
    RxJavaPlugins.setComputationSchedulerHandler { scheduler }
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    return scheduler
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : MainActivity> start(type: Class<T>, intent: android.content.Intent? = null): T {
    // Each start installs a fresh clock, so tests that advance time call testClock themselves
    // before building the activity.
    testClock()
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun MainActivity.web(): ShadowWebView = shadowOf(html5WebView)

/**
 * Tests call bridge methods on this object directly, as the page's JavaScript would.
 */
fun MainActivity.page() = web().getJavascriptInterface("BMQJAndroid") as WebAppInterface

/**
 * Null until any script has been evaluated.
 */
fun MainActivity.lastScript(): String? = web().lastEvaluatedJavascript

fun imageFile(dir: java.io.File, width: Int, height: Int): java.io.File {
    val file = java.io.File.createTempFile("src", ".png", dir)
    val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    // The source is solid red and saved as lossless PNG, so colour and size checks after scaling
    // have a known starting point.
    bitmap.eraseColor(android.graphics.Color.RED)
    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The user's answer to the permission dialog the activity opened last, delivered as the system delivers it. */
fun answerPermission(activity: android.app.Activity, granted: Boolean) {
    val asked = shadowOf(activity).lastRequestedPermission
    if (granted) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
    // Results hold one entry per requested permission: 0 for PERMISSION_GRANTED and -1 for
    // PERMISSION_DENIED.
    val answer = android.content.Intent()
        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
    // The hidden dispatch method is called by reflection, so the answer takes the activity's own
    // route to its permission result handling.
    val dispatch = android.app.Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, android.content.Intent::class.java)
    dispatch.isAccessible = true
    dispatch.invoke(activity, asked.requestCode, answer)
    idle()
}
