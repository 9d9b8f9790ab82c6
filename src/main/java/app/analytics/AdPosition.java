package app.analytics;

/**
 * Possible ad positions.
 * <ul>
 * <li> PREROLL    : When the ad is displayed before the content. </li>
 * <li> MIDROLL  : When the ad is displayed during the content. </li>
 * <li> POSTROLL : When the ad is displayed at the end of the content. </li>
 * </ul>
 */
public enum AdPosition {
    /**
     * PREROLL: preroll
     */
    PREROLL,
    /**
     * MIDROLL: midroll
     */
    MIDROLL,
    /**
     * POSTROLL : post roll
     */
    POSTROLL
}
