// Stand-in for TakePhoto (org.devio.takephoto, not served here): the capture calls start the system camera
// with the given output uri, the pick calls start the system picker; the answer becomes a TResult for
// takeSuccess, or takeCancel / takeFail. Correction, crop and compression are done on the files here.
package org.devio.takephoto.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.devio.takephoto.compress.CompressConfig
import org.devio.takephoto.model.CropOptions
import org.devio.takephoto.model.TImage
import org.devio.takephoto.model.TResult
import org.devio.takephoto.model.TakePhotoOptions

interface TakePhoto {
    fun onCreate(savedInstanceState: Bundle?)
    fun onSaveInstanceState(outState: Bundle)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onEnableCompress(config: CompressConfig, showCompressDialog: Boolean)
    fun setTakePhotoOptions(options: TakePhotoOptions)
    fun onPickFromCapture(outPutUri: Uri)
    fun onPickFromCaptureWithCrop(outPutUri: Uri, options: CropOptions)
    fun onPickMultiple(limit: Int)
    fun onPickMultipleWithCrop(limit: Int, options: CropOptions)

    interface TakeResultListener {
        fun takeSuccess(result: TResult?)
        fun takeFail(result: TResult?, msg: String?)
        fun takeCancel()
    }
}

class TakePhotoImpl(private val activity: Activity, private val listener: TakePhoto.TakeResultListener) : TakePhoto {
    private var outPutUri: Uri? = null
    private var cropOptions: CropOptions? = null
    private var compressConfig: CompressConfig? = null
    private var options = TakePhotoOptions.Builder().create()
    private var limit = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        outPutUri = savedInstanceState?.getParcelable(KEY_OUT_PUT_URI)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(KEY_OUT_PUT_URI, outPutUri)
    }

    /**
     * showCompressDialog is ignored here, while the library shows a progress dialog during
     * compression.
     */
    override fun onEnableCompress(config: CompressConfig, showCompressDialog: Boolean) {
        compressConfig = config
    }

    override fun setTakePhotoOptions(options: TakePhotoOptions) {
        this.options = options
    }

    override fun onPickFromCapture(outPutUri: Uri) = capture(outPutUri, null)

    override fun onPickFromCaptureWithCrop(outPutUri: Uri, options: CropOptions) = capture(outPutUri, options)

    override fun onPickMultiple(limit: Int) = pick(limit, null)

    override fun onPickMultipleWithCrop(limit: Int, options: CropOptions) = pick(limit, options)

    private fun capture(outPutUri: Uri, crop: CropOptions?) {
        this.outPutUri = outPutUri
        cropOptions = crop
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, outPutUri), CAPTURE)
    }

    private fun pick(limit: Int, crop: CropOptions?) {
        this.limit = limit
        cropOptions = crop
        // The system picker stands in for the library's own multi-image gallery, so more than
        // limit images may be chosen, and only the first limit are kept below.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
        activity.startActivityForResult(intent, PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != CAPTURE && requestCode != PICK) {
            return
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            return listener.takeCancel()
        }
        val clipData = data?.clipData
        val uris = when {
            requestCode == CAPTURE -> listOfNotNull(outPutUri)
            clipData != null -> (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }.take(limit)
            else -> listOfNotNull(data?.data)
        }
        if (resultCode != Activity.RESULT_OK || uris.isEmpty()) {
            return listener.takeFail(null, "没有得到图片")
        }
        val images = try {
            uris.map { process(it) }
        } catch (e: IOException) {
            return listener.takeFail(null, e.message)
        }
        listener.takeSuccess(TResult(images))
    }

    private fun process(uri: Uri): TImage {
        var path = if (uri.scheme == "file") uri.path!! else copy(uri)
        val degrees = if (options.correctImage) degreesOf(path) else 0
        val crop = cropOptions
        // Cropping here is an automatic centre cut with no screen for the user, unlike the
        // library's interactive crop.
        if (degrees != 0 || crop != null) {
            var bitmap = decode(path)
            if (degrees != 0) {
                val matrix = Matrix()
                matrix.postRotate(degrees.toFloat())
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            if (crop != null) {
                val width = minOf(bitmap.width, bitmap.height * crop.aspectX / crop.aspectY)
                val height = width * crop.aspectY / crop.aspectX
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
            }
            path = write(jpeg(bitmap, 100))
        }
        return TImage(path, compressConfig?.let { compress(path, it) })
    }

    private fun compress(path: String, config: CompressConfig): String {
        var bitmap = decode(path)
        val scale = minOf(1f, config.maxPixel.toFloat() / maxOf(bitmap.width, bitmap.height))
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        }
        var quality = 90
        var bytes = jpeg(bitmap, quality)
        while (bytes.size > config.maxSize && quality > 10) {
            quality -= 10
            bytes = jpeg(bitmap, quality)
        }
        return write(bytes)
    }

    private fun degreesOf(path: String) = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    private fun decode(path: String) = BitmapFactory.decodeFile(path) ?: throw IOException("无法读取图片 $path")

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    private fun write(bytes: ByteArray): String {
        val file = File.createTempFile("takephoto_", ".jpg", activity.externalCacheDir ?: activity.cacheDir)
        file.writeBytes(bytes)
        return file.path
    }

    private fun copy(uri: Uri): String {
        val input = activity.contentResolver.openInputStream(uri) ?: throw IOException("无法读取图片 $uri")
        return write(input.use { it.readBytes() })
    }

    private companion object {
        const val CAPTURE = 1001
        const val PICK = 1002
        const val KEY_OUT_PUT_URI = "outPutUri"
    }
}
