/*
 * Shows the device's call history in a list: the first page comes from the server, and each item
 * is converted to a CallRecord. If that load fails, records stored by the host ContactsActivity
 * are shown instead. The adapter is given the same callRecords list that this fragment fills, so
 * every change to the list is followed by a notify call and an empty-state update. Views must be
 * bound and the adapter built before any load or insert touches them. Deleting asks for
 * confirmation, then removes the record from the list, from local storage and, when it has a
 * server id, from the server.
 */
package com.lannorio.anywheredoor

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.com.lornenex.http.BrunoxApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 通话历史记录Fragment
 * 显示所有通话记录，支持查看和删除功能
 */
class CallHistoryFragment : Fragment() {
    
    /**
     * These lateinit views and the adapter are set in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var callHistoryAdapter: CallHistoryAdapter
    private lateinit var emptyStateLayout: LinearLayout
    
    /**
     * The adapter gets this very list, so the fragment changes it in place and then tells the
     * adapter.
     */
    private val callRecords = mutableListOf<CallRecord>()
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_call_history, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Order matters: the adapter needs the bound views, and loading needs the adapter.
        setupViews(view)
        setupRecyclerView()
        loadCallHistory()
    }
    
    private fun setupViews(view: View) {
        recyclerView = view.findViewById(R.id.recyclerViewCallHistory)
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout)
    }
    
    private fun setupRecyclerView() {
        callHistoryAdapter = CallHistoryAdapter(callRecords) { callRecord, position ->
            showDeleteConfirmDialog(callRecord, position)
        }
        
        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = callHistoryAdapter
        }
    }
    
    private fun loadCallHistory() {
        // 从API获取通话记录（第一页）
        lifecycleScope.launch {
            // Only the first page is asked for, with a limit of six; hasMore and nextId are only
            // logged, so later pages are never fetched.
            BrunoxApi.getApiDeviceV1CallRecord(
                nextId = null,  // 第一页
                limit = 6,
                onOk = { response ->
                    Log.d("AWD_CallHistoryFragment", "收到通话记录响应: hasMore=${response.hasMore}, nextId=${response.nextId}, items数量=${response.items.size}")
                    response.items.forEachIndexed { index, item ->
                        Log.d("AWD_CallHistoryFragment", "通话记录[$index]: id=${item.id}, startTime=${item.startTime}, duration=${item.duration}, status=${item.status}, roomId=${item.roomId}, guestId=${item.guestId}, guestName=${item.guestName}, guestRole=${item.guestRole}")
                    }
                    // 转换API数据为CallRecord
                    val convertedRecords = response.items.map { item ->
                        convertApiItemToCallRecord(item)
                    }
                    // The answer comes from an IO thread; a fragment already gone takes none.
                    activity?.runOnUiThread {
                        // Clearing before adding means a refresh replaces the list rather than
                        // appending duplicates.
                        callRecords.clear()
                        callRecords.addAll(convertedRecords)
                        callHistoryAdapter.notifyDataSetChanged()
                        updateEmptyState()
                    }
                },
                onFail = { error ->
                    // 加载失败，回退到本地记录
                    val contactsActivity = activity as? ContactsActivity ?: return@getApiDeviceV1CallRecord
                    val localRecords = contactsActivity.loadCallRecordsFromLocal()
                    activity?.runOnUiThread {
                        callRecords.clear()
                        callRecords.addAll(localRecords)
                        callHistoryAdapter.notifyDataSetChanged()
                        updateEmptyState()
                    }
                }
            )
        }
    }
    
    /**
     * 将API数据转换为CallRecord
     */
    private fun convertApiItemToCallRecord(item: cn.com.lornenex.http.BrunoxApi.CallRecordItem): CallRecord {
        // Dates are formatted in the device's default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        
        // 确定联系人身份
        val contactType = when (item.guestRole) {
            // A role of 0 maps to 访客 and 1 to 家人; any other value gives 未知, which later gets
            // avatar_1.
            0u -> "访客"
            1u -> "家人"
            else -> "未知"
        }
        
        // 确定通话状态
        val callStatus = when (item.status) {
            // Any status outside 1–4 is shown as MISSED.
            1u -> CallStatus.MISSED
            2u -> CallStatus.REJECTED
            3u -> CallStatus.ANSWERED
            4u -> CallStatus.FAILED
            else -> CallStatus.MISSED
        }
        
        // 格式化通话时长
        val duration = CallRecord.formatDuration(item.duration)
        
        // 转换时间（从秒时间戳到毫秒时间戳）
        val callTime = item.startTime.toLong() * 1000
        
        // 尝试从联系人列表获取头像
        val contactAvatar = getContactAvatarByGuestId(item.guestId)
        
        // A known contact's avatar wins over the role-based default. The server id is kept in
        // apiId so a later delete can reach the server. For example, a startTime of 90 becomes a
        // callTime of 90000 ms.
        return CallRecord(
            id = item.id.toString(),
            contactName = item.guestName,
            contactIdentity = contactType,
            contactAvatarRes = contactAvatar ?: when (contactType) {
                "家人" -> R.drawable.avatar_1
                "访客" -> R.drawable.avatar_2
                else -> R.drawable.avatar_1
            },
            callStatus = callStatus,
            callDuration = duration,
            callTime = callTime,
            callDate = dateFormat.format(Date(callTime)),
            apiId = item.id
        )
    }
    
    /**
     * 根据guestId获取联系人头像
     */
    private fun getContactAvatarByGuestId(guestId: UInt): Int? {
        // 尝试从ContactsActivity中查找
        return try {
            // If the host is not a ContactsActivity, the safe cast yields null and the role-based
            // avatar is used.
            val contactsActivity = activity as? ContactsActivity
            contactsActivity?.getContactAvatarByGuestId(guestId)
        } catch (e: Exception) {
            // Lookup errors are logged and treated as "no avatar" so that conversion still
            // succeeds.
            Log.e("AWD_CallHistoryFragment", "获取联系人头像失败: ${e.message}")
            null
        }
    }
    
    /**
     * The cancel button has no listener, so it only closes the dialog.
     */
    private fun showDeleteConfirmDialog(callRecord: CallRecord, position: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除通话记录")
            .setMessage("确定要删除与 ${callRecord.contactName} 的通话记录吗？")
            .setPositiveButton("删除") { _, _ ->
                deleteCallRecord(callRecord, position)
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * The position is the row the user tapped. The host must be a ContactsActivity, otherwise the
     * cast below throws.
     */
    private fun deleteCallRecord(callRecord: CallRecord, position: Int) {
        // 从列表中删除
        callHistoryAdapter.removeItem(position)
        
        // 从本地记录中删除
        val contactsActivity = requireActivity() as ContactsActivity
        contactsActivity.deleteCallRecord(callRecord)
        
        // 如果有API ID，也从服务器删除
        if (callRecord.apiId != null) {
            lifecycleScope.launch {
                BrunoxApi.deleteApiDeviceV1CallRecordWithId(
                    id = callRecord.apiId,
                    onFail = { error ->
                        // 删除失败，重新添加记录 (on the UI thread: this callback comes from IO)
                        contactsActivity.runOnUiThread { contactsActivity.addCallRecord(callRecord) }
                    }
                )
            }
        }
        
        // 更新空状态
        updateEmptyState()
    }
    
    /**
     * Exactly one of the list and the empty-state layout is visible at a time.
     */
    private fun updateEmptyState() {
        if (callRecords.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyStateLayout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
        }
    }
    
    fun addCallRecord(callRecord: CallRecord) {
        // New records go on top. notifyItemInserted(0) updates one row instead of rebinding all,
        // and the scroll keeps the new row in view.
        callRecords.add(0, callRecord) // 添加到列表开头
        callHistoryAdapter.notifyItemInserted(0)
        recyclerView.scrollToPosition(0)
        updateEmptyState()
    }
    
    /**
     * 刷新通话记录（从API重新获取）
     */
    fun refreshCallHistory() {
        // This reloads the first page and replaces the current list, including anything added
        // locally.
        loadCallHistory()
    }
}
