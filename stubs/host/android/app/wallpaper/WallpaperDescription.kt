// Stand-in for an Android 16 (API 36) class that Robolectric's ShadowWallpaperManager names in its
// method signatures; the SDK 35 framework lacks it, so the shadow (and WallpaperManager) could not load.
package android.app.wallpaper

class WallpaperDescription
