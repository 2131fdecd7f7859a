package org.gallelia.miladex.filesystem;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.DataBlock;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.gallelia.miladex.internal.requests.versionedblock.VersionedRequestHandler;
import org.gallelia.util.BlockNumberManager;

/**
 * A handle on one version of a file that can produce newer versions. Appending never changes this
 * handle's version; each append yields a new handle for the new version.
 */
public class FileVersionHandle extends ReadOnlyFileVersionHandle {
	
	private final VersionedBlockIdentifier fileVBI;
	private final BlockNumberManager bnm;
	private final VersionedRequestHandler vrh;
	/**
	 * The revision that fileVersion is stored as; it becomes the parent of an appended version.
	 */
	private final UniqueBlockIdentifier fileVersionUBI;
	
	/*package*/ FileVersionHandle(VersionedBlockIdentifier fileVBI, BlockNumberManager bnm, DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> drh, VersionedRequestHandler vrh, FileIndexBlock fileVersion, UniqueBlockIdentifier fileVersionUBI) {
		super(drh, fileVersion);
		this.fileVersionUBI = fileVersionUBI;
		this.fileVBI = fileVBI;
		this.bnm = bnm;
		this.vrh = vrh;
	}
	
	/**
	 * Appends a new DataBlock to the file.
	 * 
	 * This is done by storing the new DataBlock and writing a new revision
	 * of this file's FileIndexBlock, containing a pointer to the appended data
	 * block.
	 * 
	 * @return A ListenableFuture resolving to a FileVersionHandle of the new
	 * file version.
	 */
	public ListenableFuture<FileVersionHandle> appendBlock(byte[] newBlock) {
		
		// Each call draws a fresh number from bnm for the new block's identifier before anything
		// is stored, so a failed append still uses up that number.
		DataBlock block = new DataBlock(newBlock);
		
		// Define an IUBI for the new block.
		final IncompleteUniqueBlockIdentifier newBlockIUBI = new IncompleteUniqueBlockIdentifier(fileVBI.volume, fileVBI.deviceIdentifier, bnm.getNextNumber());
		
		// Save the block. It is referenced in the new version of this file.
		final ListenableFuture<Void> blockStoredFuture = drh.storeBlock(newBlockIUBI, block);
		
		// Once the block is stored, wait for its IUBI to become complete before
		// referencing the block in the file's index.
		final ListenableFuture<UniqueBlockIdentifier> blockStoredAndIUBICompleteFuture = Futures.transform(blockStoredFuture, new AsyncFunction<Void, UniqueBlockIdentifier>() {
			@Override
			public ListenableFuture<UniqueBlockIdentifier> apply(Void input) throws Exception {
				// The chain waits here until the identifier is completed. If that future never
				// settles, neither does the returned one.
				return newBlockIUBI.getCompletionFuture();
			}
		});
		
		// Runs only if both the store and the identifier completion succeeded. A failure in either
		// fails the returned future, and the file's index is then never rewritten.
		ListenableFuture<FileVersionHandle> newFileVersionFuture = Futures.transform(blockStoredAndIUBICompleteFuture, new AsyncFunction<UniqueBlockIdentifier, FileVersionHandle>() {
			@Override
			public ListenableFuture<FileVersionHandle> apply(UniqueBlockIdentifier newBlockUBI) throws Exception {
				// Create the new file version. We use a builder, so if anything goes
				// wrong with adding the pointer, our old version is not affected.
				final FileIndexBlock newVersion = new FileIndexBlock.FileIndexBlockBuilder(fileVersion).add(newBlockUBI).build();

				// Write the new version of the file.
				ListenableFuture<IndexBlockRevisionRecord> writeNewVersionFuture = vrh.writeNewVersion(fileVBI, newVersion, fileVersionUBI);
				
				return Futures.transform(writeNewVersionFuture, new Function<IndexBlockRevisionRecord, FileVersionHandle>() {

					// Returns a new FileVersionHandle.
					@Override
					public FileVersionHandle apply(IndexBlockRevisionRecord ibrr) {
						// The new handle wraps the locally built newVersion with the same
						// collaborators, and the written revision as the parent of its next append.
						return new FileVersionHandle(fileVBI, bnm, drh, vrh, newVersion, ibrr.blockIdentifier);
					}
				});
			}
		});
		
		return newFileVersionFuture;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (obj == this)
			return true;
		
		if (obj instanceof FileVersionHandle) {
			FileVersionHandle other = (FileVersionHandle)obj;
			// Keep this in step with hashCode, which hashes the same four parts.
			return super.equals(other) && Objects.equal(fileVBI, other.fileVBI) && Objects.equal(bnm, other.bnm) && Objects.equal(vrh, other.vrh);
		} else
			return false;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), fileVBI, bnm, vrh);
	}
}
