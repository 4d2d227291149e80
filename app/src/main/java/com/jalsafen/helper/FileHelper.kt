/*
 * Creates a uniquely named, empty .jpg file for an image and returns its path.
 */
package com.jalsafen.helper

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Description: 图片文件路径
 */
object FileHelper {

    /** 应用自己目录下一个新的图片文件路径 */
    @JvmStatic
    fun makeImageUrl(context: Context): String {
        // Internal filesDir is used when external storage is unavailable and the call returns
        // null.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        return File.createTempFile("IMG_", ".jpg", dir).path
    }
}
