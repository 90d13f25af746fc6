/*
 * Declares a Kodein DI module that binds the authentication stack as singletons, with the
 * subscription manager built on the authenticator and the user manager built on the subscription
 * manager; AuthConfig and AuthorizationStore must come from another module.
 */
package ai.garrovio.cloud.services.auth.authenticator

import ai.garrovio.cloud.services.auth.AuthorizationStore
import ai.garrovio.cloud.services.auth.fusionauth.authentificator.FusionAuthAuthenticator
import ai.garrovio.cloud.services.auth.subscriptions.UserSubscriptionManager
import ai.garrovio.cloud.services.auth.subscriptions.UserSubscriptionManagerImpl
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.types.api.auth.AuthConfig
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val userManagerModule = DI.Module("userManager") {
    bind<GarrovioOAuth2Authenticator>() with singleton {
        FusionAuthAuthenticator(instance<AuthConfig>())
    }

    // Referencing the subscription manager bound below works because singletons resolve lazily on
    // first use.
    bind<UserManager>() with singleton {
        UserManager(
            authorizationStore = instance<AuthorizationStore>(),
            userSubscriptionManager = instance<UserSubscriptionManager>()
        )
    }

    bind<UserSubscriptionManager>() with singleton {
        UserSubscriptionManagerImpl(
            garrovioOAuth2Authenticator = instance<GarrovioOAuth2Authenticator>()
        )
    }
}
