/*
 * Caps a requested video bitrate to what the device can encode. On Lollipop and newer it uses the
 * codec's reported bitrate range, and on older releases it uses the bitrate of the best available
 * camcorder profile.
 */
package com.pribelio.function.media

import android.annotation.SuppressLint
import android.media.CamcorderProfile
import android.media.MediaCodec
import android.os.Build

object BitrateUtil {

    @SuppressLint("NewApi")
    @JvmStatic
    fun clampBitrate(mediaCodec: MediaCodec?, type: String, bitrate: Int): Int {
        var outBitrate = bitrate
        if (mediaCodec == null) {
            return outBitrate
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val info = mediaCodec.codecInfo
            val range =
                    info.getCapabilitiesForType(type)?.videoCapabilities?.bitrateRange ?: return outBitrate

            // An out-of-range request becomes half the upper limit, not the nearest bound. For
            // example, 50,000,000 against a 64,000..20,000,000 range becomes 10,000,000.
            if (!range.contains(outBitrate)) outBitrate = range.upper?.div(2) ?: outBitrate
        } else {
            // Uses the highest of 1080p, 720p and 480p that has a profile. With none, the request
            // is returned unchanged.
            val quality = when {
                CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) -> CamcorderProfile.QUALITY_1080P
                CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P) -> CamcorderProfile.QUALITY_720P
                CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) -> CamcorderProfile.QUALITY_480P
                else -> return outBitrate
            }

            if (outBitrate > CamcorderProfile.get(quality).videoBitRate) {
                outBitrate = CamcorderProfile.get(quality).videoBitRate
            }
        }
        return outBitrate
    }
}
