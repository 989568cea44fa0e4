/*
 * Describes a screen layout as a canvas size plus its positioned zones.
 */
package com.fendalia.signage.content

/**
 * Nothing here checks that element positions fit within the canvas size.
 */
data class SignageLayout(val canvasWidth: Int, val canvasHeight: Int, val elements: List<LayoutElement>)
