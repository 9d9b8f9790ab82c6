package com.ixletor.vstb7.pal

import android.content.Context
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.pal.internal.PALSessionImpl
import com.ixletor.vstb7.pal.internal.defaultLogger
import com.ixletor.vstb7.pal.model.PALConfiguration

/**
 * Provides factory methods to create objects providing integration with the Google Publisher Ad Library.
 */
public class PALFactory {
   /**
    * Defaults: allowStorage is false, so PAL writes no files unless the caller opts in, and logger
    * falls back to the package-level defaultLogger tagged "PAL". Each call builds a new
    * PALSessionImpl with its own NonceLoader, so sessions never share a nonce manager.
    */
   public companion object {
      /**
       * Creates a PAL session for a specific media. After having the session you can use the [PALSession.initialize] method in order to retrieve
       * a valid nonce which needs to be used in for composing the ad tag URI.
       *
       * A PAL session holds reference to a unique nonce for each ad break as well as
       * the session's PPID, device identifiers, and signals about the user's recent video views and ad
       * interactions.
       *
       * You must create a new session for each piece of video content in your app.
       *
       * @param context Context to get application context from.
       * @param palConfiguration Configuration values required for PAL integration.
       * @param allowStorage Whether PAL may read and write data to local device
       *     storage. Set this to {@code false} to prevent PAL from writing any
       *     files, otherwise set it to {@code true}.
       * @return A new instance of [PALSession].
       */
      public fun createPALSession(
            context: Context,
            palConfiguration: PALConfiguration,
            allowStorage: Boolean = false,
            logger: Logger = defaultLogger
      ): PALSession = PALSessionImpl(context, palConfiguration, allowStorage, logger)
   }
}
