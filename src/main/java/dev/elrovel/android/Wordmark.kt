package dev.elrovel.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Test tag on the wordmark's [Image], so a test can assert the mark is wired without pixel-matching. */
const val WORDMARK_TAG = "wordmark"

/**
 * The "Moqi" wordmark (`R.drawable.wordmark`), drawn at the given [height].
 */
@Composable
fun Wordmark(height: Dp = 34.dp, modifier: Modifier = Modifier) {
    // Fit keeps the whole glyph within the given height; the width follows the image's aspect ratio.
    Image(
        painter = painterResource(R.drawable.wordmark),
        contentDescription = "Moqi",
        modifier = modifier.height(height).testTag(WORDMARK_TAG),
        contentScale = ContentScale.Fit,
    )
}
