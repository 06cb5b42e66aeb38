/*
 * Inflates each generated view binding from the app's layouts under Robolectric and checks that
 * every root is present. A binding throws while inflating when one of its bound views is absent,
 * so a broken layout fails inside the list rather than at the null check.
 */
package com.lannorio.anywheredoor

import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.lannorio.anywheredoor.databinding.ActivityRobotControlBinding
import com.lannorio.anywheredoor.databinding.ActivityShareBinding
import com.lannorio.anywheredoor.databinding.DialogAddContactBinding
import com.lannorio.anywheredoor.databinding.FragmentCallHistoryBinding
import com.lannorio.anywheredoor.databinding.FragmentContactsBinding
import com.lannorio.anywheredoor.databinding.ItemAddContactBinding
import com.lannorio.anywheredoor.databinding.ItemAvatarGridBinding
import com.lannorio.anywheredoor.databinding.ItemAvatarSelectionBinding
import com.lannorio.anywheredoor.databinding.ItemCallRecordBinding
import com.lannorio.anywheredoor.databinding.ItemContactCardBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each binding finds every view it binds in its layout (a missing one throws). */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    @Test
    fun everyBindingInflatesFromItsLayout() {
        val context = RuntimeEnvironment.getApplication()
        // Sets the app theme before any inflation, so theme attributes in the layouts can resolve.
        context.setTheme(R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        // Every binding is inflated while the list is built, so the first failing layout ends the
        // test before forEach runs.
        listOf(
            ActivityShareBinding.inflate(inflater).root,
            DialogAddContactBinding.inflate(inflater).root,
            FragmentCallHistoryBinding.inflate(inflater).root,
            FragmentContactsBinding.inflate(inflater).root,
            ItemAddContactBinding.inflate(inflater).root,
            ItemAvatarGridBinding.inflate(inflater).root,
            ItemAvatarSelectionBinding.inflate(inflater).root,
            ItemCallRecordBinding.inflate(inflater).root,
            ItemContactCardBinding.inflate(inflater).root,
            ActivityRobotControlBinding.inflate(inflater).root
        ).forEach { assertNotNull(it) }
    }
}
