/*
 * Base activity that wraps the TakePhoto library for capturing or picking images, forwarding saved
 * state, activity results and permission results to a lazily built TakePhoto proxy. When invoke
 * reports that a permission is still pending, the request is kept in invokeParam and handed to
 * PermissionManager once the permission result arrives. The pick methods differ only in crop,
 * compression and image count, and their outcomes arrive through the empty takeSuccess, takeFail
 * and takeCancel hooks that subclasses override.
 */
package com.jalsafen.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.jalsafen.helper.FileHelper
import java.io.File
import org.devio.takephoto.app.TakePhoto
import org.devio.takephoto.app.TakePhotoImpl
import org.devio.takephoto.compress.CompressConfig
import org.devio.takephoto.model.CropOptions
import org.devio.takephoto.model.InvokeParam
import org.devio.takephoto.model.LubanOptions
import org.devio.takephoto.model.TContextWrap
import org.devio.takephoto.model.TResult
import org.devio.takephoto.model.TakePhotoOptions
import org.devio.takephoto.permission.InvokeListener
import org.devio.takephoto.permission.PermissionManager
import org.devio.takephoto.permission.TakePhotoInvocationHandler

/**
 * 拍照基础
 */

abstract class TakePhotoActivity : BaseActivity(),
        TakePhoto.TakeResultListener, InvokeListener {

    /**
     * Holds the request waiting on a permission; only invoke sets it.
     */
    private var invokeParam: InvokeParam? = null

    //压缩图片 宽高
    protected var reqWidth: Int = 2000
    protected var reqHeight: Int = 2000
    protected var quality: Float = 1f
    protected var type: Int = 0

    /**
     * The handler gets this activity as its InvokeListener, and the proxy it returns is cast to
     * TakePhoto; the first access is the call in onCreate.
     */
    private val takePhoto: TakePhoto by lazy {
        val invocationHandler = TakePhotoInvocationHandler.of(this)
        val takePhotoImpl = TakePhotoImpl(this, this)
        invocationHandler.bind(takePhotoImpl) as TakePhoto
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takePhoto.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        takePhoto.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        takePhoto.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without a pending request, the permission result is left to the superclass alone.
        if (invokeParam != null) {
            val type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
            PermissionManager.handlePermissionsResult(this, type, invokeParam, this)
        }
    }

    override fun invoke(invokeParam: InvokeParam): PermissionManager.TPermissionType {
        val type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.method)
        // Only the WAIT outcome is remembered; every other outcome is just returned.
        if (PermissionManager.TPermissionType.WAIT == type) {
            this.invokeParam = invokeParam
        }
        return type
    }

    /**
     * 拍照
     */
    fun onPickFromCapture() {
        takePhoto.onEnableCompress(CompressConfig.ofDefaultConfig(), true)
        takePhoto.setTakePhotoOptions(TakePhotoOptions.Builder().setCorrectImage(true).create())
        // Square crop with aspect 1:1 and setWithOwnCrop enabled.
        val cropOptions = CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(true).create()
        // FileHelper.makeImageUrl gives the target path, and Uri.fromFile turns it into a file URI
        // where the capture is written.
        val file = File(FileHelper.makeImageUrl(this))
        val uri = Uri.fromFile(file)
        takePhoto.onPickFromCaptureWithCrop(uri, cropOptions)
    }

    fun onPickFromCaptureNoCrop() {
        takePhoto.onEnableCompress(CompressConfig.ofDefaultConfig(), true)
        takePhoto.setTakePhotoOptions(TakePhotoOptions.Builder().setCorrectImage(true).create())
        val file = File(FileHelper.makeImageUrl(this))
        val uri = Uri.fromFile(file)
        takePhoto.onPickFromCapture(uri)
    }

    /**
     * 选择一张图片，裁剪
     */
    fun onPickSingle() {
        takePhoto.setTakePhotoOptions(TakePhotoOptions.Builder().setCorrectImage(true).create())
        takePhoto.onEnableCompress(CompressConfig.ofDefaultConfig(), true)
        val cropOptions = CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(true).create()
        // A multiple pick limited to 1, so a single image is chosen and then cropped square.
        takePhoto.onPickMultipleWithCrop(1, cropOptions)
    }

    fun onPickSingleNoCrop() {
        takePhoto.setTakePhotoOptions(TakePhotoOptions.Builder().setCorrectImage(true).create())
        // Luban compression with a max size of 1024 * 1024 * 2 = 2097152.
        takePhoto.onEnableCompress(CompressConfig.ofLuban(LubanOptions.Builder().setMaxSize(1024 * 1024 * 2).create()), true)
        takePhoto.onPickMultiple(1)
    }

    fun onPickMultipleNoCrop(limit: Int) {
        takePhoto.setTakePhotoOptions(TakePhotoOptions.Builder().setCorrectImage(true).create())
        takePhoto.onEnableCompress(CompressConfig.ofDefaultConfig(), true)
        takePhoto.onPickMultiple(limit)
    }

    fun onPickSingleNone(reqWidth: Int, reqHeight: Int, quality: Float, type: Int) {
        // These values are only stored in the fields for subclasses to read when the result
        // arrives; none of them is passed to TakePhoto.
        this.reqWidth = reqWidth
        this.reqHeight = reqHeight
        this.quality = quality
        this.type = type

        takePhoto.setTakePhotoOptions(TakePhotoOptions.Builder().setCorrectImage(true).create())
        // 不需要压缩
        takePhoto.onPickMultiple(1)
    }

    /**
     * Receives the picked or captured images; left empty so each subclass decides how to use them.
     */
    override fun takeSuccess(result: TResult?) {

    }

    override fun takeFail(result: TResult?, msg: String?) {

    }

    override fun takeCancel() {
    }
}
