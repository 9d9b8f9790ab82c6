// Stand-in for the Pritenix analytics SDK's server-time sync (its partial copy's GetConfigUseCase calls it when the
// configuration gives a server_ts endpoint, and lacks the class): the copy shows nothing of that service's answer, so
// the stand-in takes the call and leaves the clock offset as it is.
package time

class ServerTimeSyncUseCase {
    suspend operator fun invoke(url: String) {}
}
