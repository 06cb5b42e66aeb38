package com.braririo.lib.action

import android.os.Bundle
import android.os.Handler
import com.braririo.lib.action.act.Action

/** An action that completes at once, writing its name to the log (with the key's value it was started with). */
fun recording(log: MutableList<String>, name: String, key: String? = null) = object : Action() {
    override fun start(handler: Handler, bundle: Bundle?): Boolean {
        if (!super.start(handler, bundle)) return false
        // With a key this logs "name:value", e.g. "seen:cup"; a missing bundle or key gives
        // "name:null".
        log += if (key == null) name else "$name:${bundle?.getString(key)}"
        onComplete(null)
        return true
    }
}
