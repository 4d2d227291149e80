/*
 * Looks up a device location through LocationManager and reports it through LocationGetListener.
 * initProvider must run first. getBestLocation then picks the best enabled fine-accuracy provider
 * and either answers at once with its last known fix or registers a main-looper update listener.
 * That listener answers on every later fix until unregisterLocationUpdaterListener removes it.
 */
package com.jalsafen.helper

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Description: 定位，取最佳可用定位源的位置
 */
class LocationProvider {

    interface LocationGetListener {
        fun getLocationInfo(location: Location?)
    }

    private var locationManager: LocationManager? = null
    private var updateListener: LocationListener? = null

    fun initProvider(context: Context) {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /** 最佳可用定位源的上次位置；没有时等下一次定位更新 */
    @SuppressLint("MissingPermission")
    fun getBestLocation(listener: LocationGetListener) {
        // Without initProvider the call just returns, and the listener is never called.
        val manager = locationManager ?: return
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        val provider = manager.getBestProvider(criteria, true)
        val last = provider?.let { manager.getLastKnownLocation(it) }
        // With no enabled provider the listener gets null at once, and a cached fix is delivered
        // without registering for updates.
        if (provider == null || last != null) {
            listener.getLocationInfo(last)
            return
        }
        val locationListener = LocationListener { listener.getLocationInfo(it) }
        updateListener = locationListener
        manager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper())
    }

    fun unregisterLocationUpdaterListener() {
        updateListener?.let { locationManager?.removeUpdates(it) }
        updateListener = null
    }
}
