/*
 * Names the ELT connector source as a connector-meta preview provider, adding no members.
 */
package ai.garrovio.cloud.services.elt

import ai.garrovio.cloud.services.elt.preview.ConnectorMetaPreviewSourceProvider

interface ExternalELTConnectorSource : ConnectorMetaPreviewSourceProvider
