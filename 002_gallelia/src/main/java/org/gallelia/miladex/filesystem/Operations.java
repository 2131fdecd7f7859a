package org.gallelia.miladex.filesystem;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.DefaultBlockVisitor;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.block.IndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.gallelia.miladex.internal.requests.versionedblock.VersionedRequestHandler;
import org.gallelia.util.BlockNumberManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filesystem operations on one volume, creating blocks on behalf of one device.
 */
public class Operations {
	
	private final static Logger log = LoggerFactory.getLogger(Operations.class);
	
	private final UUID m_volumeId;
	private final UUID m_deviceId;
	private final BlockNumberManager m_bnm;
	private final VersionedRequestHandler m_versionedRequestHandler;
	private final DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> m_handler;
	private final IndexBlockMutator m_mutator;
	
	public Operations(UUID volumeId, UUID deviceId, BlockNumberManager bnm, VersionedRequestHandler versionedRequestHandler, DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> handler, IndexBlockMutator mutator) {
		m_volumeId = volumeId;
		m_deviceId = deviceId;
		m_bnm = bnm;
		m_versionedRequestHandler = versionedRequestHandler;
		m_handler = handler;
		m_mutator = mutator;
	}
	
	/**
	 * List the contents of a DirectoryIndexBlock.
	 * 
	 * @param ubi The UniqueBlockIdentifier of the directory whose contents should be listed.
	 * @return A future resolving to the sorted names of this DirectoryIndexBlock's contents.
	 */
	public ListenableFuture<List<String>> ls(final UniqueBlockIdentifier ubi) {
		log.info("ls of {} requested", ubi);
		final ListenableFuture<Block> blockFuture = m_handler.retrieveBlock(ubi);
		return Futures.transform(blockFuture, new Function<Block, List<String>>() {

			@Override
			public List<String> apply(final Block block) {
				// A block that is not a directory makes the returned future fail
				// with an exception.
				return block.accept(new DefaultBlockVisitor<List<String>>() {
					@Override
					public List<String> visit(DirectoryIndexBlock directoryBlock) {
						// The names are the directory's content keys, sorted by String's natural,
						// case-sensitive order.
						List<String> fileNames = new ArrayList<String>(directoryBlock.contents().keySet());
						Collections.sort(fileNames);
						log.info("ls of {} is {}", ubi, fileNames);
						return fileNames;
					}
					
					@Override
					protected List<String> defaultVisit() {
						log.error("Retrieved block {} not a DirectoryIndexBlock", block);
						// Thrown inside the transform, so it surfaces as a failure of the returned
						// future.
						throw new RuntimeException("Retrieved block not a DirectoryIndexBlock.");
					}
				});
			}
		});
	}
	
	/**
	 * Create the root directory of a new volume.
	 * 
	 * @param volumeId
	 */
	public ListenableFuture<Void> mkroot(final UUID volumeId) {
		log.info("Mkroot of volume {} requested", volumeId);
		// The root always sits at a fixed identifier: the given volume, device UUID(0, 0) and
		// block number 0. This uses the argument, not m_volumeId.
		ListenableFuture<IndexBlockRevisionRecord> newVersionFuture = m_versionedRequestHandler.writeNewVersion(new VersionedBlockIdentifier(volumeId, new UUID(0, 0), 0), new DirectoryIndexBlock());
		return Futures.transform(newVersionFuture, new Function<IndexBlockRevisionRecord, Void>() {

			@Override
			public Void apply(IndexBlockRevisionRecord ibrr) {
				return null;
			}
		});
	}
	
	/**
	 * Create a directory under the given parent directory.
	 * 
	 * Thereby a mutation adding the new directory's VersionedBlockIdentifier is
	 * first scheduled at the given parent directory, and then, if succeeded, the
	 * new directory's empty index block is written.
	 * 
	 * @param parentDirectory The directory under which the new directory is to reside.
	 * @param dirName Self-explanatory.
	 */
	public ListenableFuture<Void> mkdir(final VersionedBlockIdentifier parentDirectory, final String dirName) {
		log.info("Mkdir of {} under parent {} requested", dirName, parentDirectory);
		
		// The number is drawn once, so the parent entry and the new directory's own block use the
		// same identifier. It is used up even if mkdir fails.
		final int blockNumber = m_bnm.getNextNumber();
		log.debug("Next block number for this device is {}", blockNumber);

		final ListenableFuture<Void> mutationFuture = m_mutator.scheduleMutation(parentDirectory, new Function<IndexBlock, Void>() {
			@Override
			public Void apply(IndexBlock block) {
				// A parent that is not a directory throws here, and the mutator turns that into a
				// failed future for this mkdir only.
				final DirectoryIndexBlock dib = (DirectoryIndexBlock)block;
				
				log.trace("Parent directory contents before mkdir are {}", dib.contents());
				
				// A duplicate name fails only this mutation. Other mutations in the same batch
				// still proceed.
				if (dib.contents().containsKey(dirName)) {
					log.error("Block already exists with name {} in directory {}", dirName, parentDirectory);
					throw new RuntimeException("A block already exists with the given name");
				}
				
				dib.addFile(dirName, new VersionedBlockIdentifier(m_volumeId, m_deviceId, blockNumber));
				
				log.trace("Parent directory contents after mkdir are {}", dib.contents());
				return null;
			}
		});
		
		log.debug("Scheduled mkdir mutation of {} to create {}", parentDirectory, dirName);
		
		// The new directory's block is written only after the parent's new version was written. If
		// this write fails, the parent already lists an identifier that has no version.
		final ListenableFuture<IndexBlockRevisionRecord> newVersionFuture = Futures.transform(mutationFuture, new AsyncFunction<Void, IndexBlockRevisionRecord>() {
			@Override
			public ListenableFuture<IndexBlockRevisionRecord> apply(Void input) throws Exception {
				
				// Write the version of the new directory.
				final VersionedBlockIdentifier newDirVBI = new VersionedBlockIdentifier(m_volumeId, m_deviceId, blockNumber);
				log.debug("Writing new directory index block under id {}", newDirVBI);
				return m_versionedRequestHandler.writeNewVersion(newDirVBI, new DirectoryIndexBlock());
			}
		});
		
		// Drops the revision record, so callers only learn success or failure.
		return Futures.transform(newVersionFuture, new Function<IndexBlockRevisionRecord, Void>() {

			@Override
			public Void apply(IndexBlockRevisionRecord ibrr) {
				return null;
			}
		}); 
	}
	
	/**
	 * Add a new empty file to the given parent directory.
	 * 
	 * The filename along with the VersionedBlockIdentifier is first added to
	 * the parentDirectory, and then, once that mutation has succeeded, the
	 * actual file (an empty FileIndexBlock) is written under the given
	 * VersionedBlockIdentifier.
	 * 
	 * The implementation is almost identical to the one of mkdir().
	 * 
	 * @param parentDirectory
	 * @param fileVBI
	 * @param fileName
	 */
	public ListenableFuture<IndexBlockRevisionRecord> mkfile(final VersionedBlockIdentifier parentDirectory, final VersionedBlockIdentifier fileVBI, final String fileName) {
		// Unlike mkdir, the caller supplies the file's identifier, and the revision record of the
		// file's first version is returned.
		log.info("Mkfile of '{}' under parent {} requested", fileName, parentDirectory);
		
		final ListenableFuture<Void> mutationFuture = m_mutator.scheduleMutation(parentDirectory, new Function<IndexBlock, Void>() {
			@Override
			public Void apply(IndexBlock block) {
				final DirectoryIndexBlock dib = (DirectoryIndexBlock)block;
				
				log.trace("Parent directory contents before mkfile are {}", dib.contents());
				
				if (dib.contents().containsKey(fileName)) {
					log.error("Block already exists with name {} in directory {}", fileName, parentDirectory);
					throw new RuntimeException("A block already exists with the given name");
				}
				
				dib.addFile(fileName, fileVBI);
				
				log.trace("Parent directory contents after mkfile are {}", dib.contents());
				return null;
			}
		});
		
		log.debug("Scheduled mkdir mutation of {} to create file '{}'", parentDirectory, fileName);

		return Futures.transform(mutationFuture, new AsyncFunction<Void, IndexBlockRevisionRecord>() {
			@Override
			public ListenableFuture<IndexBlockRevisionRecord> apply(Void input) throws Exception {
				
				// Write the version of the new file.
				log.debug("Writing new file index block under id {}", fileVBI);
				// Reached only if the parent now lists fileName. The file starts as an empty
				// FileIndexBlock.
				return m_versionedRequestHandler.writeNewVersion(fileVBI, new FileIndexBlock());
			}
		});
	}
}
