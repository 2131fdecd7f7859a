/*
 * Converts InetSocketAddress to and from a JSON object with a hostname string and a port number,
 * for use as a Gson type adapter. For example, host "localhost" with port 8080 becomes
 * {"hostname":"localhost","port":8080}.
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
import java.net.InetSocketAddress;

/**
 * Used to (de)serialize InetSocketAddresses as json (just by converting to/from pairs of strings and ints).
 *
 */
public class InetSocketAddressJsonSerAndDeser implements JsonSerializer<InetSocketAddress>, JsonDeserializer<InetSocketAddress> {
    private static final String PORT = "port";
    private static final String HOSTNAME = "hostname";

    @Override
    public JsonElement serialize(InetSocketAddress src, Type typeOfSrc,JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // getHostName may do a reverse lookup when the address was made from an IP literal, so the
        // stored name can differ from the original text.
        object.addProperty(HOSTNAME, src.getHostName());
        object.addProperty(PORT, src.getPort());
        return object;
    }

    @Override
    public InetSocketAddress deserialize(JsonElement json, Type typeOfT,  JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        String hostname = jsonObj.get(HOSTNAME).getAsString();
        int port = jsonObj.get(PORT).getAsInt();
        // The constructor resolves the name and rejects ports outside 0 to 65535. A missing field
        // fails before that, because get returns null.
        return new InetSocketAddress(hostname, port);
    }
}
