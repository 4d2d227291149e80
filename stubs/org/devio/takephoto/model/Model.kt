// Stand-in for TakePhoto's model classes (org.devio.takephoto, not served here).
package org.devio.takephoto.model

import android.app.Activity
import java.lang.reflect.Method

/** A TakePhoto call held back until its permissions are answered. */
class InvokeParam(val proxy: Any, val method: Method, val args: Array<out Any?>?)

class TContextWrap private constructor(val activity: Activity) {
    companion object {
        @JvmStatic
        fun of(activity: Activity) = TContextWrap(activity)
    }
}

/** originalPath: the taken (corrected, cropped) image; compressPath: its compressed copy, if compression is on. */
class TImage(val originalPath: String, val compressPath: String?)

class TResult(val images: List<TImage>) {
    val image: TImage? = images.firstOrNull()
}

class TakePhotoOptions private constructor(val correctImage: Boolean) {
    class Builder {
        private var correctImage = false

        /** Turn the image upright by its EXIF orientation. */
        fun setCorrectImage(correctImage: Boolean) = apply { this.correctImage = correctImage }

        fun create() = TakePhotoOptions(correctImage)
    }
}

/** The centre of the image is cut to aspectX:aspectY. */
class CropOptions private constructor(val aspectX: Int, val aspectY: Int) {
    class Builder {
        private var aspectX = 1
        private var aspectY = 1

        fun setAspectX(aspectX: Int) = apply { this.aspectX = aspectX }

        fun setAspectY(aspectY: Int) = apply { this.aspectY = aspectY }

        /** Cropping is always done here, in-process: there is no other cropper to choose. */
        fun setWithOwnCrop(withOwnCrop: Boolean) = this

        fun create() = CropOptions(aspectX, aspectY)
    }
}

class LubanOptions private constructor(val maxSize: Int) {
    class Builder {
        private var maxSize = 100 * 1024

        fun setMaxSize(maxSize: Int) = apply { this.maxSize = maxSize }

        fun create() = LubanOptions(maxSize)
    }
}
