/*
 * Lists the Dolby codec names that the current audio output devices report, by asking the
 * AudioManager for its outputs and mapping each known encoding to a codec string.
 */
package com.ixletor.vstb7.platform.util

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import com.ixletor.vstb7.http.defaultLogger
import com.ixletor.vstb7.util.getApplicationContext

private const val CODEC_DOLBY_DIGITAL = "ac3"
private const val CODEC_DOLBY_DIGITAL_PLUS = "eac3"
private const val CODEC_DOLBY_ATMOS = "eac3-joc"

// support to check only Dolby audio codecs (ac3, eac3, eac3-joc)
fun getDolbySupportedCodecsNames(): List<String>{
    val audioManager = getApplicationContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val codecs:MutableList<String> = mutableListOf()

    val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    codecs.clear()
    // A name is added once for each device that reports it, so the list can hold duplicates;
    // encodings other than these three are skipped.
    for (device in devices) {
        val encodings = device.encodings
        for (encoding in encodings) {
            defaultLogger.trace { "Device: ${device.productName} encoding: $encoding device type: ${device.type}" }
            when(encoding){
                AudioFormat.ENCODING_AC3-> codecs.add(CODEC_DOLBY_DIGITAL)
                AudioFormat.ENCODING_E_AC3-> codecs.add(CODEC_DOLBY_DIGITAL_PLUS)
                AudioFormat.ENCODING_E_AC3_JOC-> codecs.add(CODEC_DOLBY_ATMOS)
            }
        }
    }
    // The list is empty when no output reports a Dolby encoding.
    return codecs
}
