package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import com.pribelio.app.Base2Activity
import com.pribelio.ui.bean.ThumbnailBean

/**
 * The album screen: pick photos and videos for the editor.
 */
class AlbumActivity : Base2Activity() {
    companion object {
        fun start(activity: Activity, from: String, singleChoice: Boolean, type: Int, functionType: Int) {
            activity.startActivity(Intent(activity, AlbumActivity::class.java).apply {
                putExtra("from", from)
                putExtra("single_choice", singleChoice)
                putExtra("type", type)
                putExtra("function_type", functionType)
            })
        }

        /** Opens the album to add media, with [selected] already picked; the result holds "picked_data". */
        fun startForResult(activity: Activity, from: String, selected: List<ThumbnailBean>?, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, AlbumActivity::class.java).apply {
                putExtra("from", from)
                putParcelableArrayListExtra("selected", selected?.let { ArrayList(it) })
            }, requestCode)
        }
    }
}
