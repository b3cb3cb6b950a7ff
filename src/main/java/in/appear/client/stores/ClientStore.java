/*
 * Process-wide registry of clients, keyed by client id. Adding, updating metadata and removing
 * each post a matching event on the UI thread, so listeners learn about every change that actually
 * happens. Each added client gets a placeholder tint taken in turn from a fixed palette. The local
 * client is found by looking up the stored self id.
 */
package in.appear.client.stores;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import in.appear.client.R;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ClientLeftEvent;
import in.appear.client.eventbus.events.ClientMetadataChangedEvent;
import in.appear.client.eventbus.events.NewClientEvent;
import in.appear.client.model.Client;
import in.appear.client.model.ClientMetadata;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientStore {
    /**
     * Created on the first call to get().
     */
    private static ClientStore instance;

    private static final int[] placeholderColours = { R.color.ai_placeholder_tint_1, R.color.ai_placeholder_tint_2,
            R.color.ai_placeholder_tint_3, R.color.ai_placeholder_tint_4, R.color.ai_placeholder_tint_5,
            R.color.ai_placeholder_tint_6, R.color.ai_placeholder_tint_7 };

    /**
     * The map's key is the client id, so adding a client with an id already present replaces the
     * earlier entry.
     */
    private final ConcurrentHashMap<String, Client> clients = new ConcurrentHashMap<>();

    private ClientStore() {
    }

    public static ClientStore get() {
        if (instance == null) {
            instance = new ClientStore();
        }

        return instance;
    }

    public final Collection<Client> getAllClients() {
        return clients.values();
    }

    public final void addClient(@NonNull Client client) {
        if (client != null && client.getId() != null) {
            clients.put(client.getId(), client);
            // The tint is picked after put, so the size already counts this client; on an empty
            // store the first client gets size 1 and therefore the second palette entry.
            client.setPlaceholderTint(getPlaceholderTint());
            EventBus.postOnUiThread(new NewClientEvent(client.getId()));
        }
    }

    public final void addClients(@NonNull ArrayList<Client> clients) {
        if (clients != null) {
            for (Client client : clients) {
                addClient(client);
            }
        }
    }

    public final void updateClientWithMetadata(@NonNull ClientMetadata metadata) {
        if (metadata != null && metadata.getClientId() != null) {
            final Client client = clients.get(metadata.getClientId());

            // Metadata for an unknown id is logged and dropped, and no event is posted.
            if (client == null) {
                LogUtil.error(getClass(), "Attempt to update nonexistent client with metadata");
            } else {
                client.setMetadata(metadata);
                final ClientMetadataChangedEvent event = new ClientMetadataChangedEvent(client.getId());
                EventBus.postOnUiThread(event);
            }
        }
    }

    public final void removeClient(@NonNull String clientId) {
        // remove returns null for an unknown id, so ClientLeftEvent is posted only when a client
        // was really removed.
        if (clientId != null && clients.remove(clientId) != null) {
            EventBus.postOnUiThread(new ClientLeftEvent(clientId));
        }
    }

    /**
     * Returns null for a null or unknown id.
     */
    public final Client getClient(@NonNull String clientId) {
        return clientId != null ? clients.get(clientId) : null;
    }

    public final Client getLocalClient() {
        final String localClientId = UserDefaults.getSelfId();
        // An empty or null self id yields null without a map lookup.
        return !TextUtils.isEmpty(localClientId) ? getClient(localClientId) : null;
    }

    public final void removeAllClients() {
        // A ConcurrentHashMap key set tolerates removal during iteration, so each key goes through
        // removeClient and fires its own ClientLeftEvent.
        final Set<String> keys = clients.keySet();
        for (String key : keys) {
            removeClient(key);
        }
    }

    private int getPlaceholderTint() {
        // Cycles through the seven colours: sizes 1, 8 and 15 all map to index 1.
        return placeholderColours[clients.size() % placeholderColours.length];
    }
}
