/*
 * Renders a summary body either as a collapsible outline, for map-format summaries, or as prose.
 * SummaryContent parses the markdown into a SummaryTree only for the MAP format and hands anything
 * else to SummaryBody. SummaryOutline walks that tree's topics and keeps each topic's collapse
 * state in a map keyed by its topic index. TopicRow toggles that map through a click or an
 * accessibility action, which recomposes the outline. LeafRow draws the two levels beneath each
 * topic, with an indent per depth and a marker for each node kind.
 */
package dev.elrovel.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.archive.SummaryFormat
import dev.elrovel.core.archive.SummaryTree

/** Test tag for the collapsible map outline (structured summaries). */
const val SUMMARY_MAP_TAG = "moqi.summary.map"
/**
 * Builds a per-topic test tag from the topic's position in tree.topics; for example, index 2
 * yields a tag ending in ".topic.2".
 */
fun summaryMapTopicTag(index: Int) = "moqi.summary.map.topic.$index"

/**
 * Renders a summary's body in the kind it actually is: a map summary as a
 * collapsible outline; anything else as the prose it reads as.
 */
@Composable
fun SummaryContent(markdown: String, format: SummaryFormat, dimmed: Boolean) {
    // Keyed on both inputs, so parsing reruns only when the text or the format changes, not when
    // only dimmed changes.
    val tree = remember(markdown, format) {
        if (format == SummaryFormat.MAP) SummaryTree.parse(markdown) else null
    }
    // When no tree is produced, the raw markdown is shown as prose, with the same dimming.
    if (tree != null) SummaryOutline(tree, dimmed) else SummaryBody(markdown, dimmed)
}

/**
 * Full body in map mode: L1 topics collapse behind a state-bearing chevron.
 * L2 always renders indented beneath its topic; L3 leaves get 18dp more per
 * level, with status marks for decisions and actions and bullets for points.
 * Expanding to read never truncates.
 */
@Composable
fun SummaryOutline(tree: SummaryTree, dimmed: Boolean, modifier: Modifier = Modifier) {
    // A topic that is absent from the map counts as expanded, so every topic starts open. Because
    // the map is remembered per tree, a new tree starts with fresh state. Keys are positions, not
    // topics.
    val collapsed = remember(tree) { mutableStateMapOf<Int, Boolean>() }
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .alpha(if (dimmed) 0.55f else 1f)
                .testTag(SUMMARY_MAP_TAG),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        tree.topics.forEachIndexed { ti, topic ->
            val isCollapsed = collapsed[ti] == true
            TopicRow(
                index = ti,
                text = topic.text,
                expanded = !isCollapsed,
                hasChildren = topic.children.isNotEmpty(),
                onClick = { if (isCollapsed) collapsed.remove(ti) else collapsed[ti] = true },
            )
            // Only two levels under a topic are walked: L2 nodes at depth 1 and their children at
            // depth 2. Children of L3 nodes are not drawn here.
            if (!isCollapsed) {
                topic.children.forEach { l2 ->
                    LeafRow(l2, depth = 1)
                    l2.children.forEach { l3 -> LeafRow(l3, depth = 2) }
                }
            }
        }
    }
}

/**
 * L1 row: the chevron's tint tells whether the topic has children, its
 * rotation whether the topic is expanded.
 */
@Composable
private fun TopicRow(index: Int, text: String, expanded: Boolean, hasChildren: Boolean, onClick: () -> Unit) {
    // The arrow points right at 0 degrees while collapsed and is animated to 90 degrees, pointing
    // down, when expanded.
    val rotation by animateFloatAsState(if (expanded) 90f else 0f, label = "map-topic-chevron")
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .testTag(summaryMapTopicTag(index))
                .clickable(onClick = onClick)
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    // Only the action that fits the current state is exposed. Both actions run the
                    // same toggle and return true to report that the action was handled.
                    if (expanded) collapse { onClick(); true } else expand { onClick(); true }
                }
                .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.KeyboardArrowRight,
            contentDescription = null, // the merged row carries the meaning
            modifier = Modifier.size(20.dp).rotate(rotation),
            tint = if (hasChildren) MaterialTheme.colorScheme.primary else moqiSecondary,
        )
        Text(
            text,
            modifier = Modifier.padding(start = 6.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Leaf row (L2/L3): its own indent, shared marker column so text stays aligned. */
private val LEAF_INDENT = 26.dp
private val LEAF_STEP = 18.dp

@Composable
private fun LeafRow(node: SummaryTree.Node, depth: Int) {
    // Point rows skip merging because the bullet clears its own semantics, so only the node text
    // is read aloud.
    val merge = if (node.kind == SummaryTree.Kind.POINT) {
        Modifier
    } else {
        // Marks carry shape (✓/→), not only color; TalkBack reads the kind's
        // prefix together with the text.
        Modifier.semantics(mergeDescendants = true) {
            // The merged description replaces the child texts, so TalkBack reads the kind's prefix
            // together with the node text in one announcement.
            contentDescription = node.kind.prefixed(node.text)
        }
    }
    // Depth 1 gives 26dp and depth 2 gives 26 + 18 = 44dp, so each deeper level shifts right by
    // LEAF_STEP.
    val indent = LEAF_INDENT + LEAF_STEP * (depth - 1)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = indent, top = 2.dp, bottom = 2.dp)
                .then(merge),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 22dp marker column keeps text at the same start position within a depth,
        // whichever marker the row carries.
        Box(Modifier.width(22.dp).padding(top = 2.dp), contentAlignment = Alignment.CenterStart) {
            when (node.kind) {
                SummaryTree.Kind.POINT -> Text(
                    "•",
                    modifier = Modifier.clearAndSetSemantics { },
                    color = moqiSecondary,
                    fontSize = 14.sp,
                )
                // The icons have null descriptions because the row's merged contentDescription
                // already names the kind.
                SummaryTree.Kind.DECIDED -> Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                SummaryTree.Kind.ACTION -> Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Text(
            node.text,
            fontSize = 14.sp,
            fontWeight = if (node.kind == SummaryTree.Kind.POINT) FontWeight.Normal else FontWeight.Medium,
        )
    }
}
