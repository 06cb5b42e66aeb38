/*
 * Drives the contacts screen end to end against the shared stub server. Each test seeds guests on
 * the server, launches the app through Host and clicks through views and dialogs. It then checks
 * both the server's record of the device and the JSON the app keeps in PrefsManager.contactsData.
 * The device getter links the two sides by looking the device up under the id the app stored after
 * registering. A predicate passed to host.run is asserted, so the test fails unless the condition
 * holds within the given milliseconds. host.step follows clicks that open an activity or post
 * work, before the next view is read.
 */
package com.lannorio.anywheredoor

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.lornenex.http.accessToken
import cn.com.lornenex.storage.PrefsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.DeviceCloudServer
import stubs.Host

/** Jobs 1-6 from the launcher: start-up, the contacts tab, add, edit, delete and share. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    /**
     * A single server serves the whole run (TestHosts creates it lazily once), so any state a test
     * changes here is seen by later tests.
     */
    private val cloud = TestHosts.cloud
    private lateinit var host: Host
    private lateinit var activity: ContactsActivity

    /**
     * Finds the server-side record of the device the app registered as, converting the app's
     * unsigned id to Int; the !! throws if the server holds no device under that id.
     */
    private val device: DeviceCloudServer.Device get() = cloud.devices[PrefsManager.deviceId.toInt()]!!

    /**
     * Each pair is a guest name and a role number. The launch counts as ready only once exactly
     * that many contact cards are shown, so start() with no pairs waits for an empty list.
     */
    private fun start(vararg guests: Pair<String, Int>) {
        // Cleared so the launch does not reuse a token left behind by an earlier test.
        accessToken = null
        cloud.seedGuests.addAll(guests)
        host = Host()
        activity = host.launch() as ContactsActivity
        assertTrue(host.run(10_000) { cards().size == guests.size })
    }

    /**
     * Seeds are added to the shared server, so they are removed after every test or later launches
     * would receive them too.
     */
    @After
    fun noSeeds() {
        cloud.seedGuests.clear()
    }

    /** The contact cards shown (the last item is the add card). */
    private fun cards(): List<View> {
        // Returns an empty list while the list view is not in the layout yet, so it can be polled
        // through host.run at any moment.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewContacts) ?: return emptyList()
        // Only children currently attached to the RecyclerView are read, and those without a name
        // view are dropped, which keeps the add card out of the count.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.tvName) != null }
    }

    /**
     * single fails the test if the name is missing or appears on more than one card.
     */
    private fun card(name: String) = cards().single { it.findViewById<TextView>(R.id.tvName).text == name }

    private fun storedContacts(): String = PrefsManager.contactsData

    @Test
    fun startUpMergesTheServersGuestsAndPushesNewPasswords() {
        // Role 0 and role 1 are expected to show the visitor and family labels below.
        start("王阿姨" to 0, "小明" to 1)
        // The sign the app saved must equal the one the server holds for this device.
        assertEquals(PrefsManager.sign, device.sign)
        assertTrue(host.services.containsKey(MqttBackgroundService::class.java.name))
        assertEquals("访客", card("王阿姨").findViewById<TextView>(R.id.tvIdentity).text)
        assertEquals("家人", card("小明").findViewById<TextView>(R.id.tvIdentity).text)
        // Waits until every guest on the server holds a password of exactly eight digits; none was
        // seeded with one.
        assertTrue(host.run(5_000) { device.guests.values.all { it.password?.matches(Regex("\\d{8}")) == true } })
        val passwords = device.guests.values.map { it.password }

        // a second start: no new registration, the contacts and their passwords stay
        val registered = cloud.registerCount
        // Finishing and stepping before relaunching makes the second launch go through start-up
        // again instead of returning to the same instance.
        activity.finish()
        host.step()
        activity = host.launch() as ContactsActivity
        assertTrue(host.run(10_000) { cards().size == 2 })
        // Extra time lets any late registration or password push land before the counts are
        // compared.
        host.run(500)
        assertEquals(registered, cloud.registerCount)
        assertEquals(passwords, device.guests.values.map { it.password })
        // Each server-side password must also appear in the locally stored contacts JSON.
        passwords.forEach { assertTrue(storedContacts().contains(it!!)) }
    }

    @Test
    fun withTheServerDownTheContactsComeFromTheDevice() {
        start("王阿姨" to 0)
        activity.finish()
        host.step()
        // From here the app cannot reach the server, so the one card can only come from local
        // storage.
        cloud.stop()
        try {
            activity = host.launch() as ContactsActivity
            assertTrue(host.run(5_000) { cards().size == 1 })
            assertEquals("王阿姨", cards()[0].findViewById<TextView>(R.id.tvName).text)

            // a contact added meanwhile is kept on the device
            activity.findViewById<Button>(R.id.btnAdd).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.etContactName).setText("张三")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The add reports its outcome in a toast, matched only by its prefix; the relaunch
            // below then shows the new contact was kept locally.
            assertTrue(host.run(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("保存到云端") == true })
            activity.finish()
            host.step()
            activity = host.launch() as ContactsActivity
            assertTrue(host.run(5_000) { cards().size == 2 })
        } finally {
            // Restarted in finally so a failed assertion cannot leave the shared server down for
            // other tests.
            cloud.up()
        }
    }

    @Test
    fun aRecreatedScreenStillShowsItsContacts() {
        start("王阿姨" to 0)
        // Recreating replaces the activity instance, so the field is re-read from host.top before
        // the list is checked again.
        host.activities.last().recreate()
        activity = host.top as ContactsActivity
        assertTrue(host.run(10_000) { cards().size == 1 })
    }

    @Test
    fun addContactSavesLocallyAndOnTheServer() {
        start()
        activity.findViewById<Button>(R.id.btnAdd).performClick()
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // an empty name is refused
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.step()
        assertEquals("请输入联系人姓名", ShadowToast.getTextOfLatestToast())
        // The refused dialog added nothing, so the list stays empty.
        assertEquals(0, cards().size)

        activity.findViewById<Button>(R.id.btnAdd).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etContactName).setText("张三")
        dialog.findViewById<RadioButton>(R.id.radioFamily).isChecked = true
        // the avatar opens AvatarSelectionActivity; picking one returns it to the dialog
        dialog.findViewById<ImageView>(R.id.selectedAvatar).performClick()
        host.step()
        val picker = host.top as AvatarSelectionActivity
        val grid = picker.findViewById<GridView>(R.id.gridAvatarSelection)
        // Clicks the fifth grid cell. This must close the picker and put the drawable from
        // avatarResources[4] into the still-open dialog, which sameAs compares pixel by pixel.
        grid.adapter.getView(4, null, grid).performClick()
        host.step()
        assertTrue(host.top is ContactsActivity)
        val picked = (dialog.findViewById<ImageView>(R.id.selectedAvatar).drawable as BitmapDrawable).bitmap
        assertTrue(picked.sameAs((activity.getDrawable(activity.avatarResources[4]) as BitmapDrawable).bitmap))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(host.run(5_000) { device.guests.values.any { it.name == "张三" } })
        // Nothing was seeded, so the new contact is the server's only guest; its role 1 comes from
        // the family radio button.
        val guest = device.guests.values.single()
        assertEquals(1, guest.role)
        // The stored JSON wraps each id in an object with a data field, so these substring checks
        // match that exact shape with the ids the server assigned.
        assertTrue(host.run(5_000) { storedContacts().contains("\"guestId\":{\"data\":${guest.id}}") })
        assertTrue(storedContacts().contains("\"roomId\":{\"data\":${guest.roomId}}"))
        assertEquals("家人", card("张三").findViewById<TextView>(R.id.tvIdentity).text)
    }

    @Test
    fun editContactIsShownAndSentToTheServer() {
        start("王阿姨" to 0)
        card("王阿姨").findViewById<Button>(R.id.btnEdit).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.etContactName)
        assertEquals("王阿姨", name.text.toString())
        // The seeded role 0 must preselect the guest radio button.
        assertTrue(dialog.findViewById<RadioButton>(R.id.radioGuest).isChecked)
        name.setText("王奶奶")
        dialog.findViewById<RadioButton>(R.id.radioFamily).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.run(5_000) { device.guests.values.single().name == "王奶奶" })
        assertEquals(1, device.guests.values.single().role)
        // Lets the list redraw with the edited name before the card is looked up by it.
        host.step()
        assertEquals("家人", card("王奶奶").findViewById<TextView>(R.id.tvIdentity).text)
    }

    @Test
    fun deleteInManageModeRemovesTheContactHereAndOnTheServer() {
        start("王阿姨" to 0, "小明" to 1)
        // Manage mode is what makes each card's delete button visible; the confirmation dialog
        // that follows the click is accepted with its positive button.
        activity.findViewById<Button>(R.id.btnManage).performClick()
        host.step()
        val delete = card("王阿姨").findViewById<Button>(R.id.btnDelete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.run(5_000) { cards().size == 1 })
        assertEquals(listOf("小明"), device.guests.values.map { it.name })
        // The deleted contact must be gone from the local JSON too, not only from the server and
        // the list.
        assertTrue(!storedContacts().contains("王阿姨"))
    }

    @Test
    fun shareShowsTheRoomThePasswordAndAQrCodeOfTheVisitLink() {
        start("王阿姨" to 0)
        // The share screen is opened only after the server holds the guest's password, which the
        // screen must display.
        assertTrue(host.run(5_000) { device.guests.values.single().password != null })
        val guest = device.guests.values.single()
        card("王阿姨").findViewById<Button>(R.id.btnShare).performClick()
        host.step()
        val share = host.top as ShareActivity
        assertTrue(share.findViewById<TextView>(R.id.tvRoomNumber).text.contains(guest.roomId.toString()))
        assertTrue(share.findViewById<TextView>(R.id.tvAccessPassword).text.contains(guest.password!!))
        // The instruction text must include the visit base URL string resource, and a QR bitmap
        // must have been rendered into the image view.
        assertTrue(share.findViewById<TextView>(R.id.shareInstruction).text.contains(share.getString(R.string.visit_prod_base_url)))
        assertNotNull((share.findViewById<ImageView>(R.id.ivQRCode).drawable as BitmapDrawable).bitmap)
    }
}
