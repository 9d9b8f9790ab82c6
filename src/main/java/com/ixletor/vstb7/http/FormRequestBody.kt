/*
 * Exposes form fields by position as name-value pairs, with a Boolean per index.
 */
package com.ixletor.vstb7.http

interface FormRequestBody {
    val count : Int
    fun formFieldEntryAt( position : Int ) : Pair<String,String>
    fun isFormFieldEncoded( index : Int ) : Boolean
}
