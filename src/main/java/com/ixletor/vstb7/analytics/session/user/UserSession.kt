/*
 * Sends user-action analytics to every reporter held by the ApplicationSession singleton. A call
 * does nothing unless isAnalyticsSystemConnected is true and state is STARTED. start and stop only
 * change state, so reporting can be turned on and off without rebuilding the object. Each action
 * method picks a UserEvent and hands it to reportEvent, while addErrorEvent takes the error path.
 * Both paths end in reportMetadataUpdate, which pushes the user's data as string metadata.
 */
package com.ixletor.vstb7.analytics.session.user

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.User
import com.ixletor.vstb7.analytics.model.UserError
import com.ixletor.vstb7.analytics.model.UserEvent
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.AnalyticsSessionErrorEventPublisher
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger

/**
 * UserSession that will be responsible for responding to user action triggered reporting event
 * messages.
 *
 * This class implements {@link AnalyticsSessionErrorEventPublisher} interface in order to report
 * user action errors.
 */
class UserSession @Throws constructor(
  isAnalyticsSystemConnected: Boolean,
  configs: List<AnalyticsReporter.Configuration>,
  state: AnalyticsSession.State,
  logger: Logger
) : AnalyticsSession<Unit, Error>,
  AnalyticsSessionErrorEventPublisher<UserError, User?>, UserAction {
  /**
   * Assigned from the constructor in init; they are mutable, so a caller can change connection or
   * state after construction and the next call sees it.
   */
  override var logger: Logger
  override var configs: List<AnalyticsReporter.Configuration>
  override var state: AnalyticsSession.State
  override var isAnalyticsSystemConnected: Boolean

  /**
   * Sends USER_ACTION_ERROR with the error's data to each reporter, then one metadata update, but
   * only when a user is given. Unlike the non-error path, metadata here always follows the event,
   * whatever the provider.
   */
  override fun addErrorEvent(error: UserError, value: User?) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.USER_ACTION_ERROR, error = error, user = value)
      if (value != null) {
        reportMetadataUpdate(user = value)
      }
    }
  }

  /**
   * The value is ignored; this only sets STARTED. A session constructed with state already STARTED
   * reports without start being called.
   */
  override fun start(value: Unit) {
    state = AnalyticsSession.State.STARTED
  }

  /**
   * With an error, each reporter gets the event name plus error.data, and the user is not sent
   * from here. Without an error, the order of event and metadata depends on each reporter's
   * provider.
   */
  private fun reportEvent(event: UserEvent, error: UserError? = null, user: User? = null) {
    if (error != null) {
      ApplicationSession.getInstance().analyticsReporters.forEach { analyticsTracker ->
        analyticsTracker.reportEvent(event = event.event, reportingData = error.data)
      }
    } else {
      ApplicationSession.getInstance().analyticsReporters.forEach { analyticsTracker ->
        // New Relic gets the user metadata before the event, other providers after it.
        if (analyticsTracker.provider == AnalyticsReporter.Provider.NEWRELIC) {
          // reportMetadataUpdate sends to all reporters, not just this one, so with two reporters
          // a single event produces two metadata rounds, four metadata calls in total.
          user?.let { reportMetadataUpdate(user = it) }
          analyticsTracker.reportEvent(event = event.event)
        } else {
          analyticsTracker.reportEvent(event = event.event)
          user?.let { reportMetadataUpdate(user = it) }
        }
      }
    }
  }

  private fun reportMetadataUpdate(user: User) {
    // Values are turned into strings before sending, e.g. an entry "age" to 30 becomes "age" to
    // "30". The map is built once and shared by every reporter under the APPLICATION session type.
    val metadata: Map<String, String> = user.data.map { (key, value) -> key to value.toString() }.toMap()
    ApplicationSession.getInstance().analyticsReporters.forEach { analyticsTracker ->
      analyticsTracker.reportMetadata(
        sessionType = ReportingSessionType.APPLICATION,
        metadata = metadata
      )
    }
  }

  /**
   * Copies the constructor parameters into the overridden properties declared above, which have no
   * initializers of their own.
   */
  init {
    this.isAnalyticsSystemConnected = isAnalyticsSystemConnected
    this.configs = configs
    this.state = state
    this.logger = logger
  }

  /**
   * Every action method below has this shape: the same guard, its own UserEvent, and the user
   * passed on so metadata is reported too.
   */
  override fun completePayment(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.COMPLETE_PAYMENT, user = user)
    }
  }

  override fun purchaseSubscription(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.PURCHASE_SUBSCRIPTION, user = user)
    }
  }

  override fun purchaseSubscriptionFailure(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.PURCHASE_SUBSCRIPTION_FAILURE, user = user)
    }
  }

  override fun purchaseSubscriptionCancel(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.PURCHASE_SUBSCRIPTION_CANCEL, user = user)
    }
  }

  override fun changeSubscription(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.CHANGE_SUBSCRIPTION, user = user)
    }
  }

  override fun createProfile(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.CREATE_PROFILE, user = user)
    }
  }

  override fun updateProfile(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.UPDATE_PROFILE, user = user)
    }
  }

  override fun deleteProfile(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.DELETE_PROFILE, user = user)
    }
  }

  override fun signup(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.SIGN_UP, user = user)
    }
  }

  override fun login(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.LOGIN, user = user)
    }
  }

  override fun logout(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.LOGOUT, user = user)
    }
  }

  override fun forgotPassword(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.FORGOT_PASSWORD, user = user)
    }
  }

  override fun startSubscription(user: User) {
    if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
      reportEvent(event = UserEvent.START_SUBSCRIPTION, user = user)
    }
  }

  /**
   * The error is ignored; once STOPPED, every reporting method does nothing until start is called
   * again.
   */
  override fun stop(error: Error?) {
    state = AnalyticsSession.State.STOPPED
  }
}
