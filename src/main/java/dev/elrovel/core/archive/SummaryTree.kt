/*
 * Turns a Markdown bullet-list summary into an immutable tree of topics and renders it back as
 * indented share text. parse() splits the text into lines and runs each line through listItem()
 * and classify(). It then attaches each item using a stack of (indentation, ancestor chain)
 * entries over mutable Builder nodes, which are frozen into Node values at the end. shareText()
 * walks the tree depth-first and adds kind prefixes back through Kind.prefixed().
 */
package dev.elrovel.core.archive

/**
 * 要点摘要文本（Markdown 列表）→ 树。无法成树时 [parse] 返回 null。
 *
 * - 列表项以 `-` 或 `*` 开头，缩进决定层级（制表符按 4 个空格计）。
 * - checkbox `[ ]/[x]/[X]` 剥离后当普通列表项。
 * - 非列表行忽略。
 * - 加粗标记 `**` 去掉，`Decided:`/`Action:`（及中文对应）前缀决定 [Kind]。
 */
class SummaryTree private constructor(val topics: List<Node>) {

    /** 树节点：正文、类别与子节点。 */
    data class Node(
        val text: String,
        val kind: Kind = Kind.POINT,
        val children: List<Node> = emptyList(),
    )

    /** 要点类别。 */
    enum class Kind(val wire: String) {
        POINT("point"), DECIDED("decided"), ACTION("action");

        /** 按正文是否含汉字，在前面加中文或英文类别前缀；POINT 原样返回。 */
        fun prefixed(text: String): String {
            // Only the CJK Unified Ideographs block counts, so for example "买牛奶" as ACTION becomes
            // "行动：买牛奶".
            val zh = text.any { it.code in 0x4E00..0x9FFF }
            return when (this) {
                POINT -> text
                DECIDED -> "${if (zh) "决定：" else "Decided: "}$text"
                ACTION -> "${if (zh) "行动：" else "Action: "}$text"
            }
        }

        companion object {
            internal val PREFIXES = listOf("Decided:" to DECIDED, "决定：" to DECIDED,
                "Action:" to ACTION, "行动：" to ACTION)
        }
    }

    /**
     * The constructor is private, so every instance comes from parse() and holds at least one
     * topic with children.
     */
    override fun equals(other: Any?): Boolean = other is SummaryTree && other.topics == topics
    override fun hashCode(): Int = topics.hashCode()
    override fun toString(): String = "SummaryTree($topics)"

    // ── 分享文本 ─────────────────────────────────────────────────────────────
    /** 分享文本 = 标题 + 缩进列表形式的树；标题为空时只有树。 */
    fun shareText(title: String): String {
        val body = buildList { walk(topics, 0) }.joinToString("\n")
        val t = title.trim()
        // A title made only of whitespace counts as empty.
        return if (t.isEmpty()) body else "$t\n\n$body"
    }

    private fun MutableList<String>.walk(nodes: List<Node>, depth: Int) {
        for (n in nodes) {
            // Indentation is rebuilt at two spaces per depth, so source tabs or four-space steps
            // come out as "  - " at depth 1.
            add("${"  ".repeat(depth)}- ${n.kind.prefixed(n.text)}")
            walk(n.children, depth + 1)
        }
    }

    companion object {
        /** 最大嵌套深度；更深的项就近挂到该层节点下，不丢文字。 */
        const val MAX_DEPTH = 2

        /**
         * 解析生成产物。至少一个顶层项有子项时返回 [SummaryTree]，否则返回 null。
         */
        fun parse(markdown: String): SummaryTree? {
            // CRLF is replaced before lone CR, so Windows and old-style endings split exactly like
            // LF.
            val text = markdown.replace("\r\n", "\n").replace("\r", "\n")
            val roots = mutableListOf<Builder>()
            // (缩进, 从顶层项到当前项的链)
            val stack = ArrayDeque<Pair<Int, List<Builder>>>()
            for (line in text.split("\n")) {
                val (ind, raw) = listItem(line) ?: continue
                val (kind, t) = classify(raw)
                // An item that is only a prefix, such as "Action:", or an empty checkbox is
                // dropped without touching the stack.
                if (t.isEmpty()) continue   // 去前缀后为空的项跳过
                val b = Builder(t, kind)
                // Pops every entry at the same or deeper indentation, so a sibling replaces its
                // predecessor; indents 0,2,4,2 put the last item under the first.
                while (stack.isNotEmpty() && stack.last().first >= ind) stack.removeLast()
                // An empty stack means a top-level item, even when it is indented.
                if (stack.isEmpty()) { roots += b; stack.addLast(ind to listOf(b)) }
                else {
                    var chain = stack.last().second
                    // The chain is capped here, so with indents 0,2,4,6 the item at 6 sees chain
                    // [a,b,c] cut to [a,b] and becomes a sibling of c under b; nothing goes deeper
                    // than depth 2.
                    if (chain.size > MAX_DEPTH) chain = chain.take(MAX_DEPTH)
                    chain.last().children += b
                    stack.addLast(ind to chain + b)
                }
            }
            // A flat list of any length gives null, as does text with no list items.
            return if (roots.any { it.children.isNotEmpty() }) SummaryTree(roots.map { it.freeze() }) else null
        }

        /** 列表标记行 → (空格宽度, 剩余文本)；非列表项 null。checkbox 剥离。 */
        internal fun listItem(line: String): Pair<Int, String>? {
            var w = 0; var i = 0
            // A tab adds 4 whatever its column.
            while (i < line.length && (line[i] == ' ' || line[i] == '\t')) {
                w += if (line[i] == '\t') 4 else 1; i++
            }
            if (i >= line.length || (line[i] != '-' && line[i] != '*')) return null
            // The marker must be followed by a space or tab, so "-foo", "**bold**" and a bare "-"
            // are not items.
            i++
            if (i >= line.length || (line[i] != ' ' && line[i] != '\t')) return null
            while (i < line.length && (line[i] == ' ' || line[i] == '\t')) i++
            var rest = line.substring(i)
            // A checkbox is stripped only when a space follows it, so a trailing "[x]" stays as
            // text.
            if (rest.startsWith("[ ] ") || rest.startsWith("[x] ") || rest.startsWith("[X] ")) rest = rest.substring(4)
            return w to rest
        }

        /** `Decided:`/`Action:`/中文前缀 → (kind, 去前缀后的正文)；无前缀 → POINT+原文。 */
        internal fun classify(raw: String): Pair<Kind, String> {
            // Bold markers are removed before prefix matching, so "**Decided:** x" becomes DECIDED
            // "x".
            val cleaned = raw.replace("**", "").trim()   // 去掉加粗标记
            for ((pre, kind) in Kind.PREFIXES) {
                // Matching ignores case, so "decided:" and "ACTION:" are also recognised.
                if (cleaned.startsWith(pre, ignoreCase = true)) {
                    return kind to cleaned.substring(pre.length).trim()
                }
            }
            return Kind.POINT to cleaned
        }

        /**
         * Children stay mutable while parsing; freeze() copies them recursively into Node lists.
         */
        private class Builder(val text: String, val kind: Kind) {
            val children = mutableListOf<Builder>()
            fun freeze(): Node = Node(text, kind, children.map { it.freeze() })
        }
    }
}
