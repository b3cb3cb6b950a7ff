/*
 * Exposes the payload field as the client metadata. The type field is held alongside it.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.model.ClientMetadata;

public class IncomingClientMetadataReceivedEvent {
  private String type;
  private ClientMetadata payload;

  public ClientMetadata getClientMetaData() { return payload; }
}
