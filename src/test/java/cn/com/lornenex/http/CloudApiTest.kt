/*
 * Tests the device's cloud API under Robolectric against the TestHosts.cloud server. It covers
 * registration and token login, the guest calls, paged call records, the failure paths of the
 * callbacks, and log upload. Before each test the cached token is cleared and DeviceManager.init
 * must call back within 10 s. The tests check both the callback values and the server's own
 * counters and stored data.
 */
package cn.com.lornenex.http

import cn.com.lornenex.devicemanager.DeviceManager
import cn.com.lornenex.storage.PrefsManager
import com.lannorio.anywheredoor.TestHosts
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudApiTest {
    private val cloud = TestHosts.cloud

    @Before
    fun freshDevice() {
        // These are the package's cached login; clearing them makes the next authorised call log
        // in first.
        accessToken = null
        accessExpire = 0
        TestHosts.giveDeviceAnId()
        val done = CountDownLatch(1)
        DeviceManager.init(RuntimeEnvironment.getApplication()) { done.countDown() }
        // await returns false on timeout, which fails the setup instead of running a test on a
        // device that was never initialised.
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun registersOnceThenLogsInForAToken() {
        // The stored device id indexes the server's device map, and the sign and duid kept in
        // PrefsManager must be the ones the server issued.
        val device = cloud.devices[PrefsManager.deviceId.toInt()]!!
        assertEquals(device.sign, PrefsManager.sign)
        assertEquals(device.duid, PrefsManager.duid)

        val registered = cloud.registerCount
        var again = false
        // again is asserted right after the call without waiting, so a second init must call back
        // at once and must not register again.
        DeviceManager.init(RuntimeEnvironment.getApplication()) { again = true }
        assertTrue(again)
        assertEquals(registered, cloud.registerCount)

        val logins = cloud.loginCount
        var list: BrunoxApi.ListGuestResponse? = null
        // The first authorised call logs in once, and a freshly registered device has no guests.
        runBlocking { BrunoxApi.getApiDeviceV1Guest(onOk = { list = it }) }
        assertEquals(0, list!!.list.size)
        assertEquals(logins + 1, cloud.loginCount)
        // the token is kept until it expires
        runBlocking { BrunoxApi.getApiDeviceV1Guest() }
        assertEquals(logins + 1, cloud.loginCount)
        // A zero expiry makes the cached token count as expired, so the next call logs in again
        // and the count goes from logins + 1 to logins + 2.
        accessExpire = 0
        runBlocking { BrunoxApi.getApiDeviceV1Guest() }
        assertEquals(logins + 2, cloud.loginCount)
    }

    @Test
    fun guestIsCreatedListedRenamedGivenAPasswordAndDeleted() = runBlocking {
        var created: BrunoxApi.GuestResponse? = null
        BrunoxApi.postApiDeviceV1Guest(BrunoxApi.AddGuestRequest("王阿姨", 0u, "12345678"), onOk = { created = it })
        val guest = created!!
        // The server assigns the room id, and it must not be 0.
        assertNotEquals(0u, guest.roomId)

        var listed: BrunoxApi.ListGuestResponse? = null
        BrunoxApi.getApiDeviceV1Guest(onOk = { listed = it })
        // Compares whole response objects, so the listed guest must equal the one creation
        // returned, field by field.
        assertEquals(listOf(guest), listed!!.list)

        var renamed: BrunoxApi.GuestResponse? = null
        BrunoxApi.putApiDeviceV1GuestWithId(BrunoxApi.UpdateGuestRequest(guest.guestId, "王奶奶", 1u), onOk = { renamed = it })
        assertEquals("王奶奶", renamed!!.name)
        assertEquals(1u, renamed!!.role)

        var passwordSet = false
        BrunoxApi.postApiDeviceV1GuestWithIdPassword(BrunoxApi.ChangePasswordRequest(guest.guestId, "87654321"), onOk = { passwordSet = true })
        assertTrue(passwordSet)
        val device = cloud.devices[PrefsManager.deviceId.toInt()]!!
        // The password is checked in the server's stored guest, because the success callback of
        // the password call carries nothing to compare.
        assertEquals("87654321", device.guests[guest.guestId.toInt()]!!.password)

        var deleted = false
        BrunoxApi.deleteApiDeviceV1GuestWithId(BrunoxApi.DeleteGuestRequest(guest.guestId), onOk = { deleted = true })
        assertTrue(deleted)
        assertTrue(device.guests.isEmpty())
    }

    @Test
    fun callRecordsArePagedByNextId() = runBlocking {
        val deviceId = PrefsManager.deviceId.toInt()
        val guest = cloud.addGuest(deviceId, "李叔叔", 0)
        // Three records with durations 60, 61 and 62, whose times rise by one second each.
        repeat(3) { cloud.addCallRecord(deviceId, guest, 3, 60 + it, 1_700_000_000 + it) }

        var first: BrunoxApi.CallRecordResponse? = null
        BrunoxApi.getApiDeviceV1CallRecord(nextId = null, limit = 2, onOk = { first = it })
        assertEquals(2, first!!.items.size)
        assertTrue(first!!.hasMore)
        var second: BrunoxApi.CallRecordResponse? = null
        BrunoxApi.getApiDeviceV1CallRecord(nextId = first!!.nextId.toInt(), limit = 2, onOk = { second = it })
        // The second page holds only duration 60, the oldest record, so pages come newest first:
        // 62 and 61, then 60 with hasMore false.
        assertEquals(listOf(60), second!!.items.map { it.duration })
        assertTrue(!second!!.hasMore)
    }

    @Test
    fun failuresReachOnFailAndEventuallyRunsOnce() = runBlocking {
        // an error envelope: the guest does not exist
        val fails = mutableListOf<String?>()
        var eventually = 0
        // onOk throws, so a reported success fails the test; the error envelope's message must
        // reach onFail, and eventually must run exactly once.
        BrunoxApi.putApiDeviceV1GuestWithId(BrunoxApi.UpdateGuestRequest(999999u, "x", 0u),
            onOk = { throw AssertionError("no such guest") }, onFail = { fails += it }, eventually = { eventually++ })
        assertEquals(listOf<String?>("guest not found"), fails)
        assertEquals(1, eventually)

        // HTTP 401: the login is refused, so the request goes out without a token and is refused too,
        // which is reported once
        PrefsManager.sign = "forged"
        accessToken = null
        fails.clear()
        eventually = 0
        BrunoxApi.getApiDeviceV1Guest(onOk = { throw AssertionError("not logged in") }, onFail = { fails += it }, eventually = { eventually++ })
        assertEquals(1, fails.size)
        // The single failure text must carry 40100 from the refused request.
        assertTrue(fails.single()!!.contains("40100"))
        assertEquals(1, eventually)

        // the server is down
        cloud.stop()
        // finally brings the server back up even when an assertion fails, so the tests that follow
        // see a running server.
        try {
            fails.clear()
            eventually = 0
            BrunoxApi.getApiDeviceV1Update(onOk = { throw AssertionError("server down") }, onFail = { fails += it }, eventually = { eventually++ })
            assertEquals(1, fails.size)
            assertEquals(1, eventually)

            // a POST fails on sending its body, before any answer
            accessToken = "token"
            // A present token with the largest expiry means no login is tried, so the only failure
            // comes from the POST itself.
            accessExpire = Int.MAX_VALUE
            // Runs both the typed wrapper and the raw sendApiRequest without auth; each must
            // report exactly one failure and run eventually once.
            for (post in listOf<suspend () -> Unit>(
                { BrunoxApi.postApiDeviceV1Guest(BrunoxApi.AddGuestRequest("x", 0u, "1"), onFail = { fails += it }, eventually = { eventually++ }) },
                { sendApiRequest("/api/device/v1/guest", onFail = { fails += it }, eventually = { eventually++ }, method = "POST", needAuth = false) })) {
                fails.clear()
                eventually = 0
                post()
                assertEquals(1, fails.size)
                assertEquals(1, eventually)
            }
        } finally {
            cloud.up()
        }
    }

    @Test
    fun logUploadStoresTheFile() = runBlocking {
        // Fixed content, later compared byte for byte with what the server stored.
        val file = File.createTempFile("logs", ".zip").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4, 0, 13, 10, 45, 45)) }
        var answer: BrunoxApi.LogUploadResponse? = null
        var eventually = 0
        // The callbacks are passed by position: success, failure (which fails the test), then
        // eventually.
        postLogUploadRequest(file, { answer = it }, { throw AssertionError(it) }, { eventually++ })
        assertTrue(answer!!.success)
        // single fails when no stored upload, or more than one, has the returned file id.
        val upload = cloud.uploads.single { it.fileId == answer!!.fileId }
        assertEquals(file.name, upload.fileName)
        assertTrue(file.readBytes().contentEquals(upload.bytes))
        assertEquals(1, eventually)
    }
}
