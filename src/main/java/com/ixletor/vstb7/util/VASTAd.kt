/*
 * Holds one VAST ad's fields as a data class value; nullable fields are optional, and the list
 * fields may be empty.
 */
package com.ixletor.vstb7.util

data class VASTAd(val title: String,
                  val errorURI: String?,
                  val impressionTrackingURLs: List<String>,
                  val videoDuration: String?,
                  val videoMediaFiles: List<VASTMediaFile>,
                  val videoClickThroughURL: String?,
                  val videoClickTrackingURLs: List<String>,
                  val companions: List<VASTCompanion>,
                  val vastAdTagURL: String?)
