package com.lannorio.anywheredoor

import android.provider.Settings
import java.net.URI
import org.robolectric.RuntimeEnvironment
import stubs.DeviceCloudServer

/** The REST replacement the app's SERVER setting points at, started once for all tests. */
object TestHosts {
    /**
     * Lazy, so one server serves every test in the JVM. The property must be a URI with a port;
     * without one, URI.port gives -1.
     */
    val cloud: DeviceCloudServer by lazy {
        DeviceCloudServer(URI(System.getProperty("anywheredoor.server")).port)
    }

    /** A device has an ANDROID_ID; Robolectric's settings start without one. */
    fun giveDeviceAnId(id: String = "a1b2c3d4e5f60718") {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)
    }
}
