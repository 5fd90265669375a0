package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/**
 * Stand-in for the loader API's client lifecycle events; the game fires CLIENT_STOPPING as it closes.
 */
public final class ClientLifecycleEvents {
    /**
     * There is no CLIENT_STARTED event here, unlike the API.
     */
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(listeners -> client -> listeners.forEach(listener -> listener.onClientStopping(client)));

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
