/*
 * Reads the save folder from AppConstants into a label and edits it through a dialog. The notice
 * switch mirrors NoticeSettings and writes back to it on each toggle.
 */
package com.pribelio.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.AppConstants
import com.selnedor.settings.NoticeSettings

/**
 * The settings screen: the folder that saved videos go to, and whether the app may show notices.
 */
class SettingsActivity : Base2Activity() {
    /**
     * Shows the save folder. The label is refreshed from AppConstants only on create and after OK.
     */
    private lateinit var saveDirView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        saveDirView = findViewById<TextView>(R.id.tv_save_dir)!!
        saveDirView.text = AppConstants.getInstance().saveDir
        findViewById<View>(R.id.ll_save_dir).setOnClickListener { editSaveDir() }
        findViewById<Switch>(R.id.sw_notice).apply {
            isChecked = NoticeSettings.INSTANCE.enabled
            // Each toggle is stored straight away; there is no separate save step.
            setOnCheckedChangeListener { _, checked -> NoticeSettings.INSTANCE.enabled = checked }
        }
    }

    private fun editSaveDir() {
        // The field starts with the label's text, the folder currently shown.
        val input = EditText(this).apply { setText(saveDirView.text) }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_save_dir)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val constants = AppConstants.getInstance()
                // Surrounding spaces are trimmed before the value is stored. Cancel leaves both
                // the setting and the label unchanged.
                constants.saveDir = input.text.toString().trim()
                // an unusable folder falls back to the camera folder
                saveDirView.text = constants.saveDir
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
