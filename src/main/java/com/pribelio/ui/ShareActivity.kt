package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.TimedCache
import com.pribelio.function.share.ShareLauncher

/** The saved video: its first frame, where it was saved, and a button to share it. */
class ShareActivity : Base2Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra(EXTRA_PATH) ?: ""
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        (TimedCache.remove(PREVIEW_KEY + path) as? Bitmap)?.let { preview ->
            column.addView(ImageView(this).apply { setImageBitmap(preview) }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        column.addView(TextView(this).apply { text = path })
        column.addView(Button(this).apply {
            setText(R.string.share_save_share_to)
            setOnClickListener { ShareLauncher.shareWithChooser(this@ShareActivity, path, 2) }
        })
        setContentView(column)
    }

    companion object {
        private const val EXTRA_PATH = "path"
        private const val EXTRA_SHARE_MODE = "share_mode"
        private const val PREVIEW_KEY = "share_preview:"
        private const val PREVIEW_TTL = 60_000L

        fun start(context: Context, preview: Bitmap?, path: String, shareMode: Boolean) {
            if (preview != null) TimedCache.put(PREVIEW_KEY + path, preview, PREVIEW_TTL)
            context.startActivity(Intent(context, ShareActivity::class.java)
                .putExtra(EXTRA_PATH, path)
                .putExtra(EXTRA_SHARE_MODE, shareMode))
        }
    }
}
