/*
 * Maps each speaker-calibration failure reason to a Chinese and English message that says what
 * went wrong and how to retry or mark yourself by hand.
 */
package dev.elrovel.android

import dev.elrovel.core.LocalizedText
import dev.elrovel.core.SpeakerCalibration

object CalibrationFailureCopy {
    val ambiguous = LocalizedText(
        "标定失败：那几秒里不止一个人在说话。\n点下面「重新标定」，只由你一个人说一两句；或者点字幕里你自己说的那一行，选「这个说话人是我」。它不会猜 —— 猜错会让整场每句都弹错卡。",
        "Calibration failed: more than one person was speaking in those seconds.\nTap \"Calibrate again\" below and say a sentence or two on your own, or tap one of your own lines in the subtitles and choose \"This speaker is me\". It won't guess; a wrong guess would pop the wrong card for every sentence.",
    )
    val notEnoughSpeech = LocalizedText(
        "标定失败：采到的语音太少。\n点下面「重新标定」，然后马上开口说一两句；或者点字幕里你自己说的那一行，选「这个说话人是我」。",
        "Calibration failed: too little speech captured.\nTap \"Calibrate again\" below and start speaking right away, or tap one of your own lines in the subtitles and choose \"This speaker is me\".",
    )

    /**
     * Used as an expression, this when must cover every FailureReason, so a new reason will not
     * compile until it is given copy here.
     */
    fun of(reason: SpeakerCalibration.FailureReason): LocalizedText = when (reason) {
        SpeakerCalibration.FailureReason.AMBIGUOUS -> ambiguous
        SpeakerCalibration.FailureReason.NOT_ENOUGH_SPEECH -> notEnoughSpeech
    }
}
