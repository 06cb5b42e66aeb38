/*
 * Shows which family member has come home, taking the avatar and the name from the launching
 * Intent and showing the name followed by a fixed suffix. Missing extras fall back to a default
 * name, avatar_1 and id 0. The id is only logged, and the screen keeps no state beyond onCreate.
 */
package com.lannorio.anywheredoor

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shown when a family member rings (MqttBackgroundService, code 1): who has come home.
 */
class FamilyHomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AWD:FamilyHome"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_home)

        val contactName = intent.getStringExtra("contact_name") ?: "家人"
        val avatarRes = intent.getIntExtra("contact_avatar", R.drawable.avatar_1)
        val contactId = intent.getIntExtra("contact_id", 0)
        Log.d(TAG, "家人回家: $contactName, ID: $contactId")

        findViewById<ImageView>(R.id.ivContactAvatar).setImageResource(avatarRes)
        findViewById<TextView>(R.id.tvContactName).text = "${contactName}回家了"
    }
}
