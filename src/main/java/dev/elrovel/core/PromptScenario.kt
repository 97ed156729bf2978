/*
 * Lists the summary-card scenarios, each tied to a wire string. The wire string selects a
 * directive resource and maps back to an entry through fromWire, which falls back to INTERVIEW.
 * Title, materials header and hint are picked per entry by exhaustive when blocks, so adding an
 * entry requires a branch in each. The top-level loadResource reads a classpath resource as text
 * and fails loudly when it is absent.
 */
package dev.elrovel.core

/**
 * 主观小结的业务场景。
 *
 * 各场景共用同一份输出 schema，只换 system directive（从资源文件
 * `/prompt-card-directive-<wire>.txt` 读入），以及界面上的标题、资料栏标题和提示。
 */
public enum class PromptScenario(public val wire: String) {
    /** 求职面试 —— 默认。 */
    INTERVIEW("interview"),

    /** 销售通话 */
    SALES("sales"),

    /** 客服 */
    SUPPORT("support"),
    ;

    /** 该场景的 system directive，首次使用时从资源加载。 */
    public val directive: String by lazy { loadResource("/prompt-card-directive-$wire.txt") }

    /**
     * A getter, so each access builds a new LocalizedText.
     */
    public val title: LocalizedText
        get() = when (this) {
            INTERVIEW -> LocalizedText("求职面试", "Job interview")
            SALES -> LocalizedText("销售通话", "Sales call")
            SUPPORT -> LocalizedText("客服", "Customer support")
        }

    public val materialsHeader: LocalizedText
        get() = when (this) {
            INTERVIEW -> LocalizedText("会前资料（可留空）", "Materials (optional)")
            SALES -> LocalizedText("产品资料（介绍 / 价格 / 案例）", "Product material (brief / pricing / cases)")
            SUPPORT -> LocalizedText("知识库（操作 / 政策 / 限制）", "Knowledge base (how-to / policy / limits)")
        }

    /** 场景说明文字。 */
    public val hint: LocalizedText
        get() = when (this) {
            INTERVIEW -> LocalizedText(
                "对方是面试官。按面试题型分类，行为题走 STAR，选材来自你的故事库。",
                "The other party is the interviewer. Classified by question type; STAR for behavioural questions, drawing on your story bank.",
            )
            SALES -> LocalizedText(
                "对方是客户。按价格/异议/竞品/能力分类，只用你上传的产品材料里的事实 —— 材料里没有的，它会说没有，不会替你编一个数字。",
                "The other party is the customer. Classified by price / objection / competitor / capability, using only facts from the material you uploaded — if it is not in there, it will say so rather than invent a number for you.",
            )
            SUPPORT -> LocalizedText(
                "对方是客户。按故障/操作/情绪/账单分类，只用你上传的知识库里的事实 —— 一句自信的错误指引比承认查不到代价大得多。",
                "The other party is the customer. Classified by fault / how-to / sentiment / billing, using only facts from the knowledge base you uploaded — one confident wrong instruction costs far more than admitting it cannot be found.",
            )
        }

    public companion object {
        public val DEFAULT: PromptScenario = INTERVIEW
        /**
         * Exact, case-sensitive match on wire; null or an unknown value such as "Sales" gives
         * DEFAULT, which is INTERVIEW.
         */
        public fun fromWire(wire: String?): PromptScenario =
            entries.firstOrNull { it.wire == wire } ?: DEFAULT
    }
}

/**
 * The path must be absolute, starting with "/", because getResourceAsStream on a class resolves
 * relative paths against its package. use closes the stream, the bytes are decoded as UTF-8, and a
 * missing resource throws IllegalStateException.
 */
public fun loadResource(path: String): String =
    PromptScenario::class.java.getResourceAsStream(path)
        ?.use { it.readBytes() }?.decodeToString()
        ?: error("$path 不在 resources 里 —— 打包配置坏了")
