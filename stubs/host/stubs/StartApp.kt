// The app's start under Robolectric (scripts/start.sh runs it; see README): the REST replacement
// starts in this process, the host binds the stand-ins and launches the manifest's launcher
// activity, then keeps the app running for start.seconds, saving each screen shown under
// target/screens. mosquitto is started by the script.
package stubs

import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val cloud = DeviceCloudServer(URI(System.getProperty("anywheredoor.server")).port)
        // start.guests: the guests the server holds for a new device, "name:role,..." (role 1 = family)
        System.getProperty("start.guests", "").split(',').filter { it.contains(':') }.forEach {
            cloud.seedGuests.add(it.substringBefore(':') to it.substringAfter(':').toInt())
        }
        val host = Host()
        host.screens = File("target/screens").apply { deleteRecursively() }
        host.launch()
        host.run(10_000) { cloud.devices.isNotEmpty() }
        host.run(3_000) // the MQTT service subscribes two seconds after it connects
        cloud.devices.keys.forEach {
            println("device $it: publish calls to devices/$it/rooms/notify, read devices/$it/rooms/report")
        }
        host.run(System.getProperty("start.seconds", "60").toLong() * 1000)
        host.screenshot("last")
        cloud.stop()
    }
}
