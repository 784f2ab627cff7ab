/*
 * Maps a Resource to the Tile that one screen area shows. A resource with stopAt set becomes a
 * LeftBreakTile, with black and white as default colors; any other resource becomes an ImageTile.
 * MainTileFactory first turns a video URL without stopAt into a MainVideoTile and passes
 * everything else to the base rules. The companion holds one shared factory per area, main and
 * left, and a Translation becomes a TranslationTile in both.
 */
package com.sybetra.android.ui.player

import com.sybetra.android.data.model.Resource
import com.sybetra.android.data.model.Translation

/**
 * Turns resources into tiles. The side area shows images and break tiles; the main area adds
 * video.
 */
open class SrcTileFactory {
    open fun from(resource: Resource): Tile {
        if (resource.stopAt != null) {
            return LeftBreakTile(resource.id, resource.text ?: "", resource.bgColor ?: "#000000",
                resource.fgColor ?: "#FFFFFF", resource.stopAt)
        }
        return ImageTile(resource.id, resource.url)
    }

    fun from(translation: Translation): Tile = TranslationTile(translation.id, translation.url)

    companion object {
        private val videoExtensions = setOf("mp4", "webm", "mkv", "m3u8", "mov", "3gp", "ts")

        val main: SrcTileFactory = MainTileFactory()
        val left = SrcTileFactory()

        // Drops the query string, then takes the text after the last dot and lowercases it, so
        // "clip.MP4?t=3" gives "mp4" and counts as video. A URL with no dot yields the whole
        // string, which matches only if it equals an extension.
        fun isVideo(url: String) = url.substringBefore('?').substringAfterLast('.').lowercase() in videoExtensions
    }
}

class MainTileFactory : SrcTileFactory() {
    override fun from(resource: Resource): Tile {
        // A break resource stays a break tile even when its URL names a video file.
        if (resource.stopAt == null && isVideo(resource.url)) {
            return MainVideoTile(resource.id, resource.url, volume = resource.volume ?: 1f)
        }
        return super.from(resource)
    }
}
