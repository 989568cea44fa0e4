package com.fendalia.signage.content

/**
 * Whole layout: its own width and height plus its zones.
 */
data class SignageLayout(val width: Int, val height: Int, val elements: List<LayoutElement>)
