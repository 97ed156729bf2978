@file:JvmName("PromptScenarioKt")

package dev.elrovel.core

/**
 * Reads the classpath resource as UTF-8, and a missing one throws IllegalStateException.
 */
public fun loadResource(path: String): String =
    PromptScenario::class.java.getResourceAsStream(path)
        ?.use { it.readBytes() }?.decodeToString()
        ?: error("$path 不在 resources 里 —— 打包配置坏了")
