package com.jalsafen.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.jalsafen.entity.ImageEntity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Description: 图片压缩
 */
object CompressHelper {

    /**
     * Scales the image at srcPath to fit reqWidth x reqHeight, writes it to dstPath as JPEG at
     * quality (1f = best) and returns the written file as base64 with its size.
     */
    @JvmStatic
    fun compress(srcPath: String, dstPath: String, reqWidth: Int, reqHeight: Int, quality: Float): ImageEntity {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(srcPath, options)
        options.inSampleSize = 1
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2
        }
        options.inJustDecodeBounds = false
        var bitmap = BitmapFactory.decodeFile(srcPath, options) ?: throw IOException("无法读取图片 $srcPath")
        val scale = minOf(1f, reqWidth.toFloat() / bitmap.width, reqHeight.toFloat() / bitmap.height)
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        }
        FileOutputStream(dstPath).use { bitmap.compress(Bitmap.CompressFormat.JPEG, (quality * 100).toInt(), it) }
        val bytes = File(dstPath).readBytes()
        return ImageEntity(Base64.encodeToString(bytes, Base64.NO_WRAP), bitmap.width, bitmap.height, bytes.size.toLong())
    }
}
