/*
 * Declares three private string constants visible only within this file.
 */
package com.ixletor

private const val AMAZON_ID = "amznbrmId"

private const val AMAZON_SLOTS = "amznslots"

private const val AMAZON_REGION = "amznregion"
