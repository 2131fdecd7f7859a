package org.gallelia.miladex.dht.redis.json;

import com.google.gson.GsonBuilder;

import java.net.InetSocketAddress;

import org.gallelia.miladex.networking.SerializableInetSocketAddress;

/**
 * Can be used to get a Gson builder appropriately preconfigured for
 * serialization/deserialization of reflector classes to json.
 *
 */
public class ReflectorGsonBuilder {

    /**
     * Returns the builder rather than a Gson, so callers can register more adapters before
     * create(). Both address types use the same hostname/port JSON shape.
     */
    public GsonBuilder buildConfiguredGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.registerTypeAdapter(SerializableInetSocketAddress.class,
                new SerializableInetSocketAddressJsonSerAndDeser());

        gsonBuilder.registerTypeAdapter(InetSocketAddress.class,
                new InetSocketAddressJsonSerAndDeser());
        return gsonBuilder;
    }

}
