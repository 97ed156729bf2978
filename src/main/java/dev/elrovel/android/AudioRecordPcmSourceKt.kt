@file:JvmName("AudioRecordPcmSourceKt")

package dev.elrovel.android

import android.media.AudioDeviceInfo

import dev.elrovel.core.InputRoute

/** Nullable platform device in, [InputRoute] out. */
fun routeOf(device: AudioDeviceInfo?): InputRoute? =
    device?.let { inputRouteOf(it.type, it.productName) }

/**
 * Any type other than the built-in mic counts as external. A missing product name becomes an empty
 * string.
 */
fun inputRouteOf(type: Int, productName: CharSequence?): InputRoute =
    InputRoute(type == AudioDeviceInfo.TYPE_BUILTIN_MIC, productName?.toString() ?: "")
