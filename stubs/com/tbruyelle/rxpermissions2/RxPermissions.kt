// Stand-in for RxPermissions (not served here): request(...) asks the user for the permissions not yet
// granted, through a headless fragment, and answers true when all are granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    /**
     * The dialog opens as soon as request is called, not on subscription as in RxPermissions, and
     * the subject only passes on an answer given after subscribing.
     */
    fun request(vararg permissions: String): Observable<Boolean> {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            return Observable.just(true)
        }
        val fragment = PermissionsFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "RxPermissions").commitNow()
        fragment.requestPermissions(missing.toTypedArray(), 42)
        return fragment.result
    }

    class PermissionsFragment : Fragment() {
        val result: PublishSubject<Boolean> = PublishSubject.create()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            requireFragmentManager().beginTransaction().remove(this).commit()
            result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            result.onComplete()
        }
    }
}
