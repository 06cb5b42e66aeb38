package com.braririo.lib.action

import android.os.Bundle
import android.os.Handler
import com.braririo.lib.action.act.Action

/** An action that completes at once, writing its name to the log. */
fun recording(log: MutableList<String>, name: String) = object : Action() {
    override fun start(handler: Handler, bundle: Bundle?): Boolean {
        if (!super.start(handler, bundle)) return false
        log += name
        onComplete(null)
        return true
    }
}
