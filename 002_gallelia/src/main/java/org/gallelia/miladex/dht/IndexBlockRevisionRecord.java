package org.gallelia.miladex.dht;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.util.ISerializableToBytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links one version of an index block to its parent and optional merge parent. A missing parent is
 * stored as NULL_PARENT_ID, so parentVersion and mergeVersion are never null.
 */
public class IndexBlockRevisionRecord implements ISerializableToBytes {

    private final static Logger log = LoggerFactory.getLogger(IndexBlockRevisionRecord.class);

    /**
     * Parent version identifier to indicate that the block was not derived from any other block
     */
    public final static UniqueBlockIdentifier NULL_PARENT_ID = new UniqueBlockIdentifier(new UUID(0L, 0L), new UUID(0L, 0L), 0, new Hash(Hash.Algorithm.SHA1, new byte[Hash.Algorithm.SHA1.length]));

    /**
     * Identifier of the index block that this record is for
     */
    public final UniqueBlockIdentifier blockIdentifier;
    /**
     * The identifier of the parent version
     */
    public final UniqueBlockIdentifier parentVersion;

    /** The identifier (or NULL_PARENT_ID) of the secondary parent version */
    public final UniqueBlockIdentifier mergeVersion;

    /**
     * Constructor used to create a new version of this index block
     *
     * @param blockIdentifier index block ubi
     * @param parentVersion   the ubi of the parent version; may be null in which case special values will be derived such that they serialize to useful values
     */
    public IndexBlockRevisionRecord(UniqueBlockIdentifier blockIdentifier, UniqueBlockIdentifier parentVersion) {
        this.blockIdentifier = blockIdentifier;
        this.mergeVersion = NULL_PARENT_ID;
        // Mapping null to the sentinel lets toBytes and the graph walks skip null checks.
        this.parentVersion = parentVersion == null ? NULL_PARENT_ID : parentVersion;
    }

    /**
     * Constructor used to create a merge version of this index block
     *  @param blockIdentifier index block ubi
     * @param parentVersion   the ubi of the parent version; may be null in which case special values will be derived such that they serialize to useful values
     * @param mergeVersion the ubi of the secondary parent version
     */
    public IndexBlockRevisionRecord(UniqueBlockIdentifier blockIdentifier, UniqueBlockIdentifier parentVersion, UniqueBlockIdentifier mergeVersion) {
        this.blockIdentifier = blockIdentifier;
        this.parentVersion = parentVersion == null ? NULL_PARENT_ID : parentVersion;
        this.mergeVersion = mergeVersion == null ? NULL_PARENT_ID : mergeVersion;
    }

    /**
     * Finds the tips of a version graph: the records which no other record in the graph
     * references as its parent or merge version.
     *
     * @param records Map from block identifier to its revision record, forming the version graph
     * @return Set of records which are not an ancestor of any other record in the graph
     */
    public static Set<IndexBlockRevisionRecord> findMostRecentVersions(Map<UniqueBlockIdentifier, IndexBlockRevisionRecord> records) {
        log.debug("Finding latest versions in graph {}", records);
        // maintain a set of versions which are the most highly revised IBRRs in their respective branch
        // check every record to compare to every record
        // any time we match a record to its parent version, remove that parent from our list of versions
        Set<UniqueBlockIdentifier> tipIds = new HashSet<>(records.keySet());
        // Every key starts as a tip, and each id that some record names as parent or merge is
        // removed. For example, A←B←C plus A←D leaves {C, D}. An empty map gives an empty set.
        // Dangling references are logged, not thrown.
        for (IndexBlockRevisionRecord r : records.values()) {
            if (!r.parentVersion.equals(NULL_PARENT_ID)) {
                if (records.keySet().contains(r.parentVersion)) {
                    tipIds.remove(r.parentVersion);
                } else {
                    log.error("Revision record references parent UBI which does not exist in version graph: record {} references {}", r, r.parentVersion);
                }
            }
            if (!r.mergeVersion.equals(NULL_PARENT_ID)) {
                if (records.keySet().contains(r.mergeVersion)) {
                    tipIds.remove(r.mergeVersion);
                } else {
                    log.error("Revision record references merge UBI which does not exist in version graph: record {} references {}", r, r.mergeVersion);
                }
            }
        }
        Set<IndexBlockRevisionRecord> tips = new HashSet<>();
        for (UniqueBlockIdentifier id : tipIds) {
            tips.add(records.get(id));
        }
        log.debug("Latest versions are {}", tips);
        return tips;
    }

    /**
     * Walks the parent chain of B and returns the first ancestor whose identifier is also on the parent chain of A.
     */
    public static Optional<IndexBlockRevisionRecord> findMostRecentCommonAncestor(IndexBlockRevisionRecord ivbrA, IndexBlockRevisionRecord ivbrB, Map<UniqueBlockIdentifier, IndexBlockRevisionRecord> versionGraph) {
        // Null arguments fail here with NullPointerException.
        Preconditions.checkNotNull(ivbrA);
        Preconditions.checkNotNull(ivbrB);
        Preconditions.checkNotNull(versionGraph);

        if (versionGraph.isEmpty()) {
            return Optional.absent();
        }

        Set<UniqueBlockIdentifier> ancestorsOfA = Sets.newHashSet();
        // Walk up ancestry graph of A
        for (IndexBlockRevisionRecord currentIVBR = ivbrA; !currentIVBR.parentVersion.equals(IndexBlockRevisionRecord.NULL_PARENT_ID); ) {
            ancestorsOfA.add(currentIVBR.parentVersion);
            IndexBlockRevisionRecord ancestor = versionGraph.get(currentIVBR.parentVersion);
            // A parent id absent from the graph throws NullPointerException with this message.
            Preconditions.checkNotNull(ancestor, "Malformed graph refers to non-existent version " + currentIVBR.parentVersion);
            currentIVBR = ancestor;
        }

        // Walk up the ancestry graph of B and look for a match
        for (IndexBlockRevisionRecord currentIVBR = ivbrB; !currentIVBR.parentVersion.equals(IndexBlockRevisionRecord.NULL_PARENT_ID); ) {
            IndexBlockRevisionRecord ancestor = versionGraph.get(currentIVBR.parentVersion);
            Preconditions.checkNotNull(ancestor, "Malformed graph refers to non-existent version " + currentIVBR.parentVersion);
            // Catches only a record whose direct parent equals itself.
            Preconditions.checkState(!currentIVBR.equals(ancestor), "A version must not refer to itself as an ancestor");
            // The id is tested before stepping up, so the first hit is the closest ancestor on B's
            // chain.
            if (ancestorsOfA.contains(currentIVBR.parentVersion)) {
                return Optional.of(ancestor);
            }
            currentIVBR = ancestor;
        }

        return Optional.absent();
    }

    @Override
    public String toString() {
        // mergeVersion is not shown.
        return Objects.toStringHelper(this)
                .add("blockId", blockIdentifier)
                .add("parentVersion", parentVersion)
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof IndexBlockRevisionRecord) {
            IndexBlockRevisionRecord other = (IndexBlockRevisionRecord) obj;
            // Equality and hashCode ignore mergeVersion. Records differing only in merge parent
            // are equal and collapse in a HashSet, such as the one findMostRecentVersions returns.
            return Objects.equal(blockIdentifier, other.blockIdentifier) && Objects.equal(parentVersion, other.parentVersion);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(blockIdentifier, parentVersion);
    }

    @Override
    public byte[] toBytes() {
        // Layout is block id, then parent, then merge, concatenated; readers must use this order.
        // ByteArrayOutputStream writes to memory, so the IOException declared by write is not
        // expected.
        byte[] result;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(blockIdentifier.toBytes());
            baos.write(parentVersion.toBytes());
            baos.write(mergeVersion.toBytes());
            result = baos.toByteArray();
        } catch (IOException ex) {
            log.error("ByteArrayOutputStream broke :(", ex);
            throw new RuntimeException("ByteArrayOutputStream broke :(");
        }
        return result;
    }
}
