/*
 * Hosts a two-tab screen, contacts and call history, and keeps a contact list in step with local
 * storage and the server. onCreate loads the avatar drawables and builds the tabs. Once the
 * DeviceManager callback fires, it loads contacts from PrefsManager, starts a cloud sync through
 * BrunoxApi, and starts the MQTT service. Add, edit and delete dialogs change contactsList, write
 * it back as JSON, push it to ContactsFragment, and send the change to the server in background
 * coroutines. Avatar choices come back from AvatarSelectionActivity through onActivityResult,
 * keyed by request code into the add or edit dialog state. Call records are kept apart in their
 * own SharedPreferences file.
 */
package com.lannorio.anywheredoor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import cn.com.lornenex.devicemanager.DeviceManager
import cn.com.lornenex.http.BrunoxApi
import cn.com.lornenex.storage.PrefsManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lannorio.anywheredoor.analytics.RybbitTracker
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContactsActivity : AppCompatActivity() {

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var tvTitle: TextView

    /**
     * The in-memory contact list that every dialog, merge and lookup reads and writes; after each
     * change it is handed to contactsFragment.updateContacts and usually saved as JSON through
     * saveContactsToLocal.
     */
    internal val contactsList = mutableListOf<Contact>()
    private lateinit var pagerAdapter: ContactsPagerAdapter
    private lateinit var callHistoryFragment: CallHistoryFragment
    internal lateinit var contactsFragment: ContactsFragment
    
    /**
     * Read by the tab listener to keep the user on the contacts tab; only toggleManageMode flips
     * it.
     */
    var isManageMode = false

    // Rybbit Debug ContactsActivity
    internal val tracker = RybbitTracker(this)

    companion object {
        private const val TAG = "AWD:CONTACTS"
        // The two request codes tell onActivityResult whether a picked avatar belongs to the add
        // dialog or the edit dialog, so each writes its own index and ImageView.
        private const val REQUEST_CODE_AVATAR_SELECTION = 1001
        private const val REQUEST_CODE_EDIT_AVATAR_SELECTION = 1002

        // A bridge from the companion object to the private saveEditedContact, which the companion
        // may call because it sits inside the class; it passes on the text field, radio group,
        // index and contact.
        fun handleContactDialogClick(text: EditText, group: RadioGroup, activity: ContactsActivity, index: Int, contact: Contact, dialog: DialogInterface, which: Int) =
            activity.saveEditedContact(text, group, index, contact)
    }



    // 对话框
    private var addContactDialog: AlertDialog? = null
    /**
     * Holds the last dialog shown; each show call overwrites the reference.
     */
    private var editContactDialog: AlertDialog? = null

    // 图标列表
    val avatarResources = mutableListOf<Int>()

    /**
     * The add dialog's avatar ImageView and its chosen index into avatarResources;
     * onActivityResult updates both when the picker returns.
     */
    private var selectedAvatarImageView: ImageView? = null
    private var currentSelectedIndex = 0
    /**
     * The same pair for the edit dialog, kept apart so the two dialogs never overwrite each
     * other's choice.
     */
    private var editCurrentSelectedIndex = 0
    private var editSelectedAvatarImageView: ImageView? = null
    private var editContactPosition = -1

    /**
     * initViews runs before DeviceManager.init, so contactsFragment already exists when the
     * callback loads and merges data and calls updateContacts on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)

        // 自动加载所有头像资源文件
        for (i in 1..40) {
            // Names run from avatar_1 to avatar_40 and absent ones are skipped, so list positions
            // close up. If avatar_3 is missing, index 2 holds avatar_4 and the list has 39
            // entries; every stored avatarIndex refers to this packed order.
            val drawableName = "avatar_$i"
            Log.d(TAG, "Loading $drawableName")
            // getIdentifier returns 0 when no drawable has that name, which is why 0 is filtered
            // out.
            val resId = resources.getIdentifier(drawableName, "drawable", packageName)
            if (resId != 0) {
                avatarResources.add(resId)
            }
        }

        lifecycleScope.launch {
            tracker.trackPageView("/contact", "通讯录")
        }

        // 设置UI
        initViews()

        // 初始化设备管理器
        // After a first registration the callback comes from an IO thread: the rest runs on the UI thread.
        DeviceManager.init(this) { runOnUiThread {
            // 设备管理器初始化完成后继续
            initData()
            startMqttBackgroundService()
            // 发送重置房间状态消息
            publishRoomResetMessage()
        } }
    }

    /**
     * Each of the three buttons gets a click handler that logs the click in a coroutine and then
     * acts. Each also gets a TouchDelegate on its parent that widens its touch area.
     */
    private fun initViews() {
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        tvTitle = findViewById(R.id.tvTitle)

        // 设置ViewPager2和TabLayout
        setupViewPager()

        // 添加按钮
        findViewById<Button>(R.id.btnAdd).apply {
            setOnClickListener { 
                // Track button click
                lifecycleScope.launch {
                    tracker.trackButtonClick("添加")
                }
                showAddContactDialog()
            }
            
            // 为添加按钮设置TouchDelegate扩大响应区域
            post {
                // Runs in post so the button has been laid out and getHitRect gives real bounds.
                // At density 3.0 the margin is 60 px, so a 100×50 px button answers touches over
                // 220×170 px.
                val parent = parent as android.view.View
                val hitRect = android.graphics.Rect()
                getHitRect(hitRect)
                val extraPaddingPx = (20 * this@ContactsActivity.resources.displayMetrics.density).toInt()
                hitRect.top -= extraPaddingPx
                hitRect.bottom += extraPaddingPx
                hitRect.left -= extraPaddingPx
                hitRect.right += extraPaddingPx
                parent.touchDelegate = android.view.TouchDelegate(hitRect, this)
            }
        }

        // 管理按钮
        findViewById<Button>(R.id.btnManage).apply {
            setOnClickListener { 
                // Track button click
                lifecycleScope.launch {
                    tracker.trackButtonClick("管理")
                }
                toggleManageMode()
            }
            
            // 为管理按钮设置TouchDelegate扩大响应区域
            post {
                val parent = parent as android.view.View
                val hitRect = android.graphics.Rect()
                getHitRect(hitRect)
                val extraPaddingPx = (20 * this@ContactsActivity.resources.displayMetrics.density).toInt()
                hitRect.top -= extraPaddingPx
                hitRect.bottom += extraPaddingPx
                hitRect.left -= extraPaddingPx
                hitRect.right += extraPaddingPx
                parent.touchDelegate = android.view.TouchDelegate(hitRect, this)
            }
        }

        // 设置按钮
        findViewById<Button>(R.id.btnSettings).apply {
            setOnClickListener {
                // Track button click
                lifecycleScope.launch {
                    tracker.trackButtonClick("设置")
                }
                val intent = Intent(this@ContactsActivity, SettingsActivity::class.java)
                startActivity(intent)
            }
            
            // 为设置按钮设置TouchDelegate扩大响应区域
            post {
                val parent = parent as android.view.View
                val hitRect = android.graphics.Rect()
                getHitRect(hitRect)
                val extraPaddingPx = (20 * this@ContactsActivity.resources.displayMetrics.density).toInt()
                hitRect.top -= extraPaddingPx
                hitRect.bottom += extraPaddingPx
                hitRect.left -= extraPaddingPx
                hitRect.right += extraPaddingPx
                parent.touchDelegate = android.view.TouchDelegate(hitRect, this)
            }
        }

    }

    /**
     * Local data is loaded first, so the list shows at once; the cloud sync that follows works
     * asynchronously and its merge replaces that list.
     */
    private fun initData() {
        // 先从本地加载数据
        loadContactsFromLocal()

        // 然后从云端同步数据
        syncContactsFromCloud()
    }

    /**
     * Parses the stored JSON list and rebuilds each contact with Contact.fromAvatarIndex against
     * the current avatarResources. If any rebuilt avatarRes differs from the stored one, it
     * rewrites storage. Empty storage leaves contactsList untouched. A parse failure is logged,
     * and the list may already be cleared by then.
     */
    private fun loadContactsFromLocal(updateUI: Boolean = true) {
        val contactsJson = PrefsManager.contactsData
        if (contactsJson.isNotEmpty()) {
            try {
                val gson = com.google.gson.Gson()
                val type = object : com.google.gson.reflect.TypeToken<List<Contact>>() {}.type
                val contacts: List<Contact> = gson.fromJson(contactsJson, type)
                contactsList.clear()
                
                // 修复头像资源映射问题
                var needsUpdate = false
                // An avatarIndex outside 0 until avatarResources.size becomes 0. With 40 avatars,
                // a stored index of 45 or -1 loads as avatar index 0.
                contacts.forEach { contact ->
                    Log.d(TAG, "加载本地联系人: ${contact.name}, roomId: ${contact.roomId}, guestId: ${contact.guestId}")
                    // 根据avatarIndex重新计算正确的avatarRes
                    val correctedContact = Contact.fromAvatarIndex(
                        contact.name, 
                        contact.identity, 
                        contact.avatarIndex.takeIf { it >= 0 && it < avatarResources.size } ?: 0,
                        contact.password, 
                        contact.guestId, 
                        contact.roomId,
                        avatarResources.toTypedArray()
                    )
                    
                    // 检查是否需要更新本地存储
                    if (contact.avatarRes != correctedContact.avatarRes) {
                        Log.d(TAG, "修复联系人头像: ${correctedContact.name}, 旧avatarRes: ${contact.avatarRes}, 新avatarRes: ${correctedContact.avatarRes}")
                        needsUpdate = true
                    }
                    
                    Log.d(TAG, "创建联系人: ${correctedContact.name}, avatarIndex: ${correctedContact.avatarIndex}, avatarRes: ${correctedContact.avatarRes}")
                    contactsList.add(correctedContact)
                }
                
                // 如果需要更新，保存修复后的数据
                if (needsUpdate) {
                    Log.d(TAG, "检测到头像资源需要更新，保存修复后的数据")
                    saveContactsToLocal()
                }
                
                // updateUI lets a caller reload without touching the fragment; the isInitialized
                // check avoids a lateinit exception before setupViewPager has run.
                if (updateUI && ::contactsFragment.isInitialized) {
                    // 更新Fragment中的联系人数据
                    contactsFragment.updateContacts(contactsList)
                }
                Log.d(TAG, "本地联系人数据已加载，共${contactsList.size}个联系人")
            } catch (e: Exception) {
                Log.e(TAG, "加载本地联系人数据失败: ${e.message}")
            }
        }
    }

    /**
     * The request starts on Dispatchers.IO. Each callback re-enters lifecycleScope, whose default
     * dispatcher is the main thread, so the handlers can touch views and contactsList. A
     * synchronous throw from the call is routed to syncContactsException the same way.
     */
    private fun syncContactsFromCloud() {
        // Runs off the main thread in the activity's scope, so it ends with the activity
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                BrunoxApi.getApiDeviceV1Guest(
                    onOk = { response ->
                        // 在主线程中处理数据
                        lifecycleScope.launch {
                            syncContactsSuccess(response)
                        }
                    },
                    onFail = { error ->
                        lifecycleScope.launch {
                            syncContactsFailure("$error")
                        }
                    }
                )
            } catch (e: Exception) {
                lifecycleScope.launch {
                    syncContactsException(e)
                }
            }
        }
    }

    /**
     * The cloud list decides which contacts exist. A local contact survives only if its guestId
     * appears in cloudContacts, keeping its avatar and password while name, identity and roomId
     * come from the cloud. Local entries with a null guestId never reach the map, so they drop
     * out. A guest with no local match gets a random unused avatar and a new password, which is
     * then sent to the server.
     */
    internal fun mergeCloudDataWithLocal(cloudContacts: List<BrunoxApi.GuestResponse>) {
        // 获取本地联系人数据
        val localContactsJson = PrefsManager.contactsData

        // Keyed by guestId; if two stored contacts share one, the later entry in the JSON wins.
        val localContactsMap = mutableMapOf<UInt, Contact>()

        // 解析本地数据
        if (localContactsJson.isNotEmpty()) {
            try {
                val gson = com.google.gson.Gson()
                val type = object : com.google.gson.reflect.TypeToken<List<Contact>>() {}.type
                val localContacts: List<Contact> = gson.fromJson(localContactsJson, type)

                // 将本地联系人按guestId映射
                localContacts.forEach { contact ->
                    contact.guestId?.let { guestId ->
                        localContactsMap[guestId] = contact
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析本地联系人数据失败: ${e.message}")
            }
        }

        // 合并云端数据与本地数据
        val mergedContacts = mutableListOf<Contact>()
        val usedAvatarIndices = mutableSetOf<Int>()
        
        // Output order follows cloudContacts. Only avatar indices of guests handled earlier in
        // that list count as used.
        cloudContacts.forEach { cloudGuest ->
            Log.d(TAG, "处理云端联系人: ${cloudGuest.name}, guestId: ${cloudGuest.guestId}, roomId: ${cloudGuest.roomId}, role: ${cloudGuest.role}")
            val localContact = localContactsMap[cloudGuest.guestId]
            
            if (localContact != null) {
                // 本地有该联系人，合并数据
                val identity = if (cloudGuest.role == 1u) "家人" else "访客"
                mergedContacts.add(
                    Contact(
                        name = cloudGuest.name,
                        identity = identity,
                        avatarIndex = localContact.avatarIndex,  // 使用本地头像索引
                        avatarRes = localContact.avatarRes,      // 使用本地头像资源
                        password = localContact.password,        // 使用本地密码
                        guestId = cloudGuest.guestId,            // 使用云端guestId
                        roomId = cloudGuest.roomId               // 使用云端roomId（重要！）
                    )
                )
                usedAvatarIndices.add(localContact.avatarIndex)
                Log.d(TAG, "使用本地头像: ${cloudGuest.name} - avatar索引${localContact.avatarIndex}")
            } else {
                // 本地没有该联系人，使用云端数据并随机分配头像
                val availableIndices = (0 until avatarResources.size).filterNot { usedAvatarIndices.contains(it) }
                val randomIndex = if (availableIndices.isNotEmpty()) {
                    availableIndices.random()
                } else {
                    (0 until avatarResources.size).random()
                }
                val randomAvatarRes = avatarResources[randomIndex]
                val identity = if (cloudGuest.role == 1u) "家人" else "访客"
                
                // 生成8位数的password
                val generatedPassword = (10000000..99999999).random(SecureRandom().asKotlinRandom()).toString()
                
                mergedContacts.add(
                    Contact(
                        name = cloudGuest.name,
                        identity = identity,
                        avatarIndex = randomIndex,               // 使用随机索引
                        avatarRes = randomAvatarRes,             // 使用随机头像资源
                        password = generatedPassword,            // 使用生成的8位数密码
                        guestId = cloudGuest.guestId,
                        roomId = cloudGuest.roomId               // 使用云端roomId（重要！）
                    )
                )
                usedAvatarIndices.add(randomIndex)
                Log.d(TAG, "随机分配头像: ${cloudGuest.name} - avatar索引${randomIndex}")
                
                // 将生成的password上传到云端
                CoroutineScope(Dispatchers.IO).launch {
                    updateCloudPassword(cloudGuest, generatedPassword)
                }
            }
        }

        // 更新当前联系人列表
        contactsList.clear()
        // The merged list replaces the in-memory one completely before it is saved and handed to
        // the fragment.
        contactsList.addAll(mergedContacts)
        
        // 记录处理结果
        if (localContactsJson.isEmpty()) {
            Log.d(TAG, "本地无数据，使用云端数据并随机分配头像")
        } else {
            Log.d(TAG, "本地有数据，用云端数据更新roomId等字段")
        }

        // 保存合并后的数据到本地
        saveMergedContactsToLocal(mergedContacts)
        
        // 加载完成后，更新Fragment中的联系人数据
        if (::contactsFragment.isInitialized) {
            contactsFragment.updateContacts(contactsList)
            Log.d(TAG, "Fragment联系人数据已更新，共${contactsList.size}个联系人")
        }
    }

    /**
     * Same write as saveContactsToLocal but for an explicit list; the merge calls it with
     * mergedContacts, which equals contactsList at that point.
     */
    private fun saveMergedContactsToLocal(contacts: List<Contact>) {
        try {
            val gson = com.google.gson.Gson()
            val json = gson.toJson(contacts)
            PrefsManager.contactsData = json
            Log.d(TAG, "合并后的联系人数据已保存到本地")
        } catch (e: Exception) {
            Log.e(TAG, "保存合并后的联系人数据失败: ${e.message}")
        }
    }

    /**
     * Serialises the whole contactsList and replaces the stored JSON; every add, edit, delete and
     * avatar repair ends here. Failures are only logged.
     */
    internal fun saveContactsToLocal() {
        try {
            val gson = com.google.gson.Gson()
            val json = gson.toJson(contactsList)
            PrefsManager.contactsData = json
            Log.d(TAG, "联系人数据已保存到本地")
        } catch (e: Exception) {
            Log.e(TAG, "保存联系人数据失败: ${e.message}")
        }
    }

    private fun setupViewPager() {
        // 创建Fragment; a recreated activity takes the ones the pager restored (tagged "f" + position)
        contactsFragment = supportFragmentManager.findFragmentByTag("f0") as? ContactsFragment ?: ContactsFragment()
        callHistoryFragment = supportFragmentManager.findFragmentByTag("f1") as? CallHistoryFragment ?: CallHistoryFragment()

        // 设置ViewPager2适配器
        pagerAdapter = ContactsPagerAdapter(this, contactsFragment, callHistoryFragment)
        // The adapter gets the same fragment instances held in the fields, so later calls such as
        // updateContacts and refreshCallHistory reach the pages on screen.
        viewPager.adapter = pagerAdapter
        
        // 禁用ViewPager2的滑动功能，只允许通过tab点击切换
        viewPager.isUserInputEnabled = false

        // 设置TabLayout与ViewPager2同步
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = pagerAdapter.getTabTitle(position)
        }.attach()

        // 监听tab切换
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // In manage mode, a switch away from contacts is undone by moving the pager back, and
            // the rest of the handler is skipped. toggleManageMode also makes the tab views
            // non-clickable.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // 处理tab选择
                if (isManageMode && (tab?.position != ContactsPagerAdapter.TAB_CONTACTS)) {
                    // 在管理模式下，只允许停留在通讯录tab
                    viewPager.setCurrentItem(ContactsPagerAdapter.TAB_CONTACTS, false)
                    return
                }
                
                // 获取添加和管理按钮
                val btnAdd = findViewById<Button>(R.id.btnAdd)
                val btnManage = findViewById<Button>(R.id.btnManage)
                
                when (tab?.position) {
                    ContactsPagerAdapter.TAB_CONTACTS -> {
                        tvTitle.text = "通讯录"
                        // 显示添加和管理按钮
                        btnAdd.visibility = android.view.View.VISIBLE
                        btnManage.visibility = android.view.View.VISIBLE
                        // 管理模式下保持添加按钮禁用
                        if (isManageMode) {
                            btnAdd.isEnabled = false
                            btnAdd.alpha = 0.5f
                        }
                    }
                    ContactsPagerAdapter.TAB_CALL_HISTORY -> {
                        tvTitle.text = "通话记录"
                        // 隐藏添加和管理按钮
                        btnAdd.visibility = android.view.View.GONE
                        btnManage.visibility = android.view.View.GONE

                        // 每次切换到通话记录tab时重新获取数据
                        callHistoryFragment.refreshCallHistory()
                        Log.d(TAG, "切换到通话记录tab，重新获取数据")
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        Log.d(TAG, "setupViewPager completed, contactsList size: ${contactsList.size}")
    }

    /**
     * The chosen avatar, name and identity become a new Contact with a null guestId. It is
     * appended, shown and saved locally first; addContactRequest then runs in the background with
     * its list position.
     */
    fun showAddContactDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_contact, null)

        val etName = dialogView.findViewById<EditText>(R.id.etContactName)
        val radioGroupIdentity = dialogView.findViewById<RadioGroup>(R.id.radioGroupIdentity)
        val selectedAvatar = dialogView.findViewById<ImageView>(R.id.selectedAvatar)

        // 随机选择初始图标
        currentSelectedIndex = if (avatarResources.isNotEmpty()) {
            (0 until avatarResources.size).random()
        } else {
            0
        }
        // With no avatars loaded, the index stays 0 and the preview keeps its layout image.
        if (avatarResources.isNotEmpty()) {
            selectedAvatar.setImageResource(avatarResources[currentSelectedIndex])
        }
        // Kept in a field so onActivityResult can swap the preview while the dialog stays open.
        selectedAvatarImageView = selectedAvatar

        // 设置图标点击事件
        selectedAvatar.setOnClickListener {
            val intent = Intent(this, AvatarSelectionActivity::class.java)
            intent.putExtra(AvatarSelectionActivity.EXTRA_AVATAR_RESOURCES, avatarResources.toIntArray())
            intent.putExtra(AvatarSelectionActivity.EXTRA_SELECTED_INDEX, currentSelectedIndex)
            startActivityForResult(intent, REQUEST_CODE_AVATAR_SELECTION)
        }

        addContactDialog = AlertDialog.Builder(this)
            .setTitle("添加联系人")
            .setView(dialogView)
            .setCancelable(false)  // 禁止点击外部区域关闭
            .setPositiveButton("确定") { _, _ ->
                val name = etName.text.toString().trim()
                // If no radio button is checked, the contact becomes a guest (访客).
                val identity = when (radioGroupIdentity.checkedRadioButtonId) {
                    R.id.radioFamily -> "家人"
                    R.id.radioGuest -> "访客"
                    else -> "访客"
                }
                // Reads currentSelectedIndex as it is when OK is pressed, so a pick made in
                // AvatarSelectionActivity after the dialog opened is used.
                val avatarRes = avatarResources[currentSelectedIndex]

                if (name.isNotEmpty()) {
                    // This numeric role is what the server call receives; it matches the 1u check
                    // used when merging cloud data.
                    val role = if (identity == "家人") 1u else 0u // 1: 家人, 0: 访客
                    // 生成8位数的password，范围在10000000-99999999之间
                    val password = (10000000..99999999).random(SecureRandom().asKotlinRandom()).toString()
                    val newContact = Contact(name, identity, currentSelectedIndex, avatarRes, password, null)
                    contactsList.add(newContact)
                    // The new entry's list position is passed to addContactRequest alongside the name,
                    // role and password.
                    val position = contactsList.size - 1

                    // 通知Fragment更新联系人列表
                    if (::contactsFragment.isInitialized) {
                        contactsFragment.updateContacts(contactsList)
                    }
                    // 保存到本地存储
                    saveContactsToLocal()

                    // 在后台协程中提交到云端
                    CoroutineScope(Dispatchers.IO).launch {
                        addContactRequest(name, role, password, position)
                    }

                } else {
                    Toast.makeText(this, "请输入联系人姓名", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Reuses the add-contact layout, pre-fills it from contactsList[position], and hands
     * confirmation to EditContactConfirmListener. editCurrentSelectedIndex starts at the contact's
     * own avatarIndex, so confirming with no new pick keeps that avatar.
     */
    private fun showEditContactDialog(position: Int) {
        val contact = contactsList[position]
        editContactPosition = position
        editCurrentSelectedIndex = contact.avatarIndex

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_contact, null)

        val etName = dialogView.findViewById<EditText>(R.id.etContactName)
        val radioGroupIdentity = dialogView.findViewById<RadioGroup>(R.id.radioGroupIdentity)
        val radioFamily = dialogView.findViewById<RadioButton>(R.id.radioFamily)
        val radioGuest = dialogView.findViewById<RadioButton>(R.id.radioGuest)
        val selectedAvatar = dialogView.findViewById<ImageView>(R.id.selectedAvatar)

        // onActivityResult updates this view for REQUEST_CODE_EDIT_AVATAR_SELECTION results.
        editSelectedAvatarImageView = selectedAvatar

        // 设置图标点击事件
        selectedAvatar.setOnClickListener {
            val intent = Intent(this, AvatarSelectionActivity::class.java)
            intent.putExtra(AvatarSelectionActivity.EXTRA_AVATAR_RESOURCES, avatarResources.toIntArray())
            intent.putExtra(AvatarSelectionActivity.EXTRA_SELECTED_INDEX, editCurrentSelectedIndex)
            startActivityForResult(intent, REQUEST_CODE_EDIT_AVATAR_SELECTION)
        }

        // 预填充数据
        etName.setText(contact.name)
        selectedAvatar.setImageResource(contact.avatarRes)

        // An identity other than the two known labels pre-checks family.
        when (contact.identity) {
            "家人" -> radioFamily.isChecked = true
            "访客" -> radioGuest.isChecked = true
            else -> radioFamily.isChecked = true
        }

        editContactDialog = AlertDialog.Builder(this)
            .setTitle("编辑联系人")
            .setView(dialogView)
            .setCancelable(false)  // 禁止点击外部区域关闭
            .setPositiveButton("确定", EditContactConfirmListener(etName, radioGroupIdentity, this, position, contact))
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The edit dialog's 确定 (through EditContactConfirmListener): saves the edited contact
     * locally and on the server.
     */
    private fun saveEditedContact(etName: EditText, radioGroupIdentity: RadioGroup, position: Int, contact: Contact) {
        // The new contact copies password, guestId and roomId from the list entry and takes name,
        // identity and avatar from the dialog. It replaces the entry in place, then the list is
        // saved and pushed to the fragment. With a guestId, updateContactRequest runs in the
        // background; without one, the change stays local and a toast says so.
        val name = etName.text.toString().trim()
        // Unlike the add dialog, an unchecked group falls back to family here.
        val identity = when (radioGroupIdentity.checkedRadioButtonId) {
            R.id.radioFamily -> "家人"
            R.id.radioGuest -> "访客"
            else -> "家人"
        }
        // The avatar comes from editCurrentSelectedIndex, which the edit picker result updates.
        val avatarRes = avatarResources[editCurrentSelectedIndex]

        if (name.isNotEmpty()) {
            // 保持原有密码不变
            val originalPassword = contactsList[position].password
            
            // 保持原有guestId和roomId不变
            val originalGuestId = contactsList[position].guestId
            val originalRoomId = contactsList[position].roomId

            // Built with Contact.fromAvatarRes from the resource id and the current avatar array.
            val updatedContact = Contact.fromAvatarRes(
                name, identity, avatarRes, originalPassword, originalGuestId, originalRoomId, avatarResources.toTypedArray()
            )
            val changedFields = mutableListOf<String>()
            
            if (contact.name != name) changedFields.add("name")
            if (contact.identity != identity) changedFields.add("identity")
            if (contact.avatarRes != avatarRes) changedFields.add("avatar")
            
            // Replaced by index, so position must still point at the same contact as when the
            // dialog opened.
            contactsList[position] = updatedContact

            // 通知Fragment更新联系人列表
            if (::contactsFragment.isInitialized) {
                contactsFragment.updateContacts(contactsList)
            }
            
            // 保存到本地存储
            saveContactsToLocal()
            
            // Track edit contact event to API
            lifecycleScope.launch {
                trackEditContactClick()
            }
            
            // 更新云端联系人信息
            val guestId = updatedContact.guestId
            // guestId is null for contacts added locally whose server id has not been recorded.
            if (guestId != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    updateContactRequest(identity, guestId, name)
                }
            } else {
                // 如果没有guestId，直接显示成功
                Log.w(TAG, "联系人没有guestId，跳过云端更新")
                Toast.makeText(this, "联系人已更新（仅本地）", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "请输入联系人姓名", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 分享联系人功能
     * 将联系人信息不直接显示，发送到ShareActivity显示
     */
    fun shareContact(position: Int) {
        // A null roomId or password is sent to ShareActivity as an empty string.
        val contact = contactsList[position]
        // 使用联系人的roomId
        val roomIdStr = contact.roomId?.toString() ?: ""
        val password = contact.password ?: ""
        
        Log.d(TAG, "分享联系人: ${contact.name}, roomId: ${contact.roomId}")
        Log.d(TAG, "传递给ShareActivity的roomId: $roomIdStr")
        
        // Track share contact event
        lifecycleScope.launch {
            tracker.trackButtonClick("分享")
        }
        
        // Start ShareActivity with contact info
        ShareActivity.start(this, contact.name, roomIdStr, password)
    }

    private fun showCallResponse(contact: Contact) {
        // 目前只是简单地记录调试日志
        Log.d(TAG, "点击了联系人头像: ${contact.name}, 身份: ${contact.identity}")
    }

    /**
     * 删除联系人功能
     * 从列表中删除选中的联系人
     */
    fun deleteContact(position: Int) {
        // Only after confirmation: a contact with a guestId is handed to deleteContactOnServer in
        // the background with its position, and this method leaves the list alone. A contact
        // without one is removed locally, saved, reported to the fragment and tracked.
        val contact = contactsList[position]
        AlertDialog.Builder(this)
            .setTitle("删除联系人")
            .setMessage("确定要删除联系人 ${contact.name} 吗？")
            .setPositiveButton("确定") { _, _ ->
                // 调用后端接口删除联系人
                val guestId = contact.guestId
                if (guestId != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        deleteContactOnServer(guestId, this@ContactsActivity, position)
                    }
                } else {
                    // 如果没有guestId，直接从本地删除
                    contactsList.removeAt(position)
                    // 通知Fragment更新联系人列表
                    if (::contactsFragment.isInitialized) {
                        contactsFragment.updateContacts(contactsList)
                    }
                    // 保存到本地存储
                    saveContactsToLocal()
                    
                    // Track delete contact event to API
                    lifecycleScope.launch {
                        trackDeleteContactClick(this@ContactsActivity)
                    }
                    
                    Toast.makeText(this, "本地联系人删除成功", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 管理模式功能
     * 切换联系人列表的管理模式
     */
    private fun toggleManageMode() {
        // Flips the flag and applies it everywhere. Add and Settings are disabled at half opacity,
        // Manage reads 完成 or 管理, tab views stop or resume taking clicks, and the fragment gets the
        // new mode.
        isManageMode = !isManageMode
        
        // 获取按钮引用
        val btnManage = findViewById<Button>(R.id.btnManage)
        val btnAdd = findViewById<Button>(R.id.btnAdd)
        val btnSettings = findViewById<Button>(R.id.btnSettings)
        
        // 更新按钮文字
        btnManage.text = if (isManageMode) "完成" else "管理"
        
        // 控制添加和设置按钮的状态
        if (isManageMode) {
            // 进入管理模式，禁用添加和设置按钮
            btnAdd.isEnabled = false
            btnAdd.alpha = 0.5f  // 降低透明度以表示禁用状态
            btnSettings.isEnabled = false
            btnSettings.alpha = 0.5f  // 降低透明度以表示禁用状态
            
            // 禁用所有tab点击
            for (i in 0 until tabLayout.tabCount) {
                // getTabAt may return null and a tab's view may be absent, so both are null-safe.
                val tab = tabLayout.getTabAt(i)
                tab?.view?.isClickable = false
            }
        } else {
            // 退出管理模式，启用添加和设置按钮
            btnAdd.isEnabled = true
            btnAdd.alpha = 1.0f  // 恢复正常透明度
            btnSettings.isEnabled = true
            btnSettings.alpha = 1.0f  // 恢复正常透明度
            
            // 启用所有tab点击
            for (i in 0 until tabLayout.tabCount) {
                val tab = tabLayout.getTabAt(i)
                tab?.view?.isClickable = true
            }
        }
        
        // 更新联系人适配器的管理模式状态
        if (::contactsFragment.isInitialized) {
            // Skipped if the fragment field has not been set yet.
            contactsFragment.setManageMode(isManageMode)
        }
    }

    /**
     * 编辑联系人功能
     * 编辑指定位置的联系人信息
     */
    fun editContact(position: Int) {
        // 显示编辑联系人对话框
        showEditContactDialog(position)
    }

    /**
     * 头像点击功能
     * 处理联系人头像点击事件
     */
    fun onAvatarClick(position: Int) {
        val contact = contactsList[position]
        
        Log.d(TAG, "Avatar clicked for contact: ${contact.name}")
    }

    /**
     * 启动MQTT后台服务
     * 启动前台服务
     */
    private fun startMqttBackgroundService() {
        // Android 8.0 (API 26) and later need startForegroundService to start a service that runs
        // in the foreground; older versions use startService. Errors are logged, not thrown.
        try {
            val serviceIntent = Intent(this, MqttBackgroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            Log.d(TAG, "MQTT后台服务启动成功")
        } catch (e: Exception) {
            Log.e(TAG, "启动MQTT后台服务失败", e)
        }
    }

    /**
     * 发送重置房间状态消息到MQTT
     * 在进入通讯录时调用
     */
    private fun publishRoomResetMessage() {
        // Sends a second intent to the same MqttBackgroundService with action STATUS_UPDATE and
        // extra response_code 7. A running service receives it in onStartCommand; a stopped one is
        // started by it.
        try {
            // 启动MQTT后台服务，发送重置消息
            val serviceIntent = Intent(this, MqttBackgroundService::class.java)
            // The service reads this action and extra; they must match what it expects.
            serviceIntent.action = "STATUS_UPDATE"
            serviceIntent.putExtra("response_code", 7)
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            Log.d(TAG, "发送重置房间状态消息成功")
        } catch (e: Exception) {
            Log.e(TAG, "发送重置房间状态消息失败", e)
        }
    }

    /**
     * Routes the picker result by request code to the add or edit state: it stores the returned
     * index and shows that avatar. Results other than RESULT_OK leave both unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_AVATAR_SELECTION -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing intent or extra gives index 0.
                    val selectedIndex = data?.getIntExtra(AvatarSelectionActivity.RESULT_AVATAR_INDEX, 0) ?: 0
                    currentSelectedIndex = selectedIndex
                    selectedAvatarImageView?.setImageResource(avatarResources[selectedIndex])
                }
            }
            REQUEST_CODE_EDIT_AVATAR_SELECTION -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedIndex = data?.getIntExtra(AvatarSelectionActivity.RESULT_AVATAR_INDEX, 0) ?: 0
                    editCurrentSelectedIndex = selectedIndex
                    editSelectedAvatarImageView?.setImageResource(avatarResources[selectedIndex])
                }
            }
        }
    }

    /**
     * 加载通话记录
     */
    fun loadCallRecordsFromLocal(): List<CallRecord> {
        // Records live in the call_records preferences file under key records. A missing key
        // parses as the default "[]".
        return try {
            val sharedPrefs = getSharedPreferences("call_records", MODE_PRIVATE)
            val callRecordsJson = sharedPrefs.getString("records", "[]")
            val gson = com.google.gson.Gson()
            val type = object : com.google.gson.reflect.TypeToken<List<CallRecord>>() {}.type
            // A null parse result and any exception both give an empty list, so callers never get
            // null.
            gson.fromJson<List<CallRecord>>(callRecordsJson, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "加载通话记录失败", e)
            emptyList()
        }
    }

    /**
     * 保存通话记录
     */
    fun saveCallRecordsToLocal(callRecords: List<CallRecord>) {
        try {
            val sharedPrefs = getSharedPreferences("call_records", MODE_PRIVATE)
            val gson = com.google.gson.Gson()
            val callRecordsJson = gson.toJson(callRecords)
            sharedPrefs.edit().putString("records", callRecordsJson).apply()
            Log.d(TAG, "通话记录保存成功")
        } catch (e: Exception) {
            Log.e(TAG, "保存通话记录失败", e)
        }
    }

    /**
     * 添加新的通话记录
     */
    fun addCallRecord(callRecord: CallRecord) {
        // The new record goes to the front, so it is first on screen. Going over 100 drops the
        // last entry; 100 stored plus one new is 101, and the oldest is removed to leave 100.
        val currentRecords = loadCallRecordsFromLocal().toMutableList()
        currentRecords.add(0, callRecord) // 添加到开头，确保最新的在最上面
        // 限制通话记录数量，最多保存100条
        if (currentRecords.size > 100) {
            currentRecords.removeAt(currentRecords.size - 1)
        }
        saveCallRecordsToLocal(currentRecords)
        // The fragment gets the single record in addition to the saved list, if it has been
        // created.
        if (::callHistoryFragment.isInitialized) {
            callHistoryFragment.addCallRecord(callRecord)
        }
    }

    /**
     * 删除通话记录
     */
    fun deleteCallRecord(callRecord: CallRecord) {
        // Matches by id, so every stored record with that id is removed.
        val currentRecords = loadCallRecordsFromLocal().toMutableList()
        currentRecords.removeAll { it.id == callRecord.id }
        saveCallRecordsToLocal(currentRecords)
    }

    /**
     * 根据guestId从通讯录中查询联系人头像
     */
    fun getContactAvatarByGuestId(guestId: UInt): Int? {
        // Returns the avatar of the first contact with this guestId, or null when none matches.
        return contactsList.find { it.guestId == guestId }?.avatarRes
    }

}
