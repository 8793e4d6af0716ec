package com.daldalix.daldalix

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * One element of a Fountain screenplay, as FastFountainParser makes it and FNPaginator pages it.
 * type uses the codes of FastFountainParser; isDualDialogue marks both cues of a dual dialogue.
 */
@Parcelize
class FNElement(
        var type: Int = 0,
        var text: String = "",
        var isCentered: Boolean = false,
        var isDualDialogue: Boolean = false,
        var sceneNumber: String? = null,
        var sectionLevel: Int = 0)
    : Parcelable
{
    fun updateText(newText: String) {
        text = newText
    }

    fun setTrimmedText(trimmed: String) {
        text = trimmed
    }

    companion object {
        fun create(text: String, type: Int): FNElement {
            return FNElement(type, text)
        }

        /**
         * The name of a type code; lower-cased with '-' for ' ' it is the element's CSS class.
         */
        fun elementTypeString(type: Int): String {
            return when (type) {
                0 -> "Section Heading"
                1 -> "Character"
                2 -> "Parenthetical"
                3 -> "Transition"
                4 -> "Dialogue"
                5 -> "Action"
                6 -> "Synopsis"
                7 -> "Page Break"
                8 -> "More"
                9 -> "Lyrics"
                10 -> "Boneyard"
                11 -> "Note"
                12 -> "Scene Heading"
                14 -> "Image"
                else -> "Unknown"
            }
        }
    }
}
