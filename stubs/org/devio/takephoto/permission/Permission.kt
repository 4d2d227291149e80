// Stand-in for TakePhoto's permission handling (org.devio.takephoto, not served here): each TakePhoto call
// goes through a proxy that asks the InvokeListener first; a call whose permissions are missing is held
// back (WAIT) while they are requested, and runs once they are granted.
package org.devio.takephoto.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.devio.takephoto.app.TakePhoto
import org.devio.takephoto.model.InvokeParam
import org.devio.takephoto.model.TContextWrap

interface InvokeListener {
    fun invoke(invokeParam: InvokeParam): PermissionManager.TPermissionType
}

object PermissionManager {
    private const val REQUEST_CODE = 2000

    /**
     * Only these four answers exist here, whereas the library also reports when just the camera or
     * just storage was denied.
     */
    enum class TPermissionType { GRANTED, DENIED, WAIT, NOT_NEED }

    /** Capture needs the camera; picking needs storage below Android 13. Missing ones are requested. */
    @JvmStatic
    fun checkPermission(contextWrap: TContextWrap, method: Method): TPermissionType {
        val needed = when {
            method.name.startsWith("onPickFromCapture") -> listOf(Manifest.permission.CAMERA)
            method.name.startsWith("onPick") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            else -> return TPermissionType.NOT_NEED
        }
        val activity = contextWrap.activity
        val missing = needed.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            return TPermissionType.GRANTED
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        return TPermissionType.WAIT
    }

    /** An answer to another request leaves the held-back call waiting. */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): TPermissionType = when {
        requestCode != REQUEST_CODE -> TPermissionType.WAIT
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } -> TPermissionType.GRANTED
        else -> TPermissionType.DENIED
    }

    @JvmStatic
    fun handlePermissionsResult(activity: Activity, type: TPermissionType, invokeParam: InvokeParam?, listener: TakePhoto.TakeResultListener) {
        when (type) {
            TPermissionType.GRANTED -> invokeParam?.let { it.method.invoke(it.proxy, *(it.args ?: emptyArray())) }
            TPermissionType.DENIED -> listener.takeFail(null, "权限被拒绝")
            else -> Unit
        }
    }
}

class TakePhotoInvocationHandler private constructor(private val listener: InvokeListener) : InvocationHandler {
    private var delegate: TakePhoto? = null

    companion object {
        @JvmStatic
        fun of(listener: InvokeListener) = TakePhotoInvocationHandler(listener)
    }

    fun bind(delegate: TakePhoto): Any {
        this.delegate = delegate
        return Proxy.newProxyInstance(delegate.javaClass.classLoader, delegate.javaClass.interfaces, this)
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val type = listener.invoke(InvokeParam(proxy, method, args))
        if (type != PermissionManager.TPermissionType.GRANTED && type != PermissionManager.TPermissionType.NOT_NEED) {
            return null
        }
        return method.invoke(delegate, *(args ?: emptyArray()))
    }
}
