/*
 * Groups photos that look like duplicates. The first pass matches identical file contents, and the
 * second matches the remaining photos by an 8x8 brightness hash, compared only among photos with
 * the same dimensions. findDuplicates runs the byte-level pass first and removes every photo it
 * grouped before handing the rest to the visual pass. A photo that cannot be read or decoded is
 * quietly left out of the pass that failed on it. calculatePotentialSavings then sums the bytes
 * freed if all but the first photo in each group were deleted.
 */
package com.calviria.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.calviria.app.data.model.Photo
import java.security.MessageDigest

class DuplicateDetector(private val context: Context) {
    
    /**
     * totalSize is the sum of Photo.size over every member, including the photo that would be
     * kept.
     */
    data class DuplicateGroup(
        val photos: List<Photo>,
        val similarityType: SimilarityType,
        val totalSize: Long
    )
    
    enum class SimilarityType {
        EXACT_MATCH,     // Identical MD5 hash
        VISUAL_SIMILAR,  // Perceptual hash match
        SIZE_SIMILAR
    }
    
    /**
     * Only photos that actually landed in an exact group are excluded, so a photo with a unique
     * MD5 still gets a visual check.
     */
    suspend fun findDuplicates(photos: List<Photo>): List<DuplicateGroup> {
        val duplicateGroups = mutableListOf<DuplicateGroup>()
        
        // Group by exact match (MD5)
        val exactMatches = findExactDuplicates(photos)
        duplicateGroups.addAll(exactMatches)
        
        // Group by visual similarity
        val visualMatches = findVisualDuplicates(photos.filter { photo ->
            !exactMatches.any { group -> group.photos.contains(photo) }
        })
        duplicateGroups.addAll(visualMatches)
        
        // Both passes already emit only groups of two or more, so this filter removes nothing they
        // produce.
        return duplicateGroups.filter { it.photos.size > 1 }
    }
    
    private fun findExactDuplicates(photos: List<Photo>): List<DuplicateGroup> {
        val md5Groups = mutableMapOf<String, MutableList<Photo>>()
        photos.forEach { photo ->
            try {
                // The hex digest is the map key, so byte-identical files end up in the same list.
                md5Groups.getOrPut(calculateMD5(photo.uri)) { mutableListOf() }.add(photo)
            } catch (e: Exception) {
                // Skip photos that can't be read
            }
        }
        
        return md5Groups.values.filter { it.size > 1 }.map { group ->
            DuplicateGroup(
                photos = group,
                similarityType = SimilarityType.EXACT_MATCH,
                totalSize = group.sumOf { it.size }
            )
        }
    }
    
    private fun findVisualDuplicates(photos: List<Photo>): List<DuplicateGroup> {
        val duplicateGroups = mutableListOf<DuplicateGroup>()
        // Photo ids are shared across all dimension groups. Within a group, matching is greedy:
        // the first unprocessed photo claims every later unprocessed photo within distance 5 of
        // itself, not of each other. For example, with A–B at 4, B–C at 4 and A–C at 8, the result
        // is {A,B}, and C is left alone and dropped.
        val processed = mutableSetOf<Long>()
        
        // Group photos by dimensions first
        val sizeGroups = photos.groupBy { "${it.width}x${it.height}" }
            .filter { it.value.size >= 2 }
        
        for ((_, photosInGroup) in sizeGroups) {
            val hashes = mutableMapOf<Photo, String>()
            
            // Calculate perceptual hashes
            photosInGroup.forEach { photo ->
                try {
                    hashes[photo] = calculatePerceptualHash(photo.uri)
                } catch (e: Exception) {
                    // Skip photos that can't be processed
                }
            }
            
            // Find similar photos using Hamming distance
            val similarGroups = mutableListOf<MutableList<Photo>>()
            
            hashes.forEach { (photo1, hash1) ->
                if (photo1.id !in processed) {
                    val similarGroup = mutableListOf(photo1)
                    processed.add(photo1.id)
                    
                    hashes.forEach { (photo2, hash2) ->
                        if (photo2.id !in processed && photo1.id != photo2.id) {
                            val distance = calculateHammingDistance(hash1, hash2)
                            // Each hash has 64 characters, so at most 5 of 64 positions may
                            // differ.
                            if (distance <= 5) { // Threshold for similarity
                                similarGroup.add(photo2)
                                processed.add(photo2.id)
                            }
                        }
                    }
                    
                    if (similarGroup.size > 1) {
                        similarGroups.add(similarGroup)
                    }
                }
            }
            
            similarGroups.forEach { group ->
                duplicateGroups.add(
                    DuplicateGroup(
                        photos = group,
                        similarityType = SimilarityType.VISUAL_SIMILAR,
                        totalSize = group.sumOf { it.size }
                    )
                )
            }
        }
        
        return duplicateGroups
    }
    
    private fun calculateMD5(uri: Uri): String {
        // The file is streamed in DEFAULT_BUFFER_SIZE chunks, so the whole image is never held at
        // once. A null stream becomes the thrown exception, which the caller catches.
        return context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesRead: Int
            
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
            
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
            // key.
            digest.digest().joinToString("") { "%02x".format(it) }
        } ?: throw Exception("Cannot read image")
    }
    
    private fun calculatePerceptualHash(uri: Uri): String {
        val options = BitmapFactory.Options().apply {
            // Decoding shrinks each side by 4, for example 4000x3000 to 1000x750, before the 8x8
            // scale. A null stream or a failed decode both end in the exception.
            inSampleSize = 4 // Decode at reduced resolution
        }
        
        val bitmap = context.contentResolver.openInputStream(uri)?.use { 
            BitmapFactory.decodeStream(it, null, options)
        } ?: throw Exception("Cannot load image")
        
        // Resize to 8x8 for perceptual hash
        val resized = Bitmap.createScaledBitmap(bitmap, 8, 8, false)
        val pixels = IntArray(64)
        resized.getPixels(pixels, 0, 8, 0, 0, 8, 8)
        
        // Calculate average grayscale value
        val grays = pixels.map { pixel ->
            val r = (pixel shr 16) and 0xff
            val g = (pixel shr 8) and 0xff
            val b = pixel and 0xff
            (r + g + b) / 3
        }
        val average = grays.average()
        
        // Generate hash based on whether each pixel is above/below average
        val hash = grays.map { gray ->
            if (gray > average) "1" else "0"
        }.joinToString("")
        
        bitmap.recycle()
        resized.recycle()
        
        return hash
    }
    
    private fun calculateHammingDistance(hash1: String, hash2: String): Int {
        // Int.MAX_VALUE can never pass the threshold of 5, so hashes of different lengths are
        // never treated as similar.
        if (hash1.length != hash2.length) return Int.MAX_VALUE
        
        return hash1.zip(hash2).count { (a, b) -> a != b }
    }
    
    fun calculatePotentialSavings(groups: List<DuplicateGroup>): Long {
        return groups.sumOf { group ->
            // Keep only one photo from each group
            group.photos.drop(1).sumOf { it.size }
        }
    }
}
