/*
 * Robolectric tests that drive MainActivity's JavaScript bridge for jobs needing device features:
 * the time picker, QR scanning, saving an image and location. Each test calls bridge methods as
 * the page would and idles the main looper so posted work runs. Permission dialogs are answered
 * through answerPermission, and each test checks the last evaluated script or toast.
 */
package com.jalsafen

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TimePicker
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalsafen.ui.MainActivity
import com.jalsafen.ui.ScannerActivity
import com.uuzuche.lib_zxing.activity.CaptureFragment
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {

    /**
     * Removes the scheduler handlers that start installed, so they do not reach the next test.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Depth-first search for the first view of the given class, checking this view before its
     * children, with null if none matches.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    @Test
    fun timePickerConfirmSendsChosenTimeAndCancelCloses() {
        val main = start(MainActivity::class.java)
        main.page().timePicker()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.window!!.decorView.find(DatePicker::class.java)!!.updateDate(2024, 0, 5)
        val time = dialog.window!!.decorView.find(TimePicker::class.java)!!
        // hour is in 24-hour form, and 9 and 30 must come out zero-padded as 09:30.
        time.hour = 9
        time.minute = 30
        dialog.findViewById<View>(R.id.tv_finish).performClick()
        // Finish evaluates receiveTime with the chosen date and time as yyyy-MM-dd HH:mm and
        // closes the dialog.
        assertEquals("javascript:receiveTime('2024-01-05 09:30')", main.lastScript())
        assertFalse(dialog.isShowing)

        main.page().timePicker()
        idle()
        // Cancel closes the dialog and sends no script, so the last script is unchanged.
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("javascript:receiveTime('2024-01-05 09:30')", main.lastScript())
    }

    @Test
    fun scannedQrCodeReachesPageAndBlankFrameIsToasted() {
        val main = start(MainActivity::class.java)
        main.page().openScanner()
        idle()
        val request = shadowOf(main).nextStartedActivityForResult
        // Each scan runs a new ScannerActivity and hands one frame straight to the capture
        // fragment's preview callback, which must finish the scanner. It then returns the
        // scanner's result code and intent to MainActivity.
        val scan = { frame: Bitmap ->
            val scanner = Robolectric.buildActivity(ScannerActivity::class.java, request.intent).setup().get()
            (scanner.supportFragmentManager.findFragmentById(R.id.fl_scanner) as CaptureFragment).onPreviewFrame(frame)
            assertTrue(scanner.isFinishing)
            shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        }
        // The quote marks test escaping: the page gets the text in a double-quoted JavaScript
        // string with each inner quote backslash-escaped.
        val code = QRCodeWriter().encode("say \"hi\"", BarcodeFormat.QR_CODE, 200, 200)
        val qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) qr.setPixel(x, y, if (code[x, y]) Color.BLACK else Color.WHITE)
        scan(qr)
        assertEquals("javascript:getScannerResult(\"say \\\"hi\\\"\")", main.lastScript())
        // An all-white frame holds no code, so decoding fails, a toast appears and no new script
        // is evaluated.
        scan(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertEquals("二维码解析失败", ShadowToast.getTextOfLatestToast())
        assertEquals("javascript:getScannerResult(\"say \\\"hi\\\"\")", main.lastScript())
    }

    @Test
    fun downloadSavesPngOnlyWithStoragePermission() {
        val main = start(MainActivity::class.java)
        // The 40x30 PNG source means the saved copy must keep width 40 and stay PNG.
        val src = imageFile(main.cacheDir, 40, 30)
        val saved = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        main.page().download(src.path)
        idle()
        answerPermission(main, false)
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast())
        assertEquals(0, saved.listFiles()!!.size)

        main.page().download(src.path)
        idle()
        answerPermission(main, true)
        // The save can finish off the main thread, so the test polls up to 100 times at 50 ms,
        // about 5 s, and idles the looper each time so the toast can post.
        for (i in 0 until 100) if (ShadowToast.getTextOfLatestToast() != "保存成功") Thread.sleep(50).also { idle() }
        // Taking the path from the media scanner broadcast also checks that the saved file was
        // announced.
        val scanned = shadowOf(main.application).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        val file = scanned.data!!.path!!
        assertEquals(listOf(file), saved.listFiles()!!.map { it.path })
        val options = BitmapFactory.Options()
        assertEquals(40, BitmapFactory.decodeFile(file, options).width)
        assertEquals("image/png", options.outMimeType)
    }

    @Test
    fun startLocationSendsNextGpsFixThenStopsElseError() {
        val main = start(MainActivity::class.java)
        main.page().startLocation()
        idle()
        answerPermission(main, false)
        assertEquals("javascript:getLatLngError()", main.lastScript())

        main.page().startLocation()
        idle()
        answerPermission(main, true)
        val locations = shadowOf(main.getSystemService(LocationManager::class.java))
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 31.23
        fix.longitude = 121.47
        locations.simulateLocation(fix)
        idle()
        assertEquals("javascript:getLatLng('31.23','121.47')", main.lastScript())
        // No update listener remains after the first fix, so tracking stops once the page has its
        // answer.
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }
}
