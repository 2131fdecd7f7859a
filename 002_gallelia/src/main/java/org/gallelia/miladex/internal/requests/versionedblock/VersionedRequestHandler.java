/*
 * Declares asynchronous access to versioned index blocks: reading the listing of revisions stored
 * under one versioned identifier, and writing an index block as a new revision, whose record comes
 * back through the future.
 */
package org.gallelia.miladex.internal.requests.versionedblock;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.block.IndexBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;

public interface VersionedRequestHandler {

    /**
     * The listing maps each revision's unique block identifier to its revision record; callers
     * must handle an absent Optional as well as a failed future.
     */
    public abstract ListenableFuture<Optional<Map<UniqueBlockIdentifier, IndexBlockRevisionRecord>>> retrieveVersionListing(
            VersionedBlockIdentifier versionedIdentifier);

    /**
     * The returned future completes with the record created for the newly written revision.
     */
    public abstract ListenableFuture<IndexBlockRevisionRecord> writeNewVersion(VersionedBlockIdentifier identifier,
            IndexBlock newIndexBlock);

    /**
     * Like writeNewVersion, but records parentVersion, the revision that newIndexBlock was made
     * from, as the new revision's parent.
     */
    public abstract ListenableFuture<IndexBlockRevisionRecord> writeNewVersion(VersionedBlockIdentifier identifier,
            IndexBlock newIndexBlock, UniqueBlockIdentifier parentVersion);

}
