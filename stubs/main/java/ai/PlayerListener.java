/*
 * Stand-in for the Conviva SDK's player listener type (not served here): PlayerProxyFactory picks the
 * SDK's older ExoPlayer listener for a player of this type. Nothing in the build implements it.
 */
package ai;

public interface PlayerListener { }
