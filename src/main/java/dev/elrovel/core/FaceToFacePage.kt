/*
 * Defines the three face-to-face page values: SPLIT, MINE and THEIRS.
 */
package dev.elrovel.core

public enum class FaceToFacePage { SPLIT, MINE, THEIRS }
