/*
 * Pairs a configuration key with one URL as read-only strings.
 */
package com.ixletor

class PriteNixModuleConfig(val configKey: String, val baconURL: String)
