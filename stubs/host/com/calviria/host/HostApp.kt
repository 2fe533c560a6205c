// Stand-in for the device around the app (Robolectric is the host): the Application that does what
// the device does before the app runs. It installs the manifest's providers (Robolectric does not),
// puts the device's media store (MediaStoreProvider) over a fresh copy of the sample media folder,
// grants what a user would (media read permissions, all-files access) and tells Robolectric's
// shadows what the device knows of the sample files.
package com.calviria.host

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

class HostApp : Application() {
    override fun onCreate() {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (info in packageManager.getPackageInfo(packageName, flags).providers.orEmpty()) {
            val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(this, info)
        }
        shadowOf(this).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
        // The device's shared storage, which Environment.isExternalStorageManager() looks at
        ShadowEnvironment.addExternalDir("emulated")
        // Each app start works on its own copy: the app deletes, writes and moves files. The copy keeps
        // each file's modification time, which dates a photo without EXIF
        val source = File(System.getProperty("calviria.media") ?: "stubs/media")
        mediaDir = Files.createTempDirectory("media").toFile().also { source.copyRecursively(it) }
        source.walkTopDown().forEach { File(mediaDir, it.relativeTo(source).path).setLastModified(it.lastModified()) }
        Robolectric.buildContentProvider(MediaStoreProvider::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        // A device runs one Application per process; Robolectric makes one per test, so the
        // view-model factory that androidx caches with the first one is let go
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        registerVideoSamples(mediaDir)
        registerAudioSamples(this, mediaDir)
        super.onCreate()
    }

    companion object {
        /** The media folder the device's media store serves in this run. */
        lateinit var mediaDir: File
    }
}
