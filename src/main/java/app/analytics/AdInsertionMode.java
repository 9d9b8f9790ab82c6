package app.analytics;

/**
 * Possible ad insertion mode.
 * <ul>
 * <li> CLIENT_SIDE    : When ad tech is client side. </li>
 * <li> SERVER_SIDE  : When ad tech is server side. </li>
 * </ul>
 */
public enum AdInsertionMode {
    /**
     * CLIENT_SIDE : Ad insertion done at client side
     */
    CLIENT_SIDE,
    /**
     * SERVER_SIDE : Ad insertion done at server side
     */
    SERVER_SIDE
}
