/*
 * Binds a mutable list of call records to RecyclerView rows, each showing the contact, an identity
 * tag and a colored call status, and lets a row be swiped left to reveal a delete area. Each view
 * holder tracks touches itself. A mostly horizontal drag longer than 50 px starts the swipe. On
 * release the content slides either to -100 px or back to 0, and an open row closes by itself
 * after five seconds. Tapping the revealed area passes the record and its current position to
 * onDeleteClick. removeItem drops a row from the shared list and notifies the view.
 */
package com.lannorio.anywheredoor

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

/**
 * The list is held by reference, so removeItem also changes the caller's list.
 */
class CallHistoryAdapter(
    private val callRecords: MutableList<CallRecord>,
    private val onDeleteClick: (CallRecord, Int) -> Unit
) : RecyclerView.Adapter<CallHistoryAdapter.CallRecordViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallRecordViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_call_record, parent, false)
        return CallRecordViewHolder(view)
    }

    override fun onBindViewHolder(holder: CallRecordViewHolder, position: Int) {
        val callRecord = callRecords[position]
        holder.bind(callRecord, position)
    }

    override fun getItemCount(): Int = callRecords.size

    /**
     * Out-of-range positions are ignored. After a removal, the rows from that position onward are
     * marked changed so they rebind at their shifted positions.
     */
    fun removeItem(position: Int) {
        if (position in 0 until callRecords.size) {
            callRecords.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, callRecords.size)
        }
    }

    /**
     * Swipe state and the auto-close timer belong to the holder, so they follow the reused view
     * rather than the record.
     */
    inner class CallRecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val ivCallStatus: ImageView = itemView.findViewById(R.id.ivCallStatus)
        private val tvCallStatusText: TextView = itemView.findViewById(R.id.tvCallStatusText)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvIdentity: TextView = itemView.findViewById(R.id.tvIdentity)
        private val tvCallDuration: TextView = itemView.findViewById(R.id.tvCallDuration)
        private val tvCallDate: TextView = itemView.findViewById(R.id.tvCallDate)
        private val btnCallback: ImageButton = itemView.findViewById(R.id.btnCallback)
        private val mainContent: LinearLayout = itemView.findViewById(R.id.mainContent)
        private val deleteBackground: LinearLayout = itemView.findViewById(R.id.deleteBackground)

        // 滑动相关变量
        private var startX = 0f
        private var startY = 0f
        private var isSwipeStarted = false
        /**
         * The greatest leftward offset of the content in pixels. Half of it, 50, is the release
         * distance needed to stay open.
         */
        private val swipeThreshold = 100f
        
        // 自动恢复定时器
        private val autoResetHandler = Handler(Looper.getMainLooper())
        /**
         * Holds the pending auto-close task so it can be removed; it is null when no task is
         * scheduled.
         */
        private var autoResetRunnable: Runnable? = null

        init {
            setupSwipeGesture()
        }

        /**
         * Every field is set on each bind. Bind then resets the swipe state, so a recycled view
         * does not keep another record's open delete area or pending timer.
         */
        fun bind(callRecord: CallRecord, position: Int) {
            ivAvatar.setImageResource(callRecord.contactAvatarRes)
            tvName.text = callRecord.contactName
            tvIdentity.text = callRecord.contactIdentity
            tvCallDuration.text = callRecord.callDuration
            tvCallDate.text = callRecord.callDate

            // 根据身份设置标签背景
            when (callRecord.contactIdentity) {
                "家人" -> tvIdentity.setBackgroundResource(R.drawable.bg_family_tag)
                "访客" -> tvIdentity.setBackgroundResource(R.drawable.bg_visitor_tag)
                else -> tvIdentity.setBackgroundResource(R.drawable.bg_family_tag)
            }

            // 根据通话状态设置图标和颜色
            when (callRecord.callStatus) {
                // Every status uses the same phone icon; only the tint and text color change, and
                // the label comes from displayName.
                CallStatus.MISSED -> {
                    ivCallStatus.setImageResource(android.R.drawable.ic_menu_call)
                    ivCallStatus.setColorFilter(Color.parseColor("#F44336")) // 红色
                    tvCallStatusText.text = callRecord.callStatus.displayName
                    tvCallStatusText.setTextColor(Color.parseColor("#F44336"))
                }
                CallStatus.REJECTED -> {
                    ivCallStatus.setImageResource(android.R.drawable.ic_menu_call)
                    ivCallStatus.setColorFilter(Color.parseColor("#FF9800")) // 橙色
                    tvCallStatusText.text = callRecord.callStatus.displayName
                    tvCallStatusText.setTextColor(Color.parseColor("#FF9800"))
                }
                CallStatus.ANSWERED -> {
                    ivCallStatus.setImageResource(android.R.drawable.ic_menu_call)
                    ivCallStatus.setColorFilter(Color.parseColor("#4CAF50")) // 绿色
                    tvCallStatusText.text = callRecord.callStatus.displayName
                    tvCallStatusText.setTextColor(Color.parseColor("#4CAF50"))
                }
                CallStatus.FAILED -> {
                    ivCallStatus.setImageResource(android.R.drawable.ic_menu_call)
                    ivCallStatus.setColorFilter(Color.parseColor("#9C27B0")) // 紫色
                    tvCallStatusText.text = callRecord.callStatus.displayName
                    tvCallStatusText.setTextColor(Color.parseColor("#9C27B0"))
                }
                CallStatus.OUTGOING -> {
                    ivCallStatus.setImageResource(android.R.drawable.ic_menu_call)
                    ivCallStatus.setColorFilter(Color.parseColor("#2196F3")) // 蓝色
                    tvCallStatusText.text = callRecord.callStatus.displayName
                    tvCallStatusText.setTextColor(Color.parseColor("#2196F3"))
                }
            }

            // 回拨按钮点击事件
            btnCallback.setOnClickListener {
                // 这里可以添加回拨逻辑
            }

            // 重置滑动状态
            resetSwipeState()
        }

        private fun setupSwipeGesture() {
            mainContent.setOnTouchListener { _, event ->
                when (event.action) {
                    // Returning true on down is what lets this listener receive the move and up
                    // events of the same gesture.
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                        isSwipeStarted = false
                        true // 消费事件
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Deltas are measured from the down point, not from the previous move. For
                        // example, a move to (-60, 20) starts the swipe, while (-60, 70) does not.
                        val deltaX = event.x - startX
                        val deltaY = event.y - startY
                        
                        // 判断是否为水平滑动
                        if (!isSwipeStarted && abs(deltaX) > abs(deltaY) && abs(deltaX) > 50f) {
                            isSwipeStarted = true
                        }
                        
                        // Rightward drags are ignored, so the content never moves right of its
                        // rest position.
                        if (isSwipeStarted && deltaX < 0) {
                            // 向左滑动
                            val translationX = deltaX.coerceAtLeast(-swipeThreshold)
                            // The offset is clamped at -100, so a drag of -160 px still gives
                            // -100.
                            mainContent.translationX = translationX
                            
                            // 显示删除按钮
                            if (abs(translationX) > 50f) {
                                // The delete area appears once the offset passes 50 px, before the
                                // finger is lifted.
                                deleteBackground.visibility = View.VISIBLE
                            }
                        }
                        true // 消费事件
                    }
                    // Cancel is handled like up, so an interrupted drag still settles open or
                    // closed.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (isSwipeStarted) {
                            val deltaX = event.x - startX
                            // Uses raw finger travel, not the clamped offset; 50 px to the left
                            // opens, less (or any rightward drag) closes.
                            if (deltaX < -swipeThreshold / 2) {
                                // 滑动距离足够，显示删除按钮
                                showDeleteButton()
                            } else {
                                // 滑动距离不足，恢复原位
                                resetSwipeState()
                            }
                        }
                        // Clearing the flag makes the next gesture meet the 50 px horizontal test
                        // again.
                        isSwipeStarted = false
                        true // 消费事件
                    }
                    else -> false
                }
            }

            // 删除背景点击事件
            deleteBackground.setOnClickListener {
                // Stops the pending auto-close before the record is handed off for deletion.
                cancelAutoResetTimer()
                // The position is read from the holder when the tap happens, not taken from the
                // bind call.
                onDeleteClick(callRecords[adapterPosition], adapterPosition)
            }
        }

        /**
         * Animates from the current offset, so a partly dragged row finishes at -100 over 200 ms.
         */
        private fun showDeleteButton() {
            deleteBackground.visibility = View.VISIBLE

            // 动画效果 - 滑动到删除按钮位置
            val animator = ObjectAnimator.ofFloat(
                mainContent,
                "translationX",
                mainContent.translationX,
                -swipeThreshold
            )
            animator.duration = 200
            animator.start()

            // 启动自动恢复定时器
            startAutoResetTimer()
        }

        /**
         * Cancels first so an earlier auto-close cannot run after an explicit reset; the timer
         * task itself also calls this.
         */
        private fun resetSwipeState() {
            // 取消自动恢复定时器
            cancelAutoResetTimer()
            
            // 动画效果 - 恢复原位
            val animator = ObjectAnimator.ofFloat(
                mainContent,
                "translationX",
                mainContent.translationX,
                0f
            )
            animator.duration = 200
            animator.start()

            // Hidden at once, while the slide back is still animating.
            deleteBackground.visibility = View.GONE
        }

        /**
         * 启动自动恢复定时器，5秒后恢复原位
         */
        private fun startAutoResetTimer() {
            // 取消之前的定时器
            cancelAutoResetTimer()
            
            // 创建新的定时任务
            autoResetRunnable = Runnable {
                // When this runs, resetSwipeState's cancel step only clears the reference to this
                // task, which has already run.
                resetSwipeState()
            }
            
            // 延迟执行自动恢复
            autoResetHandler.postDelayed(autoResetRunnable!!, 5000L)
        }

        /**
         * 取消自动恢复定时器
         */
        private fun cancelAutoResetTimer() {
            // The reference is cleared after removal, so a second cancel does nothing.
            autoResetRunnable?.let {
                autoResetHandler.removeCallbacks(it)
                autoResetRunnable = null
            }
        }
    }
}
