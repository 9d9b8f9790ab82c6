/*
 * Stand-in for Cronet's engine type (Cronet is not served here): the type only, so that the
 * media3-datasource-cronet stand-in can name it. No engine is ever built.
 */
package org.chromium.net;

public abstract class CronetEngine {}
