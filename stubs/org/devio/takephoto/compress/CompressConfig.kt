// Stand-in for TakePhoto's CompressConfig (org.devio.takephoto, not served here).
package org.devio.takephoto.compress

import org.devio.takephoto.model.LubanOptions

/** A compressed image has at most maxPixel on its longer side and at most maxSize bytes where quality allows. */
class CompressConfig private constructor(val maxSize: Int, val maxPixel: Int) {
    companion object {
        @JvmStatic
        fun ofDefaultConfig() = CompressConfig(100 * 1024, 1200)

        @JvmStatic
        fun ofLuban(options: LubanOptions) = CompressConfig(options.maxSize, Int.MAX_VALUE)
    }
}
