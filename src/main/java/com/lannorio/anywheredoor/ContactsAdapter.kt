/*
 * Feeds a list of contacts into a RecyclerView as contact cards followed by one trailing add
 * button. getItemViewType and getItemCount treat every position below contacts.size as a contact
 * and the single extra position as the button, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder hands each holder its data. Clicks are forwarded by position to the
 * constructor's callbacks, and both holders read isManageMode on every bind, so a mode change only
 * shows once rows are rebound.
 */
package com.lannorio.anywheredoor

import android.graphics.Rect
import android.util.Log
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * contacts is read again on every count and bind, so the caller must change this same list object
 * and then notify the adapter for edits to show.
 */
class ContactsAdapter(
    private val contacts: List<Contact>,
    private val onEditClick: (Int) -> Unit,
    private val onShareClick: (Int) -> Unit,
    private val onDeleteClick: (Int) -> Unit,
    private val onAvatarClick: (Int) -> Unit,
    private val isManageMode: () -> Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_ADD_BUTTON = 1
        private const val TYPE_CONTACT = 0
        private const val TAG = "AWD_ContactsAdapter"
    }

    /**
     * With 3 contacts, positions 0 to 2 give TYPE_CONTACT and position 3 gives TYPE_ADD_BUTTON; an
     * empty list yields only the button at position 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < contacts.size) TYPE_CONTACT else TYPE_ADD_BUTTON
    }

    override fun getItemCount(): Int {
        val count = contacts.size + 1 // 联系人数量 + 添加按钮
        Log.d(TAG, "getItemCount: $count (contacts: ${contacts.size})")
        return count
    }

    /**
     * Any view type besides the two constants throws, and getItemViewType returns nothing else.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_CONTACT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_card, parent, false)
                ContactViewHolder(view)
            }

            TYPE_ADD_BUTTON -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_add_contact, parent, false)
                AddButtonViewHolder(view)
            }

            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    /**
     * The contact lookup stays in range because a ContactViewHolder is only created for positions
     * below contacts.size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder: position=$position, holder=${holder.javaClass.simpleName}")
        when (holder) {
            is ContactViewHolder -> {
                val contact = contacts[position]
                Log.d(TAG, "绑定联系人: ${contact.name} at position $position")
                holder.bind(contact, position)
            }

            is AddButtonViewHolder -> {
                Log.d(TAG, "绑定添加按钮 at position $position")
                holder.bind()
            }
        }
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvIdentity: TextView = itemView.findViewById(R.id.tvIdentity)
        private val btnShare: Button = itemView.findViewById(R.id.btnShare)
        private val btnEdit: Button = itemView.findViewById(R.id.btnEdit)
        private val btnDelete: Button = itemView.findViewById(R.id.btnDelete)

        /**
         * Holders are recycled, so every listener and visibility is set again here; the callbacks
         * receive the position passed to this call.
         */
        fun bind(contact: Contact, position: Int) {
            Log.d(
                TAG,
                "Binding contact: ${contact.name}, avatarRes: ${contact.avatarRes}, avatarIndex: ${contact.avatarIndex}"
            )
            ivAvatar.setImageResource(contact.avatarRes)
            tvName.text = contact.name
            // Only an identity exactly equal to "家人" gets the family tag background below; any
            // other text, including an empty one, gets the visitor tag.
            tvIdentity.text = contact.identity

            // 根据身份设置不同的背景
            tvIdentity.setBackgroundResource(
                if (contact.identity == "家人") R.drawable.bg_family_tag
                else R.drawable.bg_visitor_tag
            )

            // 头像点击监听
            ivAvatar.setOnClickListener {
                onAvatarClick(position)
            }

            // 分享按钮点击监听
            btnShare.setOnClickListener {
                onShareClick(position)
            }

            // 扩展分享按钮的触摸区域
            btnShare.post {
                // Posted so it runs after layout, when getHitRect returns real bounds; those
                // bounds are in the parent's coordinates, which is why the delegate is set on the
                // parent.
                val parent = btnShare.parent as View
                val rect = Rect()
                btnShare.getHitRect(rect)

                // 扩展触摸区域：上下左右各扩展15dp
                val extraSpace = (15 * itemView.context.resources.displayMetrics.density).toInt()
                // 15 dp becomes pixels and is truncated: at density 2.75 it is 41.25, so each side
                // grows by 41 px.
                rect.top -= extraSpace
                rect.bottom += extraSpace
                rect.left -= extraSpace
                rect.right += extraSpace

                // The TouchDelegate sends touches inside rect to btnShare, so taps just outside
                // the button still reach its click listener.
                parent.touchDelegate = TouchDelegate(rect, btnShare)
            }

            // 编辑按钮点击监听
            btnEdit.setOnClickListener {
                onEditClick(position)
            }

            // 扩展编辑按钮的触摸区域
            btnEdit.post {
                // Same steps as for btnShare, with btnEdit as the target.
                val parent = btnEdit.parent as View
                val rect = Rect()
                btnEdit.getHitRect(rect)

                // 扩展触摸区域：上下左右各扩展15dp
                val extraSpace = (15 * itemView.context.resources.displayMetrics.density).toInt()
                rect.top -= extraSpace
                rect.bottom += extraSpace
                rect.left -= extraSpace
                rect.right += extraSpace

                parent.touchDelegate = TouchDelegate(rect, btnEdit)
            }

            // 删除按钮点击监听
            btnDelete.setOnClickListener {
                onDeleteClick(position)
            }

            // 根据管理模式显示/隐藏按钮
            if (isManageMode()) {
                // Manage mode shows only delete; normal mode shows share and edit, and GONE also
                // removes the hidden buttons from layout.
                btnShare.visibility = View.GONE
                btnEdit.visibility = View.GONE
                btnDelete.visibility = View.VISIBLE
            } else {
                btnShare.visibility = View.VISIBLE
                btnEdit.visibility = View.VISIBLE
                btnDelete.visibility = View.GONE
            }
        }
    }

    /**
     * Its enabled state, transparency and listener are set again on every bind from isManageMode.
     */
    inner class AddButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val btnAdd: Button = itemView.findViewById(R.id.btnAddContact)

        fun bind() {
            // 根据管理模式启用/禁用按钮
            if (isManageMode()) {
                btnAdd.isEnabled = false
                btnAdd.alpha = 0.5f // 降低透明度表示禁用
                btnAdd.setOnClickListener(null) // 清除点击监听
            } else {
                btnAdd.isEnabled = true
                btnAdd.alpha = 1.0f // 恢复正常透明度
                btnAdd.setOnClickListener {
                    // 通过父Activity显示对话框
                    val activity = itemView.context
                    // Only a ContactsActivity context opens the dialog; with any other context the
                    // click does nothing.
                    if (activity is ContactsActivity) {
                        activity.showAddContactDialog()
                    }
                }
            }
        }
    }
}
