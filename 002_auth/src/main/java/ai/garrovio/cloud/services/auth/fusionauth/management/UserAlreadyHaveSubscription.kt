/*
 * Runtime exception whose message embeds the user id and the subscription plan's string form.
 */
package ai.garrovio.cloud.services.auth.fusionauth.management

import ai.garrovio.types.api.auth.domain.SubscriptionPlan

class UserAlreadyHaveSubscription(userId: String, subscriptionPlan: SubscriptionPlan) :
    RuntimeException("User(userId=$userId) already have $subscriptionPlan")
