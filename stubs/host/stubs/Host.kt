// The host's part of Android for the app under Robolectric (see README): what the system does on a
// device and Robolectric only records. It binds the robot's service stand-ins and paho's
// MqttService, installs the robot's service apps, gives the device an ANDROID_ID, permissions, a
// validated network, one external storage and sound playback, creates and shows each activity the
// app starts (a small task stack: CLEAR_TOP, finish, results), creates and starts each service the
// app starts, records other apps' activities, and saves PNGs of the screens.
package stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.IBinder
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import com.braririo.lib.action.manager.UnivCmdManager
import com.braririo.lib.action.MiboActivity
import com.braririo.lib.action.util.PackageChecker
import java.io.File
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities

class Host(val app: Application = RuntimeEnvironment.getApplication()) {
    val robot = RobotServiceStub()
    val voice = VoiceServiceStub()
    val camera = CameraServiceStub()
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    /** Where screenshots go; null: none are taken. */
    var screens: File? = null
    private var shot = 0
    private var lastShown: Activity? = null
    /** For each activity: the one that started it and the intent, to hand its result back. */
    private val callers = mutableMapOf<ActivityController<out Activity>, Pair<ActivityController<out Activity>, Intent>>()

    init {
        val sa = shadowOf(app)
        // as on Android: unbinding does not report a disconnection (a disconnection is a crash)
        sa.setUnbindServiceCallsOnServiceDisconnected(false)
        bind(ComponentName(RobotServiceStub.PKG, RobotServiceStub.CLS), robot)
        bind(ComponentName(VoiceServiceStub.PKG, VoiceServiceStub.CLS), voice)
        bind(ComponentName(CameraServiceStub.PKG, CameraServiceStub.CLS), camera)
        // the robot's service apps are installed on the robot
        for (pkg in listOf(RobotServiceStub.PKG, VoiceServiceStub.PKG, CameraServiceStub.PKG)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        val mqtt = startService(Intent(app, MqttService::class.java))!!
        bind(ComponentName(app, MqttService::class.java), mqtt.onBind(Intent()))

        sa.grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        // Every Host gives the same ANDROID_ID; a real device has its own.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // one external storage, holding the public Download folder (Robolectric keeps them apart)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        // a new process: the caches kept in statics start empty (FileProvider's roots, the SDK's
        // installed-package checks and its voice-command manager, which takes the first context)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        PackageChecker.reset()
        UnivCmdManager::class.java.getDeclaredField("mIsInit").apply { isAccessible = true }.set(UnivCmdManager.getInstance(), false)
        MiboActivity::class.java.getDeclaredField("sLiveCount").apply { isAccessible = true }.set(null, 0)
        // the device plays every sound it is given (the ringtone, the app's clips): each lasts 3 s. A sound
        // that plays on past its end (a loop) has its next end scheduled twice, by the restart and by the
        // shadow's handler; the first goes, or the ends double each time and the looper never catches up
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(3000, 0).apply {
                scheduleEventAtOffset(3000) { _, smp -> if (smp.isReallyPlaying) smp.handler.removeMessages(1) }
            }
        }
    }

    /** What a bindService to the component (by an explicit intent, as the callers bind) is connected to. */
    fun bind(component: ComponentName, binder: IBinder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        startActivity(intent)
        step()
        return top!!
    }

    val top: Activity? get() = activities.lastOrNull()?.get()

    /** Runs the main looper for ms of (fake) time, then does what the app asked the host for. */
    fun step(ms: Long = 100) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        var more = true
        while (more) {
            more = false
            val sa = shadowOf(app)
            sa.nextStartedService?.let { startService(it); more = true }
            sa.nextStartedActivity?.let { startActivity(it); more = true }
            activities.toList().filter { it.get().isFinishing }.forEach { finish(it); more = true }
            ShadowLooper.idleMainLooper()
        }
        val shown = top
        if (shown != null && shown !== lastShown) {
            lastShown = shown
            screenshot()
        }
    }

    /** Runs for ms of real time, the main looper's clock keeping pace with it. */
    fun run(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            step(maxOf(now - last, 10))
            last = now
            if (until()) return true
            Thread.sleep(20)
        }
        return until()
    }

    private var startId = 0

    fun startService(intent: Intent): Service? {
        // another package's service (the robot's) is the system's to run: the stand-ins answer its binding
        if (intent.component!!.packageName != app.packageName) return null
        val cls = intent.component!!.className
        val controller = services.getOrPut(cls) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(cls) as Class<Service>, intent).create()
        }
        // startId is counted across every service here; Android counts it per service.
        controller.withIntent(intent).startCommand(0, ++startId)
        return controller.get()
    }

    /** Started activities of other apps (an installer, a viewer): recorded, not run. */
    val external = mutableListOf<Intent>()

    @Suppress("UNCHECKED_CAST")
    fun startActivity(intent: Intent) {
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
        // An intent nothing resolves is only recorded here, where Android's startActivity throws
        // ActivityNotFoundException.
        if (component == null || component.packageName != app.packageName) {
            external += intent
            return
        }
        val cls = component.className
        val existing = activities.indexOfLast { it.get().javaClass.name == cls }
        // Only CLEAR_TOP is honoured, and the existing activity always gets onNewIntent; Android
        // finishes and recreates a standard-mode activity unless SINGLE_TOP is also set, and it
        // honours SINGLE_TOP and other flags.
        if (existing >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            activities.drop(existing + 1).reversed().forEach { it.get().finish(); finish(it) }
            activities[existing].newIntent(intent)
            return
        }
        val caller = activities.lastOrNull()
        caller?.let { if (!it.get().isFinishing) it.pause() }
        val controller = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
        caller?.let { if (!it.get().isFinishing) it.stop() }
        activities.add(controller)
        if (caller != null) callers[controller] = caller to intent
    }

    private fun finish(controller: ActivityController<out Activity>) {
        val wasTop = activities.lastOrNull() === controller
        activities.remove(controller)
        // one under the top is already stopped: it only goes on to destroy
        if (wasTop) controller.pause().stop()
        controller.destroy()
        val (caller, intent) = callers.remove(controller) ?: (null to null)
        if (caller != null && caller in activities) {
            val finished = shadowOf(controller.get())
            // only an activity started for a result gets one
            runCatching { shadowOf(caller.get()).receiveResult(intent, finished.resultCode, finished.resultIntent) }
        }
        if (wasTop) activities.lastOrNull()?.let { it.restart().resume() }
    }

    fun screenshot(name: String = top?.javaClass?.simpleName ?: "none"): File? {
        val dir = screens ?: return null
        val activity = top ?: return null
        val root: View = activity.window.decorView
        val width = 720
        val height = 1280
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        dir.mkdirs()
        val file = File(dir, String.format("%02d-%s.png", ++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
