/*
 * Queries the device's music files by path, turns each path into a SongInfo, and lists each song
 * by title and duration. The labels are built from songs after that list is final, so a tapped row
 * index always matches songs.
 */
package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ArrayAdapter
import android.widget.ListView
import com.pribelio.app.Base2Activity
import com.pribelio.function.music.SongInfo

/** The device's songs; picking one returns it as "pick_data", with the caller's bundle as "extra_info". */
class LocalMusicActivity : Base2Activity() {
    private val songs = ArrayList<SongInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        songs.addAll(loadSongs())
        val list = ListView(this)
        // simple_list_item_2 has two text views, but only text1 is filled, with the combined
        // label.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, songs.map { "${it.title}  ${it.durationText}" })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("pick_data", songs[position]).putExtra("extra_info", intent.getBundleExtra("extra_info")))
            finish()
        }
        setContentView(list)
    }

    private fun loadSongs(): List<SongInfo> {
        val paths = ArrayList<String>()
        // Only rows marked as music are read, ordered by title. use closes the cursor, and rows
        // without a path are skipped.
        contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATA),
            MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)?.use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.let { paths.add(it) }
        }
        // Any path that SongInfo.fromMediaStore turns into null is dropped.
        return paths.mapNotNull { SongInfo.fromMediaStore(this, it) }
    }

    companion object {
        fun start(activity: Activity, requestCode: Int, extra: Bundle?) {
            activity.startActivityForResult(Intent(activity, LocalMusicActivity::class.java).putExtra("extra_info", extra), requestCode)
        }
    }
}
