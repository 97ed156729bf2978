package dev.elrovel.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

class TrialActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pdf = TrialPdf.roundTrip(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF6B62EA))) {
                Surface(Modifier.fillMaxSize(), color = Color(0xFF0E1014)) {
                    var clicks by remember { mutableIntStateOf(0) }
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Image(
                            painter = painterResource(R.drawable.wordmark),
                            contentDescription = "Moqi",
                            modifier = Modifier.height(34.dp).testTag("wordmark"),
                        )
                        Text("Trial screen", color = Color(0xFFE8EDF5))
                        Text("PDF: $pdf", color = Color(0xFF9AA3B2))
                        Button(onClick = { clicks++ }) { Text("Press") }
                        Text("Clicks: $clicks", color = Color(0xFFE8EDF5))
                    }
                }
            }
        }
    }
}
