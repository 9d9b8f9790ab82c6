// Stand-in for the Pritenix analytics SDK's event model (its partial copy lacks pritenix.model.Event and EventKind):
// the members the copy reads and writes. An event is named by its code, or for a custom event by the name it is
// given; it carries its attributes (metaData), metrics (fluxData) and custom metadata, and the player, video and ad
// metadata that the player adapter adds. Its kind tells an ad's event (Default) from the content's (Typed).
package pritenix.model

class Event(
    val code: EventCode,
    val metaData: HashMap<String, Any>,
    val fluxData: HashMap<String, Any>,
    val customMetaData: HashMap<String, Any>,
    val timestamp: Long,
    val kind: EventKind?,
    val eventName: String = code.name,
) {
    val playerMetadata = HashMap<String, Any>()
    val videoMetadata = HashMap<String, Any>()
    val adMetadata = HashMap<String, Any>()

    enum class Category { App, Media, Ad }

    enum class EventCode(val category: Category = Category.Media) {
        PritenixLoaded(Category.App), Custom(Category.App),
        PlayerReady, MediaRequest, MediaLoaded, PlaybackStart, Playing, Pause, Resume, BufferStart, BufferEnd,
        StallStarted, StallEnded, SeekEnd, PlaybackCompleted, Stop, Error, Heartbeat, Milestone, QualifiedView,
        RenditionChange, Mute, Unmute, VolumeChange,
        AdBreakStart(Category.Ad), AdBreakEnd(Category.Ad), PlaybackStartAd(Category.Ad),
        PlaybackCompletedAd(Category.Ad), AdSkip(Category.Ad), AdPause(Category.Ad)
    }
}

/** The media an event is about; value is what its media_type metadata reports. */
enum class EventKind(val value: String) {
    Default("ad"),
    Typed("content")
}
