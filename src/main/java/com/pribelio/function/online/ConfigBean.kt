/*
 * Reads a file, joins its lines, strips two characters from each end, decodes the rest with
 * TextResolver and maps the resulting JSON onto a ConfigBean through Gson. The setters are
 * private, so Gson's reflection fills the fields.
 */
package com.pribelio.function.online

import android.support.annotation.Keep
import com.android.absbase.helper.log.ErrorLogger
import com.base.crypto.codec.TextResolver
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

@Keep
class ConfigBean {

  var url: String? = null
    private set
  var packageName: String? = null
    private set
  var version: String? = null
    private set
  var lastUpdateTime: Long = 0
    private set
  var time: Int = 0
    private set
  var child: List<ConfigBean>? = null
    private set

  companion object {
    private val TAG = ConfigBean::class.java.simpleName

    @JvmStatic
    fun parse(string: String): ConfigBean? {
      return load(string)
    }

    fun load(path: String): ConfigBean? {
      var configBean: ConfigBean? = null
      val file = File(path)
      // The file is opened outside the try, so a missing or unreadable file throws to the caller
      // instead of yielding null.
      val reader: BufferedReader = BufferedReader(InputStreamReader(FileInputStream(file)))
      var line: String?
      val strBuilder: StringBuilder = StringBuilder()
      while (true) {
        line = reader.readLine()
        if (line != null) {
          // readLine drops line breaks, so the lines "ab" and "cd" become "abcd".
          strBuilder.append(line)
        } else break
      }
      reader.close()
      // Content shorter than four characters makes substring throw, and load then returns null, as
      // it does for decode or JSON errors.
      try {
        ErrorLogger.log(TAG, strBuilder.toString())
        // Drop the two wrapper characters on each side before decoding.
        val cipherText = strBuilder.toString().substring(2, strBuilder.toString().length - 2)
        val plainText = TextResolver.resolve(cipherText)
        ErrorLogger.log(TAG, plainText)
        configBean = Gson().fromJson(plainText, ConfigBean::class.java)
      } catch (e: Exception) {
        e.printStackTrace()
      }
      return configBean
    }
  }
}
