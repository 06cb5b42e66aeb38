/*
 * Shows a grid of avatar images passed in by the caller, highlights the starting choice and
 * returns the tapped index as the activity result. The caller supplies drawable resource IDs and a
 * starting index through intent extras, which onCreate reads before building the grid. The
 * adapter's selection callback sets RESULT_OK with the chosen position and closes the screen. The
 * header back button finishes without calling setResult, so the caller gets the default canceled
 * result.
 */
package com.lannorio.anywheredoor

import android.content.Intent
import android.os.Bundle
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AvatarSelectionActivity : AppCompatActivity() {

    private lateinit var gridView: GridView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView

    private var avatarResources: Array<Int> = arrayOf()
    private var selectedIndex = 0

    /**
     * Callers use these keys for the input extras, and read RESULT_AVATAR_INDEX from the returned
     * intent.
     */
    companion object {
        const val EXTRA_AVATAR_RESOURCES = "avatar_resources"
        const val EXTRA_SELECTED_INDEX = "selected_index"
        const val RESULT_AVATAR_INDEX = "result_avatar_index"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_selection)

        // 获取传递的数据
        avatarResources = intent.getIntArrayExtra(EXTRA_AVATAR_RESOURCES)?.toTypedArray() ?: arrayOf()
        // Defaults to 0, so the first avatar is highlighted when no index is passed; an index
        // outside the array highlights no cell.
        selectedIndex = intent.getIntExtra(EXTRA_SELECTED_INDEX, 0)

        initViews()
        setupGridView()
    }

    private fun initViews() {
        gridView = findViewById(R.id.gridAvatarSelection)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "选择头像"

        btnBack.setOnClickListener {
            finish()
        }
    }

    private fun setupGridView() {
        val adapter = AvatarSelectionAdapter(
            context = this,
            avatarResources = avatarResources,
            selectedIndex = selectedIndex,
            onAvatarSelected = { position ->
                // 返回选中的头像索引
                val resultIntent = Intent()
                resultIntent.putExtra(RESULT_AVATAR_INDEX, position)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        )

        gridView.adapter = adapter
        gridView.numColumns = 6 // 设置列数
    }
}
