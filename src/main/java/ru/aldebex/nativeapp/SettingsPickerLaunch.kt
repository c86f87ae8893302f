package ru.aldebex.nativeapp

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class SettingsPickerLaunch(private val picker: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
override fun invoke() {
                    // Restricts the picker to image MIME types.
                    picker.launch("image/*")
                }
}
