/*
 * Uploads a file through the client while two servers run, then stops one server once the listing
 * shows the file. The test then checks that the file can still be fetched in full while only the
 * other server is up.
 */
package org.gallelia.reflector.cli.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.io.Files;

import java.io.File;
import java.util.Random;

import miladex.server.ConsoleProcess;

import org.gallelia.miladex.dht.redis.LocalRedis;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplicationIT {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void fileStaysReadableAfterAServerHoldingItQuits() throws Exception {
        LocalRedis.flushed();
        byte[] data = new byte[5000];
        new Random(5).nextBytes(data);
        File local = m_folder.newFile("local.bin");
        Files.write(data, local);
        File fetched = new File(m_folder.getRoot(), "fetched.bin");
        // Two servers and a required availability of 0.74 put every block on both of them.
        try (ConsoleProcess first = ConsoleProcess.server(ConsoleProcess.freePort());
                ConsoleProcess second = ConsoleProcess.server(ConsoleProcess.freePort());
                ConsoleProcess client = new ConsoleProcess(System.getProperty("client.jar"))) {
            client.send("randVolume");
            client.send("mountVolume");
            client.send("put " + local + " /a.txt");
            client.send("ls /");
            // Blocks until the output contains a.txt, so the upload is listed before any server is
            // stopped.
            client.await("a.txt");

            first.send("q");
            // Waiting for this message makes sure the first server has shut down before the get is
            // sent.
            first.await("Shutdown complete.");
            client.send("get /a.txt " + fetched);
            client.send("exit");
            assertEquals(0, client.closeInputAndWait());
            // If the bytes differ, the client's error output becomes the assertion message.
            assertArrayEquals(client.errors(), data, Files.toByteArray(fetched));
        }
    }
}
