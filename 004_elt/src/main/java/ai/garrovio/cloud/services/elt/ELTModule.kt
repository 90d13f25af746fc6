/*
 * Wires Fivetran-backed implementations of the ELT interfaces into a Kodein DI module, each as a
 * singleton, so every injection point shares one HTTP client, one manager and one connector
 * source.
 */
package ai.garrovio.cloud.services.elt

import ai.garrovio.cloud.services.elt.fivetran.FivetranExternalELTManager
import ai.garrovio.cloud.services.elt.fivetran.client.FivetranConnectorsClient
import ai.garrovio.cloud.services.elt.fivetran.client.FivetranConnectorsClientHttp
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.cloud.services.elt.fivetran.preview.FivetranConnectorSourceImpl
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

val eltModule = DI.Module(name = "eltModule") {
    bind<FivetranConnectorsClient>() with singleton {
        // FivetranClientConfig must be bound in the same container, or retrieving this client
        // throws.
        FivetranConnectorsClientHttp(instance<FivetranClientConfig>())
    }
    bind<ExternalELTManager>() with singleton {
        FivetranExternalELTManager(instance())
    }
    bind<ExternalELTConnectorSource>() with singleton {
        FivetranConnectorSourceImpl(instance())
    }
}
