/*
 * Renders a full-screen, vertically centered language chooser that lists each AppLanguage as a
 * full-width button and reports the tapped one through onPick. It holds no state: the caller
 * supplies the suggested language and decides what happens after a pick, and the screen redraws
 * only from those two arguments.
 */
package dev.elrovel.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage

/** Language picker; the suggested language is shown as a filled button, the others outlined. */
@Composable
fun LanguageGate(suggested: AppLanguage, onPick: (AppLanguage) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every line is shown in both Chinese and English.
        Text("选择界面语言", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("Choose your language", color = moqiSecondary, fontSize = 16.sp)
        Spacer(Modifier.height(10.dp))
        Text(
            "它同时决定线上会议把听到的话翻译成哪种语言。",
            color = moqiSecondary,
            fontSize = 13.sp,
        )
        Text(
            "It also sets the language everything you hear gets translated into during an online meeting.",
            color = moqiSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(24.dp))
        // Buttons appear in the declaration order of AppLanguage.entries, so reordering the enum
        // reorders this list; because suggested is a non-null AppLanguage, exactly one entry gets
        // the filled style.
        for (lang in AppLanguage.entries) {
            if (lang == suggested) {
                // Each lambda captures its own loop value, so a tap reports that button's
                // language; nothing here blocks repeated taps, and each one calls onPick again.
                Button(
                    onClick = { onPick(lang) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                ) { Text(lang.nativeName, modifier = Modifier.padding(vertical = 6.dp), fontSize = 17.sp) }
            } else {
                // The border color is set explicitly here and the label below fixes its text to
                // white, while the filled Button above keeps its theme defaults for both.
                OutlinedButton(
                    onClick = { onPick(lang) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    border = BorderStroke(1.dp, Color(0xFF6B62EA)),
                ) {
                    Text(
                        lang.nativeName,
                        modifier = Modifier.padding(vertical = 6.dp),
                        color = Color.White,
                        fontSize = 17.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The settings hint sits below the list in the tertiary color, one step quieter than the
        // secondary-colored explanatory lines above.
        Text(
            "之后可以在「设置」里改。",
            color = moqiTertiary,
            fontSize = 12.sp,
        )
        Text(
            "You can change this later in Settings.",
            color = moqiTertiary,
            fontSize = 12.sp,
        )
    }
}
