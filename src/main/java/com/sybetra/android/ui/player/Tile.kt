package com.sybetra.android.ui.player

/**
 * What one area of the screen shows.
 */
abstract class Tile {
    abstract val id: Long?
}

abstract class SrcTile : Tile() {
    abstract val src: String
}

/**
 * Nothing scheduled.
 */
class EmptyTile : Tile() {
    override val id: Long? = null
}

data class ImageTile(override val id: Long?, override val src: String) : SrcTile()

/**
 * A live broadcast, played through the WebRTC client.
 */
data class TranslationTile(override val id: Long?, override val src: String) : SrcTile()

data class Weather(val temp: String?, val icon: String?)
