/*
 * Supplies one avatar image per grid cell and shows a border on the cell whose position matches
 * the current selection. A tap stores the new selection and redraws the grid so the border moves,
 * then reports the position to the owner's callback.
 */
package com.lannorio.anywheredoor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

class AvatarSelectionAdapter(
    private val context: Context,
    private val avatarResources: Array<Int>,
    private var selectedIndex: Int,
    private val onAvatarSelected: (Int) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = avatarResources.size

    override fun getItem(position: Int): Any = avatarResources[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled cell may already hold another position's image, border and listener, so each
        // of these is set again on every call.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_avatar_selection, parent, false)

        val imageView = view.findViewById<ImageView>(R.id.ivAvatar)
        val selectedBorder = view.findViewById<View>(R.id.selectedBorder)

        // 设置头像
        imageView.setImageResource(avatarResources[position])

        // 显示/隐藏选中边框
        selectedBorder.visibility = if (position == selectedIndex) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // 点击事件
        view.setOnClickListener {
            // Updated before the refresh so the redraw moves the border to the tapped cell.
            selectedIndex = position
            notifyDataSetChanged() // 刷新以显示选中状态
            onAvatarSelected(position)
        }

        return view
    }
}
