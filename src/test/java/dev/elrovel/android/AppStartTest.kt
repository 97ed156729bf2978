/*
 * Launches MainActivity through a Compose rule and checks that the language choice screen is
 * shown, with both its Chinese prompt and an English option displayed.
 */
package dev.elrovel.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShowsTheLanguageGate() {
        compose.onNodeWithText("选择界面语言").assertIsDisplayed()
        compose.onNodeWithText("English").assertIsDisplayed()
    }
}
