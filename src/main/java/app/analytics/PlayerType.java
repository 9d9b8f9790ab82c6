/*
 * Player kinds named under the "Conviva.Module" settings key to choose a proxy.
 */
package app.analytics;

public enum PlayerType {
    ExoPlayer,
    ExoPlayer3,
    Brightcove,
    NexStreaming
}
