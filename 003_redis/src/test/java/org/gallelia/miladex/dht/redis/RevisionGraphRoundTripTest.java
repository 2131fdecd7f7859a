/*
 * Builds a small revision tree (root with children a and b, and a with children a1 and a2) and
 * writes it through an IDHTVersionGraph backed by RedisDHT. It then reads the whole graph back as
 * a map keyed by block identifier and runs the tip and common-ancestor searches on those copies,
 * which went through Gson.
 */
package org.gallelia.miladex.dht.redis;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.dht.redis.json.ReflectorGsonBuilder;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.filesystem.indexversioning.IDHTVersionGraph;
import org.junit.Test;

/**
 * The version graph walks work on records read back from Redis, whose identifiers are equal to,
 * but not the same objects as, the ones written.
 */
public class RevisionGraphRoundTripTest {
    /**
     * One random id fills both UUID fields of every identifier, the graph's own included, so all
     * records belong to one volume.
     */
    private static final UUID VOLUME = UUID.randomUUID();

    @Test
    public void tipsAndCommonAncestorsOfRecordsReadBack() throws Exception {
        IDHTVersionGraph graph = new IDHTVersionGraph(new RedisDHT<IndexBlockRevisionRecord>(LocalRedis.flushed(),
                new ReflectorGsonBuilder().buildConfiguredGson().create(), IndexBlockRevisionRecord.class),
                new VersionedBlockIdentifier(VOLUME, VOLUME, 0));
        // The root has a null parent.
        IndexBlockRevisionRecord root = new IndexBlockRevisionRecord(ubi(0), null);
        IndexBlockRevisionRecord a = new IndexBlockRevisionRecord(ubi(1), root.blockIdentifier);
        IndexBlockRevisionRecord b = new IndexBlockRevisionRecord(ubi(2), root.blockIdentifier);
        IndexBlockRevisionRecord a1 = new IndexBlockRevisionRecord(ubi(3), a.blockIdentifier);
        IndexBlockRevisionRecord a2 = new IndexBlockRevisionRecord(ubi(4), a.blockIdentifier);
        // Each addVersion future is awaited before the next call, and the array order stores every
        // parent before its children.
        for (IndexBlockRevisionRecord record : new IndexBlockRevisionRecord[] {root, a, b, a1, a2}) {
            graph.addVersion(record).get();
        }

        // These records were deserialized from Redis, so the assertions below match them to the
        // originals only by equality.
        ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord> read = graph.getGraph().get();

        // Tips are the records no other record names as a parent: b, a1 and a2, but not root or a.
        assertEquals(ImmutableSet.of(b, a1, a2), IndexBlockRevisionRecord.findMostRecentVersions(read));
        // The branches of a1 and b meet only at root, while a1 and a2 meet at their shared parent
        // a.
        assertEquals(Optional.of(root), IndexBlockRevisionRecord.findMostRecentCommonAncestor(
                read.get(a1.blockIdentifier), read.get(b.blockIdentifier), read));
        assertEquals(Optional.of(a), IndexBlockRevisionRecord.findMostRecentCommonAncestor(
                read.get(a1.blockIdentifier), read.get(a2.blockIdentifier), read));
    }

    private static UniqueBlockIdentifier ubi(int number) {
        // Hashing "v" plus the number gives each identifier a distinct hash; for example, number 3
        // hashes "v3".
        return new UniqueBlockIdentifier(VOLUME, VOLUME, number, Hash.compute(Hash.Algorithm.SHA1, "v" + number));
    }
}
