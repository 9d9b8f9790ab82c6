/*
 * Session variant that reports itself as started right after the base start. On update it creates
 * its player state and session once, linking the new session under the parent session's id when a
 * parent exists.
 */
package app.analytics;

import app.core.SdkException;
import app.util.Relay;

class DefaultAnalyticsSession extends AnalyticsSession {

    DefaultAnalyticsSession(
            AnalyticsClient client,
            Relay relay)
    {
        super(client, relay);
    }

    @Override
    protected void startSession() {
        super.startSession();

        notifySessionStarted();
    }

    @Override
    protected void updateSession() {
        // Proceeds only when there is a client, no session yet (id still -2) and no player state,
        // so repeated updates do nothing once a session exists.
        if (client == null
                || sessionId != -2
                || playerState != null) {
            return;
        }

        AnalyticsSession parent = (AnalyticsSession) getParentSession();

        int grandParent = -2;

        if (parent != null) {
            grandParent = parent.sessionId;
        }

        try {
            playerState = client.createPlayerState();

            prepareSession();

            playerState.attachSession(this);

            sessionId = client.createSession(
                    grandParent,
                    metadata,
                    playerState,
                    "4.0.47 ");

        } catch (SdkException e) {
            // Clearing the player state lets a later update retry; sessionId is still -2, since
            // createSession either never ran or threw.
            playerState = null;
        }
    }
}
