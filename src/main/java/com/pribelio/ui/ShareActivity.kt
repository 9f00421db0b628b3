/*
 * Builds its layout in code: an optional preview image filling the spare height, the saved path, a
 * caption, and a row of five share targets of equal width. The preview bitmap travels through
 * TimedCache under PREVIEW_KEY plus the path, because start stores it there and onCreate takes it
 * out with remove. Only the path and the share mode go in the intent.
 */
package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.TimedCache
import com.pribelio.function.share.ShareImageItem
import com.pribelio.function.share.ShareLauncher
import java.io.File

/** The saved video: its first frame, where it was saved, and the apps to share it to. */
class ShareActivity : Base2Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra(EXTRA_PATH) ?: ""
        // The preview image is added with height 0 and weight 1, so it takes whatever height the
        // texts and the target row leave.
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        (TimedCache.remove(PREVIEW_KEY + path) as? Bitmap)?.let { preview ->
            column.addView(ImageView(this).apply { setImageBitmap(preview) }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        column.addView(TextView(this).apply { text = path })
        column.addView(TextView(this).apply { setText(R.string.share_save_share_to) })
        val targets = LinearLayout(this)
        val video = Uri.fromFile(File(path))
        // Each entry pairs a label, an icon and the action that shares the video to that target.
        // The loop turns each entry into a ShareImageItem.
        for ((label, icon, share) in listOf<Triple<Int, Int, () -> Unit>>(
            Triple(R.string.share_youtube, R.drawable.icon_share_youtube) { ShareLauncher.shareToYouTube(this, video, 2) },
            Triple(R.string.share_tiktok, R.drawable.icon_share_tiktok) { ShareLauncher.shareToTikTok(this, video, 2) },
            Triple(R.string.share_facebook, R.drawable.icon_share_facebook) { ShareLauncher.shareToFacebook(this, video, 2) },
            Triple(R.string.share_instagram, R.drawable.icon_share_instagram) { ShareLauncher.shareToInstagram(this, video, "", 2) },
            Triple(R.string.share_more, R.drawable.icon_share_more) { ShareLauncher.shareWithChooser(this, video, 2) })) {
            val item = ShareImageItem(this, null)
            item.getIcon().setImageResource(icon)
            item.getLabel().setText(label)
            item.setOnClickListener { share() }
            // Width 0 with weight 1 splits the row evenly among the five targets.
            targets.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        column.addView(targets)
        setContentView(column)
    }

    companion object {
        private const val EXTRA_PATH = "path"
        private const val EXTRA_SHARE_MODE = "share_mode"
        private const val PREVIEW_KEY = "share_preview:"
        private const val PREVIEW_TTL = 60_000L

        fun start(context: Context, preview: Bitmap?, path: String, shareMode: Boolean) {
            // A null preview stores nothing, so onCreate then shows no image. The key includes the
            // path, so previews for different videos do not collide.
            if (preview != null) TimedCache.put(PREVIEW_KEY + path, preview, PREVIEW_TTL)
            context.startActivity(Intent(context, ShareActivity::class.java)
                .putExtra(EXTRA_PATH, path)
                .putExtra(EXTRA_SHARE_MODE, shareMode))
        }
    }
}
