/*
 * Holds a compressed image as base64 text with its pixel size and byte count.
 */
package com.jalsafen.entity

data class ImageEntity(val base64: String, val width: Int, val height: Int, val size: Long)
