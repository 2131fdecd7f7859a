/*
 * Converts VersionedBlockIdentifier to and from a JSON object holding a volume UUID, a device
 * identifier UUID and an integer device block number, as a Gson type adapter. Both UUIDs pass
 * through the Gson context, so the UUID handling of that Gson instance decides their form. The
 * block number is written directly as a JSON number. Serialize and deserialize use the same three
 * field names, so the output of one reads back with the other.
 */
package org.gallelia.miladex.dht.redis.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;

public class VersionedBlockIdentifierSerAndDeSer implements JsonSerializer<VersionedBlockIdentifier>, JsonDeserializer<VersionedBlockIdentifier> {
    private static final String VOLUME = "volume";
    private static final String DEVICE_IDENTIFIER = "deviceIdentifier";
    private static final String DEVICE_BLOCK_NUMBER = "deviceBlockNumber";


    @Override
    public VersionedBlockIdentifier deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();

        UUID volume = context.deserialize(obj.get(VOLUME), UUID.class);
        UUID deviceIdentifier = context.deserialize(obj.get(DEVICE_IDENTIFIER), UUID.class);
        // A missing block number field makes obj.get return null, so getAsInt throws
        // NullPointerException.
        int deviceBlockNumber = obj.get(DEVICE_BLOCK_NUMBER).getAsInt();
        return new VersionedBlockIdentifier(volume, deviceIdentifier, deviceBlockNumber);
    }

    @Override
    public JsonElement serialize(VersionedBlockIdentifier src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        obj.add(VOLUME, context.serialize(src.volume));
        obj.add(DEVICE_IDENTIFIER, context.serialize(src.deviceIdentifier));
        obj.add(DEVICE_BLOCK_NUMBER, new JsonPrimitive(src.deviceBlockNumber));

        return obj;
    }
}
