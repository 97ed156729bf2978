package dev.elrovel.android

import android.Manifest
import android.content.Intent
import android.content.pm.ProviderInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class TrialActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<TrialActivity>()

    @Test
    fun buttonClickCounts() {
        rule.onNodeWithTag("wordmark").assertIsDisplayed()
        rule.onNodeWithText("PDF: hello pdf").assertIsDisplayed()
        rule.onNodeWithText("Press").performClick()
        rule.onNodeWithText("Clicks: 1").assertIsDisplayed()
    }

    @Test
    fun serviceAndProvider() {
        val service = Robolectric.buildService(TrialService::class.java, Intent()).create().startCommand(0, 1).get()
        assertEquals(1, service.started)
        // DocumentsProvider.attachInfo insists on exported + MANAGE_DOCUMENTS; setupContentProvider gives neither.
        val info = ProviderInfo().apply {
            authority = "dev.elrovel.android.trial"
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        val provider = Robolectric.buildContentProvider(TrialProvider::class.java).create(info).get()
        provider.queryRoots(null).use { c ->
            c.moveToFirst()
            assertEquals(R.mipmap.ic_launcher, c.getInt(2))
        }
        assertEquals("wordmark", rule.activity.resources.getResourceEntryName(R.drawable.wordmark))
        assertEquals("Theme.Moqi", rule.activity.resources.getResourceEntryName(R.style.Theme_Moqi))
    }
}
