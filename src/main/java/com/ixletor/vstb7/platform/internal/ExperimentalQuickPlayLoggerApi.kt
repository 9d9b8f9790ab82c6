package com.ixletor.vstb7.platform.internal

/**
 * Marks the logger calls that are still experimental; a caller opts in with
 * `@OptIn(ExperimentalQuickPlayLoggerApi::class)`.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class ExperimentalQuickPlayLoggerApi
