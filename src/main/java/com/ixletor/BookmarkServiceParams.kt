/*
 * Bundles paging numbers and a sort field and order as read-only properties.
 */
package com.ixletor

class BookmarkServiceParams(val pageNumber:Int, val pageSize:Int, val sortBy:String, val sortOrder:String)
