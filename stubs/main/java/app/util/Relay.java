/*
 * Stand-in for the Conviva SDK (not served here; app/analytics holds a renamed partial copy of it):
 * the event relay type its sessions take.
 */
package app.util;

public interface Relay { }
