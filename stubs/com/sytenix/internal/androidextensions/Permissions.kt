/* Stand-in for the mapping SDK's sensor permission check: fails while a needed permission is missing. */
package com.sytenix.internal.androidextensions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.sytenix.internal.jni.CoreSensorType

internal fun CoreSensorType.checkPermissions(context: Context): Result<Unit> {
    val needed = if (Build.VERSION.SDK_INT > 30) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
    else listOf(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)
    val missing = needed.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    return if (missing.isEmpty()) Result.success(Unit) else Result.failure(SecurityException("$this needs $missing"))
}
