/*
 * Lists audio input devices and picks a preferred external microphone from them. list returns
 * input sources sorted by type and id, external filters that list down to ranked device types and
 * chooses the lowest rank with id as tie-breaker, and label builds the display text for any
 * device.
 */
package com.galbeno.app.ui

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

object MicrophoneInputs {
    fun list(context: Context): List<AudioDeviceInfo> =
        context.getSystemService(AudioManager::class.java)
            .getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter(AudioDeviceInfo::isSource)
            .sortedWith(compareBy(AudioDeviceInfo::getType, AudioDeviceInfo::getId))

    // Lower rank is preferred; 100 marks a device that is not an external microphone.
    private fun rank(device: AudioDeviceInfo): Int = when (device.type) {
        // Preference order: USB 0, wired headset 1, Bluetooth SCO or BLE 2, line or aux 3.
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> 1
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> 0
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_AUX_LINE -> 3
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 2
        else -> if (Build.VERSION.SDK_INT >= 31 && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET) 2 else 100
    }

    /**
     * A wired headset (rank 1) and a USB device (rank 0) yield the USB device; two USB devices
     * yield the lower id; an empty list or only built-in mics yield null.
     */
    fun external(devices: List<AudioDeviceInfo>): AudioDeviceInfo? =
        devices.filter { it.isSource && rank(it) < 100 }
            .minWithOrNull(compareBy(::rank, AudioDeviceInfo::getId))

    fun label(context: Context, device: AudioDeviceInfo): String {
        val type = when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "mic_builtin"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "mic_wired"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "mic_usb"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "mic_bluetooth"
            else -> if (Build.VERSION.SDK_INT >= 31 && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET) "mic_bluetooth" else "mic_other"
        }
        // The built-in mic gets a label here but ranks 100, so external never picks it; the id
        // suffix tells apart devices with the same product name.
        return "${AppLanguage.text(context, type)} · ${device.productName} (#${device.id})"
    }
}
