package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import com.pribelio.app.Base2Activity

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
    }
}
