package org.gallelia.miladex.filesystem;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.DataBlock;
import org.gallelia.miladex.filesystem.block.DefaultBlockVisitor;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;

/**
 * Represents all versions of a file, or an instantaneous slice of a version.
 * Normal versions of files (i.e. HEAD) are read-write,
 * but the fact that an index block, once published, is never modified,
 * means that in practice there are four layers of abstraction of different
 * files that are all based on the same index block:
 * 
 * 1) Read-write: Should only ever be used with HEAD blocks
 * 2) Read-only: An entire version of a file at an instant in time;
 *                 any changes to it as subsequently published 
 *                 are not reflected in this view
 * 3) Read-only, as a published index block: The individual unique block IDs
 *                 that point to other index and data blocks,
 *                 kept in a published index block just as a record.
 *                 These should also not be changed through this interface;
 *                 manipulation of the tree should only happen with
 *                 unpublished index blocks and then published once constructed.
 * 4) Read-only representation of the data blocks: Raw data,
 *                 and added or removed blocks.
 *                 Effectively this operates as a set of functions that
 *                 always operate relative to an index block, but not that block.
 *                 This layer may ultimately be the responsibility of a different class
 *                 that handles lower-level file block operations,
 *                 and depending how that actually looks it might not get implemented here.
 *                 
 * This file addresses layer 2.  It can be used wherever you want some kind of immutability guarantee.
 * Try to return this or 3 rather than the actual read-write interface whenever possible,
 * to control access to potentially mutative operations.
 * 
 * This wraps an existing FileIndexBlock, with access to a UBI-based block store.
 * It may be used as the base for a read-write block,
 * by exposing the FileIndexBlock and then forming something like
 *    StagedFileIndexBlock(fileVersionHandle.getIndexBlock(), ...)
 */
public class ReadOnlyFileVersionHandle
{
    /**
     * Store from which data blocks are fetched by the UniqueBlockIdentifier recorded in the index
     * block.
     */
    protected final DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> drh;

    /**
     * Kept as passed in; getIndexBlock hands out this same instance.
     */
    protected final FileIndexBlock fileVersion;
    
    public ReadOnlyFileVersionHandle(DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> drh,
            FileIndexBlock fileVersion) {
        this.drh = drh;
        this.fileVersion = fileVersion;
    }

    /**
     * Reads one data block of this version. An unknown block number (getBlock returns null) and a
     * fetched block that is not a DataBlock are both reported as a failed future, never as an
     * exception thrown from this call.
     */
    public ListenableFuture<byte[]> readBlock(int blockNumber) {
        UniqueBlockIdentifier blockUBI = fileVersion.getBlock(blockNumber);
        if (blockUBI != null) {
            return Futures.transform(drh.retrieveBlock(blockUBI), new Function<Block, byte[]>() {
                @Override
                public byte[] apply(Block block) {
                    return block.accept(new DefaultBlockVisitor<byte[]>() {
                        /**
                         * Throws error if retrieved block is not a data block
                         */
                        @Override
                        protected byte[] defaultVisit() {
                            // Any block type other than DataBlock ends up here and fails the
                            // future instead of producing a null result.
                            throw new RuntimeException("Retrieved block is not a data block.");
                        }
                        
                        @Override
                        public byte[] visit(DataBlock dataBlock) {
                            return dataBlock.getData();
                        }
                    });
                }
            });
        } else {
            return Futures.immediateFailedFuture(new RuntimeException("No such block in this file: " + blockNumber));
        }
    }

    public int getBlockCount() {
        return fileVersion.getBlockCount();
    }

    public FileIndexBlock getIndexBlock() {
        return fileVersion;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so handles that compare equal also hash equal.
        return Objects.hashCode(drh, fileVersion);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The instanceof check lets subclass instances with equal fields compare equal to this
        // class.
        if (obj instanceof ReadOnlyFileVersionHandle) {
            ReadOnlyFileVersionHandle other = (ReadOnlyFileVersionHandle) obj;
            return Objects.equal(drh, other.drh) && Objects.equal(fileVersion, other.fileVersion);
        }

        return false;
    }
}
