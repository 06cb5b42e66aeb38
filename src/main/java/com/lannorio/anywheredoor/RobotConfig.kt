package com.lannorio.anywheredoor

/**
 * The words the robot says in the app's call flows.
 */
object RobotConfig {
    /** What the robot announces while a visitor rings. */
    fun getKnockMessage(name: String): String = "${name}在敲门，请开门"
}
