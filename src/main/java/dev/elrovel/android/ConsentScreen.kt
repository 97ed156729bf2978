/*
 * Renders a bilingual consent screen from a ConsentCorpus: headline, lede, a scrollable list of
 * itemized contents, two acknowledgement checkboxes, a privacy-policy link and Decline/Agree
 * buttons. Corpus text passes through bold, which turns paired ** markers into bold spans. The two
 * checkbox flags are local state, and Agree is enabled only while both are checked. What agreeing
 * or declining does is left to the caller through onAgree and onDecline.
 */
package dev.elrovel.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.ConsentCorpus
import dev.elrovel.core.MoqiEndpoints

/** Consent screen; Agree is enabled only after both acknowledgements are checked. */
@Composable
fun ConsentScreen(
    corpus: ConsentCorpus = ConsentCorpus.shared,
    onAgree: () -> Unit,
    onDecline: () -> Unit,
) {
    val context = LocalContext.current
    // Both flags use remember, not rememberSaveable, so they start false again whenever this
    // screen re-enters composition, including after activity recreation.
    var acknowledged by remember { mutableStateOf(false) }
    var notifiedOthers by remember { mutableStateOf(false) }

    // The lambda is remembered per context, so the same instance is reused across recompositions.
    // runCatching swallows a failed startActivity (for example, no app can handle the URL), so the
    // tap does nothing instead of crashing.
    val openPrivacyPolicy = remember(context) {
        {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MoqiEndpoints.privacyPolicyUrl)))
            }
            // An explicit Unit makes the lambda return Unit rather than the Result from
            // runCatching, matching the () -> Unit that onClick expects.
            Unit
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        // Header (bilingual)
        Text(corpus.headline.zh, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(
            corpus.headline.en,
            fontSize = 13.sp,
            color = moqiSecondary,
            modifier = Modifier.padding(top = 2.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(bold(corpus.lede.zh), fontSize = 14.sp)
        Text(
            bold(corpus.lede.en),
            fontSize = 12.sp,
            color = moqiSecondary,
            modifier = Modifier.padding(top = 4.dp),
        )

        // Itemized contents
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 14.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The enclosing column takes the leftover height via weight(1f) and scrolls on its
            // own, so the header, checkboxes and buttons stay in place while only the items
            // scroll.
            corpus.items.forEach { item ->
                Text(
                    bold(item.title.zh),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 10.dp),
                )
                // The bullet and indent are prefixed before bold runs, so ** markers inside a line
                // still toggle bold correctly.
                item.lines.forEach { line ->
                    Text(bold("· ${line.zh}"), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                    Text(bold("  ${line.en}"), fontSize = 12.sp, color = moqiSecondary)
                }
            }
        }

        // Acknowledgements
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
            Checkbox(checked = acknowledged, onCheckedChange = { acknowledged = it })
            Text(
                bold(corpus.acknowledge.zh),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.Top) {
            Checkbox(checked = notifiedOthers, onCheckedChange = { notifiedOthers = it })
            // This acknowledgement is a fixed string rather than corpus text, so swapping the
            // corpus does not change it.
            Text(
                "我确认已告知其他参会者：本次会议会录制并发送包含他们声音的音频到云端转写。",
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        TextButton(onClick = openPrivacyPolicy) { Text("隐私政策 Privacy Policy") }
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
            TextButton(onClick = onDecline) { Text("拒绝 Decline") }
            Spacer(Modifier.weight(1f))
            // Agree requires both acknowledgements; unchecking either one disables it again.
            Button(onClick = onAgree, enabled = acknowledged && notifiedOthers) {
                Text("同意并继续 Agree & Continue")
            }
        }
    }
}

/** Minimal `**bold**` markdown → [AnnotatedString] for the consent corpus. */
private fun bold(md: String): androidx.compose.ui.text.AnnotatedString {
    val b = AnnotatedString.Builder()
    var i = 0
    var open = false
    // The loop scans left to right and toggles bold at each ** pair. For example, "a **b** c"
    // yields "a " plain, "b" bold and " c" plain, with the markers removed. A single * is kept as
    // literal text, and there is no escape for a literal **.
    while (i < md.length) {
        if (md.startsWith("**", i)) {
            if (open) b.pop() else b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            open = !open
            i += 2
        } else {
            b.append(md[i])
            i += 1
        }
    }
    // With an odd number of markers, the last one leaves bold open. Popping here ends the span at
    // the end of the text, so everything after an unmatched ** is bold.
    if (open) b.pop()
    return b.toAnnotatedString()
}
