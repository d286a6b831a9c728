// Stand-in for the AMap location SDK (com.amap.api.location). The served SDK (com.amap.api:location 5.5.0, the last
// without privacy calls) loads under Robolectric but never answered the listener (started with a simulated GPS fix,
// waited 10 s; it locates through AMap's own service and servers), and its option has isNeedAddress/setNeedAddress,
// which the code's `needAddress` does not resolve to. This client answers from the device instead: the newest last
// known fix of the providers the mode allows (LocationManager) and, with needAddress, the city from Android's
// Geocoder. Android's Address has no adcode/citycode: they come from its extras "adCode"/"cityCode" when the geocoder
// gives them. Under Robolectric a test gives the fix (ShadowLocationManager.simulateLocation) and the geocoder's
// answer (see getGeocoder).
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.Locale

class AMapLocationClient(context: Context) {
    private val mContext = context.applicationContext
    private val mHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private var mOption = AMapLocationClientOption()
    private var mListener: AMapLocationListener? = null

    fun setLocationListener(listener: AMapLocationListener) {
        mListener = listener
    }

    fun setLocationOption(option: AMapLocationClientOption?) {
        if (option != null) {
            mOption = option
        }
    }

    /** Answers the listener once, later on the caller's thread (the app asks for one fix: isOnceLocation). */
    fun startLocation() {
        mHandler.post {
            val location = locate()
            mListener?.onLocationChanged(location)
        }
    }

    private fun locate(): AMapLocation {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { mContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) {
            return AMapLocation.failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限")
        }
        val manager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = when (mOption.locationMode) {
            AMapLocationClientOption.AMapLocationMode.Device_Sensors -> listOf(LocationManager.GPS_PROVIDER)
            AMapLocationClientOption.AMapLocationMode.Battery_Saving -> listOf(LocationManager.NETWORK_PROVIDER)
            AMapLocationClientOption.AMapLocationMode.Hight_Accuracy -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        }
        val fix = providers.mapNotNull {
            try {
                manager.getLastKnownLocation(it)
            } catch (e: RuntimeException) { // no such provider, or no permission
                null
            }
        }.maxByOrNull { it.time } ?: return AMapLocation.failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位失败，没有可用的位置")
        val location = AMapLocation(fix)
        if (mOption.needAddress) {
            val address = try {
                if (Geocoder.isPresent()) getGeocoder(mContext).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull() else null
            } catch (e: IOException) {
                null
            }
            val city = address?.locality ?: address?.adminArea
            if (address == null || city.isNullOrEmpty()) {
                return AMapLocation.failure(AMapLocation.ERROR_CODE_FAILURE_REGEO, "逆地理编码失败")
            }
            location.city = city
            location.adCode = address.extras?.getString("adCode") ?: ""
            location.cityCode = address.extras?.getString("cityCode") ?: ""
        }
        return location
    }

    companion object {
        private var sGeocoder: Geocoder? = null
        private var sGeocoderContext: Context? = null

        // ---- host side (stand-in only) ----
        /** The device's geocoder that fixes are resolved with, one per application as the system's: tests give it
         *  addresses through Robolectric's ShadowGeocoder. */
        @JvmStatic
        fun getGeocoder(context: Context): Geocoder {
            val app = context.applicationContext
            if (sGeocoderContext !== app) {
                sGeocoder = Geocoder(app, Locale.CHINA)
                sGeocoderContext = app
            }
            return sGeocoder!!
        }
    }
}

class AMapLocationClientOption {
    var needAddress = true
    var locationMode = AMapLocationMode.Hight_Accuracy
    var isOnceLocation = false
    var isOnceLocationLatest = false

    enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }
}

interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}

/** A fix; errorCode 0 when it succeeded (the non-zero codes are this stand-in's own). */
class AMapLocation(location: Location) : Location(location) {
    var errorCode = 0
    var errorInfo = "success"
    var city = ""
    var adCode = ""
    var cityCode = ""

    companion object {
        const val ERROR_CODE_FAILURE_LOCATION = 6
        const val ERROR_CODE_FAILURE_REGEO = 7
        const val ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12

        internal fun failure(code: Int, info: String) = AMapLocation(Location("lbs")).apply {
            errorCode = code
            errorInfo = info
        }
    }
}
