package com.ixletor.vstb7.player

/**
 * Network stacks that can be used by VSTB
 */
enum class NetworkStack {

    /**
     * The default network stack. This requires no additional setup.
     * It uses the HttpURLConnection and OkHttp APIs by default depending on the content to be played
     */
    BUILT_IN,

    /**
     * The CronetEngine powered by Google Play Services.
     * This allows optimal networking for both Direct and CDN based streaming.
     * This requires 'com.google.android.exoplayer:extension-cronet' module of ExoPlayer.
     * If this module was not added, then an attempt to use CRONET_GPS network stack will throw an error
     */
    CRONET_GPS,

    /**
     * The OkHttp network stack. When using this network stack, the user should ensure that the
     * corresponding ExoPlayer modules are included in their build.
     */
    OK_HTTP
}
