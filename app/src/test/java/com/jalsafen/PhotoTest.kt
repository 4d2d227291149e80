/*
 * Robolectric tests of the image flows MainActivity offers the page: gallery picks, camera capture
 * with a square crop, cancelled or empty picks, and PreviewActivity showing a base64 image.
 * Results are read from the receiveImagePath script, whose fields are the base64 JPEG, an echoed
 * value, width, height and byte size.
 */
package com.jalsafen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.jalsafen.ui.MainActivity
import com.jalsafen.ui.PreviewActivity
import com.github.chrisbanes.photoview.PhotoView
import android.graphics.drawable.BitmapDrawable
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoTest {

    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun pickSendsImageFittedToRequestedSize() {
        val main = start(MainActivity::class.java)
        // Asks for an image that fits 800x600 at quality 0.8, and the last argument is echoed back
        // as the script's second field.
        main.page().pick(800, 600, 0.8f, 2)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // For a 1600x1000 source, the width limit gives factor 0.5 and the height limit gives 0.6,
        // so the smaller factor 0.5 yields 800x500.
        val answer = Intent().setData(Uri.fromFile(imageFile(main.cacheDir, 1600, 1000)))
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, answer)
        idle()
        val args = Regex("javascript:receiveImagePath\\('(.+)','2','(\\d+)','(\\d+)','(\\d+)'\\)").find(main.lastScript()!!)!!.groupValues
        val jpeg = Base64.decode(args[1], Base64.NO_WRAP)
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The decoded JPEG must really be 800x500, and the size field must equal the decoded byte
        // count.
        assertEquals(listOf(800, 500, jpeg.size), listOf(image.width, image.height, args[4].toInt()))
        assertEquals(listOf("800", "500"), args.subList(2, 4))
    }

    @Test
    fun cancelledPickSendsNothingAndFailureIsToasted() {
        val main = start(MainActivity::class.java)
        main.onPickSingle()
        val request = shadowOf(main).nextStartedActivityForResult
        // A cancelled pick evaluates no script at all.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(main.lastScript())
        main.onPickSingleNoCrop()
        // RESULT_OK without data gives a toast instead of a script.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals("没有得到图片", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun captureAfterCameraPermissionIsCroppedSquare() {
        val main = start(MainActivity::class.java)
        main.onPickFromCapture()
        // Capture asks for the camera permission first, and only that one.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(main, true)
        val capture = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test plays the camera by writing a 300x200 image to the file URI the app put in
        // EXTRA_OUTPUT.
        imageFile(main.cacheDir, 300, 200).copyTo(java.io.File(output.path!!), overwrite = true)
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        // Capture is cropped square to the shorter side, 200, and its echoed field is 0.
        assertTrue(main.lastScript()!!.contains(Regex("'0','200','200','\\d+'\\)$")))

        main.onPickMultipleNoCrop(3)
        // Multiple pick sets EXTRA_ALLOW_MULTIPLE so the chooser may return more than one item.
        assertTrue(shadowOf(main).nextStartedActivityForResult.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    @Test
    fun previewShowsBase64Image() {
        val png = imageFile(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, 30, 20).readBytes()
        // PreviewActivity reads the image as base64 text from the data extra and must show it at
        // its original 30x20 size.
        val intent = Intent().putExtra("data", Base64.encodeToString(png, Base64.NO_WRAP))
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        val bitmap = (preview.findViewById<PhotoView>(R.id.iv_image).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(30, 20), listOf(bitmap.width, bitmap.height))
    }
}
