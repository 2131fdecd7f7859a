/*
 * Runs a ServerConnectionManager and a standard client in one JVM on loopback to check the
 * client's bookkeeping: frame IDs must be freed by answers and reused, and a failed connection
 * must not be kept. Each test shuts down the client and then the server in its finally block.
 */
package org.gallelia.miladex.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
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
        // The probe socket is closed before the port is used, so the port is free but not
        // reserved.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort());
        ServerConnectionManager server = new ServerConnectionManager(
                new HashMap<UniqueBlockIdentifier, RawBlock>(), address);
        ClientConnectionManager client = ClientConnectionManager.createStandardClient();
        try {
            UUID volume = UUID.randomUUID();
            // 300 is more than the 256 frame IDs, and each store and retrieve is awaited before
            // the next, so only one request is open at a time; the loop finishes only if IDs freed
            // by answers are used again.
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

    /**
     * A failed connection is not kept: the next requests connect again, and wait for the connection
     * before they are written. Once the server has gone, a request fails instead of waiting forever.
     */
    @Test
    public void requestsConnectAgainAfterAFailureAndFailOnceTheServerHasGone() throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort());
        UUID volume = UUID.randomUUID();
        byte[] first = {1}, second = {2};
        UniqueBlockIdentifier firstUbi = new UniqueBlockIdentifier(volume, volume, 1, Hash.compute(Hash.Algorithm.SHA1, first));
        UniqueBlockIdentifier secondUbi = new UniqueBlockIdentifier(volume, volume, 2, Hash.compute(Hash.Algorithm.SHA1, second));
        ClientConnectionManager client = ClientConnectionManager.createStandardClient();
        ServerConnectionManager server = null;
        try {
            // No server listens yet, so the request must fail with an ExecutionException within 10
            // seconds instead of hanging.
            assertFails(client.retrieveBlock(address, firstUbi));

            server = new ServerConnectionManager(new HashMap<UniqueBlockIdentifier, RawBlock>(), address);
            // Both stores are sent before either is awaited, so the second is queued while the new
            // connection is still being opened.
            ListenableFuture<Void> firstStored = client.storeBlock(address, firstUbi, new RawBlock(first));
            ListenableFuture<Void> secondStored = client.storeBlock(address, secondUbi, new RawBlock(second));
            firstStored.get(10, TimeUnit.SECONDS);
            secondStored.get(10, TimeUnit.SECONDS);
            // Reading the second block back shows that the queued store reached the server.
            assertEquals(new RawBlock(second), client.retrieveBlock(address, secondUbi).get(10, TimeUnit.SECONDS));

            server.shutdown();
            server = null;
            // Polls up to 200 times at 50 ms, about 10 seconds, until the client holds no
            // channels, so the next request cannot find the old connection.
            for (int i = 0; i < 200 && !ClientConnectionManager.allChannels.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertFails(client.retrieveBlock(address, firstUbi));
        } finally {
            client.shutdown();
            if (server != null) {
                server.shutdown();
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A TimeoutException is not caught and fails the test as an error, so a request that hangs is
     * told apart from one that succeeds.
     */
    private static void assertFails(ListenableFuture<?> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
            fail("no failure");
        } catch (ExecutionException expected) {
            // the connection failed
        }
    }
}
