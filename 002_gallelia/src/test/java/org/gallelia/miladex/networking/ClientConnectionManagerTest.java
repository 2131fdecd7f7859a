package org.gallelia.miladex.networking;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.junit.Test;

public class ClientConnectionManagerTest {

    /**
     * A connection has 256 frame IDs; each answered request must give its ID back.
     */
    @Test
    public void oneConnectionServesMoreRequestsThanFrameIds() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        ServerConnectionManager server = new ServerConnectionManager(
                new HashMap<UniqueBlockIdentifier, RawBlock>(), address);
        ClientConnectionManager client = ClientConnectionManager.createStandardClient();
        try {
            UUID volume = UUID.randomUUID();
            for (int i = 0; i < 300; i++) {
                byte[] data = ("block " + i).getBytes("UTF-8");
                UniqueBlockIdentifier ubi = new UniqueBlockIdentifier(volume, volume, i,
                        Hash.compute(Hash.Algorithm.SHA1, data));
                client.storeBlock(address, ubi, new RawBlock(data)).get(10, TimeUnit.SECONDS);
                assertEquals(new RawBlock(data), client.retrieveBlock(address, ubi).get(10, TimeUnit.SECONDS));
            }
        } finally {
            client.shutdown();
            server.shutdown();
        }
    }
}
