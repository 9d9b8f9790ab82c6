package com.ixletor.vstb7.analytics.session.download

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.DownloadError
import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.model.DownloadRequest
import com.ixletor.vstb7.analytics.model.MediaRequest
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.hexErrorCode
import com.ixletor.vstb7.logging.Logger

/**
 * Class representing the lifecycle of the download session
 */
class DownloadSession constructor(
    override var isAnalyticsSystemConnected: Boolean,
    override var configs: List<AnalyticsReporter.Configuration>,
    override var state: AnalyticsSession.State,
    override var logger: Logger
): AnalyticsSession<DownloadRequest, Error> {

    internal var id: String? = null
    /**
     * Insertion-ordered. start clears it; updateDownloadRequest keeps keys from earlier requests
     * until overwritten.
     */
    internal val downloadReportingData: MutableMap<String, Any?> = LinkedHashMap()
    private var mediaRequest: MediaRequest? = null

    override fun start(value: DownloadRequest) {
        // When not connected, start does nothing: state is unchanged and no event is sent.
        if (isAnalyticsSystemConnected){
            state = AnalyticsSession.State.STARTED
            // Update mediaRequest
            mediaRequest = value
            // Setup the downloadReportingData
            downloadReportingData.clear()
            downloadReportingData.putAll(value.content.data)
            // Later sources overwrite earlier ones on a shared key, in the order content, playback
            // source, container, user journey, location.
            value.playbackSource?.data?.let { downloadReportingData.putAll(it) }
            value.container?.data?.let { downloadReportingData.putAll(it) }
            value.userJourney?.data?.let { downloadReportingData.putAll(it) }
            value.location?.data?.let { downloadReportingData.putAll(it) }
            // Report the download request to every registered analytics reporter
            for (config in ApplicationSession.getInstance().analyticsReporters) {
                // Every reporter receives this same accumulated map.
                config.reportEvent(DownloadEvent.DOWNLOAD_REQUEST.event, downloadReportingData)
            }
        }
    }

    override fun stop(error: Error?) {
        // Acts only once per started session, because state becomes STOPPED. The null check makes
        // the later !! reads succeed.
        if (isAnalyticsSystemConnected && mediaRequest != null && state.equals(AnalyticsSession.State.STARTED)){
            // A null error stops the session without reporting anything.
            if (error != null) {
                val downloadError = DownloadError(
                    mediaRequest!!.content,
                    mediaRequest!!.playbackSource,
                    mediaRequest!!.container,
                    mediaRequest!!.userJourney,
                    mediaRequest!!.location,
                    code = error.hexErrorCode(),
                    message = error.getErrorMessage(),
                    description = error.getContextDescription(),
                    internalError = error.getInternalError()
                )
                // Report the download error to every registered analytics reporter
                for (config in ApplicationSession.getInstance().analyticsReporters) {
                    config.reportEvent(DownloadEvent.DOWNLOAD_ERROR.event, downloadError.data)
                }
            }
            // Stop session
            state = AnalyticsSession.State.STOPPED
        }
    }

    /*
    * Updates the media request and the reporting data of this session,
    * e.g. for multi download cases, without reporting a new download request.*/
    fun updateDownloadRequest(request: DownloadRequest){
        // Merges into the existing data, unlike start, which clears it first, and sends no
        // DOWNLOAD_REQUEST event. Marking STARTED lets a later stop report an error.
        if (isAnalyticsSystemConnected){
            state = AnalyticsSession.State.STARTED
            // Update mediaRequest
            mediaRequest = request

            downloadReportingData.putAll(request.content.data)
            request.playbackSource?.data?.let { downloadReportingData.putAll(it) }
            request.container?.data?.let { downloadReportingData.putAll(it) }
            request.userJourney?.data?.let { downloadReportingData.putAll(it) }
            request.location?.data?.let { downloadReportingData.putAll(it) }
        }
    }
}
