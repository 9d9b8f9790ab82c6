/*
 * Declares the user actions an analytics session can report, from payments and subscriptions to
 * profiles, signup, login, logout and password reset, each taking the User involved.
 */
package com.ixletor.vstb7.analytics.session.user

import com.ixletor.vstb7.analytics.model.User

interface UserAction {

  fun completePayment(user: User)

  fun purchaseSubscription(user: User)

  fun purchaseSubscriptionFailure(user: User)

  fun purchaseSubscriptionCancel(user: User)

  fun changeSubscription(user: User)

  fun createProfile(user: User)

  fun updateProfile(user: User)

  fun deleteProfile(user: User)

  fun signup(user: User)

  fun login(user: User)

  fun logout(user: User)

  fun forgotPassword(user: User)

  fun startSubscription(user: User)
}
