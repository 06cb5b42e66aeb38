// Runs the SDK's examples (examples/) under Robolectric with the robot stand-ins, as a robot would
// host them, and prints what the robot was told. README: "The robot SDK's examples".
package stubs

import android.content.Intent
import com.example.robotapp.GreeterActivity
import com.example.robotapp.HelloRobot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunExamples {
    @Test
    fun helloRobot() {
        val host = Host()
        val hello = HelloRobot(host.app)
        host.run(3_000) { host.robot.motions.isNotEmpty() }
        host.robot.touch(1)
        host.run(1_000) { host.robot.spoken.size == 2 }
        println("HelloRobot: said ${host.robot.spoken}, played ${host.robot.motions}")
        hello.release()
    }

    @Test
    fun greeterActivity() {
        val host = Host()
        host.startActivity(Intent(host.app, GreeterActivity::class.java))
        host.run(5_000) { host.robot.requestedSensors() != 0 }
        host.robot.touch(1)
        host.run(3_000) { host.robot.spoken.size == 2 }
        println("GreeterActivity: said ${host.robot.spoken}, played ${host.robot.motions}")
        host.top?.finish()
        host.step()
    }
}
