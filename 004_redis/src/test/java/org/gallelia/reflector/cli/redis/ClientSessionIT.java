/*
 * Runs the client jar as a separate process against three newly started servers and an emptied
 * Redis, feeds it a scripted session, then checks both its standard output and its error output.
 * The session mixes working commands with ones that must be refused with a message: mounting
 * before a volume is chosen, a relative mkdir, and fetching onto an existing local file. The
 * uploaded file must come back byte for byte.
 */
package org.gallelia.reflector.cli.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import miladex.server.ConsoleProcess;

import org.gallelia.miladex.dht.redis.LocalRedis;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientSessionIT {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final List<ConsoleProcess> m_servers = new ArrayList<>();
    private File m_local;
    private byte[] m_data;

    @Before
    public void startServers() throws Exception {
        // Only the flush matters here; the returned connection is not kept.
        LocalRedis.flushed();
        for (int i = 0; i < 3; i++) {
            m_servers.add(ConsoleProcess.server(ConsoleProcess.freePort()));
        }
        // The fixed seed 11 makes the 100000 random bytes identical on every run.
        m_data = new byte[100000];
        new Random(11).nextBytes(m_data);
        m_local = m_folder.newFile("local.bin");
        Files.write(m_data, m_local);
    }

    @After
    public void stopServers() {
        for (ConsoleProcess server : m_servers) {
            server.close();
        }
    }

    @Test
    public void sessionPutsListsAndGetsAFile() throws Exception {
        File fetched = new File(m_folder.getRoot(), "fetched.bin");
        // The client jar's path comes from the client.jar system property, so the test build must
        // set it.
        try (ConsoleProcess client = new ConsoleProcess(System.getProperty("client.jar"))) {
            // The first mountVolume runs before randVolume and must fail. The second get targets
            // m_local, which already exists, and must be refused.
            for (String line : new String[] {
                    "mountVolume", "randVolume", "mountVolume", "mkdir /docs", "mkdir docs", "ls /",
                    "put " + m_local + " /docs/a.txt", "ls /docs", "get /docs/a.txt " + fetched,
                    "get /docs/a.txt " + m_local, "printContext", "help", "help ls", "exit"}) {
                client.send(line);
            }
            // Exit status 0 is expected after the exit command ends the session.
            assertEquals(0, client.closeInputAndWait());

            String out = client.output();
            assertTrue(out, out.contains("miladex version ") && !out.contains("version null"));
            // Each listed name sits on its own line between prompts, hence the ">" on both sides.
            assertTrue(out, out.contains(">docs\n>"));
            assertTrue(out, out.contains(">a.txt\n>"));
            assertTrue(out, out.contains("CommandContext{volumeId="));
            assertTrue(out, out.contains("The following commands may be executed:"));
            assertTrue(out, out.contains("Usage: ls [path]"));
            assertArrayEquals(m_data, Files.toByteArray(fetched));

            String errors = client.errors();
            assertTrue(errors, errors.contains("Volume ID in context must not be null; did nothing."));
            assertTrue(errors, errors.contains("Only absolute remote paths are supported at this time."));
            assertTrue(errors, errors.contains("File already exists on local file system at" + m_local));
            // Apart from the three refusals above, no line may report an "Unable to" error.
            assertFalse(errors, errors.contains("Unable to"));
        }
    }

    @Test
    public void endOfInputEndsTheSession() throws Exception {
        // With no exit command, closing standard input alone must still end the client with status
        // 0.
        try (ConsoleProcess client = new ConsoleProcess(System.getProperty("client.jar"))) {
            client.send("randVolume");
            assertEquals(0, client.closeInputAndWait());
        }
    }
}
