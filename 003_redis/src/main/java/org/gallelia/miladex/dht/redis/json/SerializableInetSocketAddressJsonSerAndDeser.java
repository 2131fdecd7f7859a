/*
 * Converts SerializableInetSocketAddress to and from a JSON object with a hostname string and a
 * port number, for registration as a Gson type adapter. It uses the same two field names as the
 * InetSocketAddress adapter in this package, so both write the same JSON shape, e.g.
 * {"hostname":"example","port":80}.
 */
package org.gallelia.miladex.dht.redis.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.gallelia.miladex.networking.SerializableInetSocketAddress;

/**
 * Used to (de)serialize SerializableInetSocketAddresses as json (just by converting to/from pairs of strings and ints).
 *
 */
public class SerializableInetSocketAddressJsonSerAndDeser implements JsonSerializer<SerializableInetSocketAddress>, JsonDeserializer<SerializableInetSocketAddress> {
    private static final String PORT = "port";
    private static final String HOSTNAME = "hostname";

    @Override
    public JsonElement serialize(SerializableInetSocketAddress src, Type typeOfSrc,JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty(HOSTNAME, src.getHostName());
        object.addProperty(PORT, src.getPort());
        return object;
    }

    @Override
    public SerializableInetSocketAddress deserialize(JsonElement json, Type typeOfT,  JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // Fields are read by name without checks. A missing key makes get return null, so the next
        // call throws NullPointerException, and a non-numeric port fails in getAsInt.
        String hostname = jsonObj.get(HOSTNAME).getAsString();
        int port = jsonObj.get(PORT).getAsInt();
        return new SerializableInetSocketAddress(hostname, port);
    }
}
