/*
 * Mounts one volume twice inside the test's own JVM. Each mount gets its own CLIContext, set up by
 * the client's private initVolumeBootstrap, and the test then drives both Volume objects directly
 * through their futures. Both devices create a directory at the same moment and each then lists
 * both. Both then append a different block to /f at the same moment. Afterwards one version stays
 * at /f, the other moves to /f.conflicted-0, and both devices see the same /f.
 */
package org.gallelia.reflector.cli.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import miladex.server.ConsoleProcess;

import org.gallelia.miladex.dht.redis.LocalRedis;
import org.gallelia.miladex.filesystem.FileVersionHandle;
import org.gallelia.miladex.filesystem.Volume;
import org.gallelia.reflector.cli.redis.cmds.MountVolume;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two devices on one volume, each wired as the client wires itself and mounted by its
 * mountVolume command: their concurrent changes merge.
 */
public class TwoDevicesIT {
    private final List<ConsoleProcess> m_servers = new ArrayList<>();
    private final List<CLIContext> m_clients = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        // Clears Redis so the shared volume starts with no history.
        LocalRedis.flushed();
        for (int i = 0; i < 3; i++) {
            m_servers.add(ConsoleProcess.server(ConsoleProcess.freePort()));
        }
    }

    @After
    public void stopAll() {
        for (CLIContext client : m_clients) {
            // Each client is shut down before the servers it talks to.
            client.getCcm().shutdown();
        }
        for (ConsoleProcess server : m_servers) {
            server.close();
        }
    }

    @Test
    public void concurrentChangesOfTwoDevicesMerge() throws Exception {
        UUID volumeId = UUID.randomUUID();
        Volume volA = mount(volumeId);
        Volume volB = mount(volumeId);

        await(Futures.allAsList(volA.mkdir("/a"), volB.mkdir("/b")));
        // Each device lists both directories, including the one only the other device made.
        assertEquals(Arrays.asList("a", "b"), await(volA.ls("/")));
        assertEquals(Arrays.asList("a", "b"), await(volB.ls("/")));

        FileVersionHandle fileA = await(volA.open("/f"));
        FileVersionHandle fileB = await(volB.open("/f"));
        byte[] dataA = "written by device A".getBytes("UTF-8");
        byte[] dataB = "written by device B".getBytes("UTF-8");
        // The two appends run concurrently on handles opened before either device wrote.
        await(Futures.allAsList(fileA.appendBlock(dataA), fileB.appendBlock(dataB)));

        FileVersionHandle kept = await(volA.open("/f"));
        // The merge keeps one version at /f and moves the other to the name with the -0 suffix.
        assertEquals(Arrays.asList("a", "b", "f", "f.conflicted-0"), await(volA.ls("/")));
        FileVersionHandle moved = await(volA.open("/f.conflicted-0"));
        assertEquals(1, kept.getBlockCount());
        assertEquals(1, moved.getBlockCount());
        // Either device's data may end up at /f, so the blocks are compared as a set of their
        // string forms; byte arrays themselves compare by identity.
        assertEquals(ImmutableSet.of(Arrays.toString(dataA), Arrays.toString(dataB)),
                ImmutableSet.of(Arrays.toString(await(kept.readBlock(0))),
                        Arrays.toString(await(moved.readBlock(0)))));
        // Device B reads the same /f content that device A sees.
        assertArrayEquals(await(kept.readBlock(0)), await(await(volB.open("/f")).readBlock(0)));
    }

    private Volume mount(UUID volumeId) throws Exception {
        CLIContext cliContext = new CLIContext();
        CommandContext context = new CommandContext(UUID.randomUUID());
        // initVolumeBootstrap is private, so it is reached by reflection and invoked with a null
        // receiver, which works only because it is static.
        Method init = Main.class.getDeclaredMethod("initVolumeBootstrap", CLIContext.class, CommandContext.class);
        init.setAccessible(true);
        init.invoke(null, cliContext, context);
        m_clients.add(cliContext);
        // The shared volume id is set after bootstrap and before MountVolume, since mounting needs
        // a volume id in the context.
        context.setVolumeId(volumeId);
        new MountVolume().execute(context, Collections.<String>emptyList());
        return context.getVolume();
    }

    private static <T> T await(ListenableFuture<T> future) throws Exception {
        // Every future is bounded at 30 seconds, so a stuck merge fails the test instead of
        // hanging it.
        return future.get(30, TimeUnit.SECONDS);
    }
}
