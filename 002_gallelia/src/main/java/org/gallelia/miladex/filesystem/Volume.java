/*
 * Turns absolute path strings into operations on a versioned block store. Each public method asks
 * PathTranslator for the identifier of a directory, resolves it to its latest revision record
 * through LatestVersionFetcher, and then hands off to Operations or fetches the block through the
 * DirectRequestHandler. Every step is chained with Guava's Futures.transform, so an exception
 * thrown inside a step, such as a missing name or a block of the wrong type, reaches the caller as
 * a failed returned future. The fields are set once in the constructor and shared by all calls;
 * open also draws new numbers from the BlockNumberManager when it creates a file.
 */
package org.gallelia.miladex.filesystem;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.DefaultBlockVisitor;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.filesystem.indexversioning.LatestVersionFetcher;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.gallelia.miladex.internal.requests.versionedblock.VersionedRequestHandler;
import org.gallelia.util.BlockNumberManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Volume {
	private static final Logger log = LoggerFactory.getLogger(Volume.class);
	final UUID m_uuid;
	/**
	 * Used by open as the middle part of the identifier of each file it creates.
	 */
	final UUID m_deviceUUID;
	final PathTranslator m_pathTranslator;
	final LatestVersionFetcher m_lvf;
	/**
	 * Supplies the number part of new file identifiers, and is also passed to every
	 * FileVersionHandle that open builds.
	 */
	final BlockNumberManager m_bnm;
	final Operations m_ops;
	final DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> m_drh;
	final VersionedRequestHandler m_vrh;
	final VersionedBlockIdentifier m_rootId;

	public Volume(UUID uuid, UUID deviceUUID, 
				  PathTranslator pathTranslator, LatestVersionFetcher lvf, 
				  BlockNumberManager bnm, Operations ops,
				  DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> drh, 
				  VersionedRequestHandler vrh) {
		m_uuid = uuid;
		m_deviceUUID = deviceUUID;
		m_pathTranslator = pathTranslator;
		m_lvf = lvf;
		m_bnm = bnm;
		m_ops = ops;
		m_drh = drh;
		m_vrh = vrh;
		m_rootId = new VersionedBlockIdentifier(m_uuid, new UUID(0L, 0L), 0);
	}

	/**
	 * Resolves dirPath in three chained stages: path to identifier, identifier to latest revision
	 * record, then that record's block identifier to Operations.ls, which produces the listing.
	 */
	public ListenableFuture<List<String>> ls(final String dirPath) {
		log.info("ls requested for {}", dirPath);
		ListenableFuture<VersionedBlockIdentifier> vbiResultFuture = m_pathTranslator.translate(dirPath);
		ListenableFuture<IndexBlockRevisionRecord> latestVersionFuture = 
			Futures.transform(vbiResultFuture, new AsyncFunction<VersionedBlockIdentifier, IndexBlockRevisionRecord>() {
				@Override
				public ListenableFuture<IndexBlockRevisionRecord> apply(VersionedBlockIdentifier vbi) throws Exception {
					log.debug("VBI for {} identified as {}", dirPath, vbi);
					return m_lvf.getLatest(vbi);
				}
		});
		return Futures.transform(latestVersionFuture, 
			new AsyncFunction<IndexBlockRevisionRecord, List<String>>() {
				@Override
				public ListenableFuture<List<String>> apply(IndexBlockRevisionRecord latestVersion) throws Exception {
					log.debug("Latest version record for {} identified as {}", dirPath, latestVersion);
					log.info("Dispatching to ls of {}", latestVersion.blockIdentifier);
					return m_ops.ls(latestVersion.blockIdentifier); 
				}
			});
	}
	
	/**
	 * Only the parent is translated, so for "/a/b" the parent "/a" must already resolve, while the
	 * name "b" is passed to Operations.mkdir together with the parent's identifier.
	 */
	public ListenableFuture<Void> mkdir(final String absPath) {
		log.info("Mkdir requested for {}", absPath);
		Path p = new Path(absPath);
		final Path parentDir = p.getParent();
		final String dirName = p.getFileName();
		if (parentDir != null) {
			// Translate the parent path and then perform mkdir as usual
			ListenableFuture<VersionedBlockIdentifier> translatedPathFuture = m_pathTranslator.translate(parentDir.asString());
			return Futures.transform(translatedPathFuture, 
				new AsyncFunction<VersionedBlockIdentifier, Void>() {
					@Override
					public ListenableFuture<Void> apply(VersionedBlockIdentifier vbi) throws Exception {
						log.debug("Parent path {} translated to {}; requesting mkdir", parentDir, vbi);
						return m_ops.mkdir(vbi, dirName);
					}
			});
		} else {
			log.error("Path {} translates to root; it is assumed that root already exists.", 
					  absPath);
			// A path without a parent is the root itself
			return Futures.immediateFailedFuture(new RuntimeException("Name already exists"));
		}
	}
	
	/**
	 * Opens the file named by absPath and returns a handle on its latest file index block. If the
	 * parent directory has no entry with that name, the file is created first.
	 */
	public ListenableFuture<FileVersionHandle> open(final String absPath) {
		log.info("Open requested for {}", absPath);
		final Path p = new Path(absPath);
		final Path parentDir = p.getParent();
		final String fileName = p.getFileName();
		if (parentDir != null) {
			// Each ContextKey instance is a distinct identity key, because the class does not
			// override equals. The keys index a map that carries the parent's identifier, revision
			// record and block from one stage to the next.
			class ContextKey {}
			final ContextKey PARENT_DIR_VBI_KEY = new ContextKey();
			final ContextKey PARENT_DIR_IBRR_KEY = new ContextKey();
			final ContextKey PARENT_DIR_BLOCK_KEY = new ContextKey();
			// Translate the parent path, get latest versions, resolve index block
			ListenableFuture<VersionedBlockIdentifier> translatedPathFuture = m_pathTranslator.translate(parentDir.asString());
			// First stage: the parent's identifier is only in scope here, so it is put into a new
			// map next to the latest revision record that was resolved from it.
			ListenableFuture<Map<ContextKey, Object>> parentDirLatestVersionWithVBI = 
					Futures.transform(translatedPathFuture, 
						new AsyncFunction<VersionedBlockIdentifier, Map<ContextKey, Object>>() {
							@Override
							public ListenableFuture<Map<ContextKey, Object>> apply(final VersionedBlockIdentifier vbi) throws Exception {
								return Futures.transform(m_lvf.getLatest(vbi), 
									    			     new Function<IndexBlockRevisionRecord, Map<ContextKey, Object>>() {
									@Override
									public Map<ContextKey, Object> apply(IndexBlockRevisionRecord ibrr) {
										// Create launch context for this operation
										Map<ContextKey, Object> context = Maps.newHashMap();
										context.put(PARENT_DIR_VBI_KEY, vbi);
										context.put(PARENT_DIR_IBRR_KEY, ibrr);
										return context;
									}
								});
							}
			});
			// Second stage fetches the parent directory block named by the revision record, adds
			// it to the same map and passes that map on. The map is mutated, not copied.
			ListenableFuture<Map<ContextKey, Object>> rootDIBFuture = 
					Futures.transform(parentDirLatestVersionWithVBI, 
						new AsyncFunction<Map<ContextKey, Object>, Map<ContextKey, Object>>() {
							@Override
							public ListenableFuture<Map<ContextKey, Object>> apply(final Map<ContextKey, Object> input) throws Exception {
								IndexBlockRevisionRecord ibrr = (IndexBlockRevisionRecord)input.get(PARENT_DIR_IBRR_KEY);
								return Futures.transform(m_drh.retrieveBlock(ibrr.blockIdentifier),
										                 new Function<Block, Map<ContextKey, Object>>() {
									// Append index block to the object we're transforming down the pipe
									@Override
									public Map<ContextKey, Object> apply(Block block) {
										input.put(PARENT_DIR_BLOCK_KEY, block);
										return input;
									}
								});
							}
			});
			return Futures.transform(rootDIBFuture, 
				new AsyncFunction<Map<ContextKey, Object>, FileVersionHandle>() {
					@Override
					public ListenableFuture<FileVersionHandle> apply(Map<ContextKey, Object> input) {
						// Retrieve contents from map
						final VersionedBlockIdentifier parentDirVBI = (VersionedBlockIdentifier) input.get(PARENT_DIR_VBI_KEY);
						final IndexBlockRevisionRecord parentDirIbrr = (IndexBlockRevisionRecord) input.get(PARENT_DIR_IBRR_KEY);
						Block parentDirBlock = (Block) input.get(PARENT_DIR_BLOCK_KEY);
						return parentDirBlock.accept(new DefaultBlockVisitor<ListenableFuture<FileVersionHandle>>() {
							@Override
							public ListenableFuture<FileVersionHandle> visit(DirectoryIndexBlock parentDirDib) {
								// Check to see if the file already exists in this directory;
								//   if it does, use it, if not, create it
								final VersionedBlockIdentifier fileVBI;
								ListenableFuture<IndexBlockRevisionRecord> latestIBRR;
								Map<String, VersionedBlockIdentifier> contents = parentDirDib.contents();
								VersionedBlockIdentifier existingFileVBI = contents.get(fileName);
								// No entry under fileName: a new identifier is built from the
								// volume UUID, the device UUID and the next block number, and
								// Operations.mkfile registers it under the parent and yields the
								// new file's revision record.
								if (existingFileVBI == null) {
									log.debug("No file {} under {} exists; creating", fileName, parentDir.asString());
									// Create new vbi, register with fvh, create
									fileVBI = new VersionedBlockIdentifier(m_uuid, m_deviceUUID, m_bnm.getNextNumber());
									latestIBRR = m_ops.mkfile(parentDirVBI, fileVBI, fileName);
								} else {
									log.debug("Name {} exists under {}; retrieving index block", fileName, parentDir.asString());
									// Existing file; transform versioned block id into block
									fileVBI = existingFileVBI;
									latestIBRR = m_lvf.getFileLatest(parentDirVBI, parentDirIbrr.blockIdentifier, parentDirDib, fileName);
								}
								// Whichever branch was taken, the revision record is turned into
								// the block it names. That block decides below whether the name
								// really is a file.
								ListenableFuture<Block> latestBlock = 
										Futures.transform(latestIBRR, new AsyncFunction<IndexBlockRevisionRecord, Block>() {
											@Override
											public ListenableFuture<Block> apply(IndexBlockRevisionRecord existingIBRR) throws Exception {
												return m_drh.retrieveBlock(existingIBRR.blockIdentifier);
											}
								});
								return Futures.transform(latestBlock, 
									new Function<Block, FileVersionHandle>() {
										@Override
										public FileVersionHandle apply(Block block) {
											return block.accept(new DefaultBlockVisitor<FileVersionHandle>() {
												@Override
												public FileVersionHandle visit(FileIndexBlock fileBlock) {
													log.debug("{} is a file; proceeding to open", p.asString());
													// Futures.getUnchecked does not wait here:
													// latestBlock was derived from latestIBRR, so this
													// step runs only after latestIBRR has completed
													// successfully.
													return new FileVersionHandle(
															fileVBI, m_bnm, m_drh, m_vrh, fileBlock,
															Futures.getUnchecked(latestIBRR).blockIdentifier);
												}
												// Reached for any block that is not a file index
												// block, for example when the name belongs to a
												// subdirectory. The thrown exception fails the
												// future that open returns.
												@Override
												protected FileVersionHandle defaultVisit() {
													RuntimeException notAFileEx = 
														  new RuntimeException(p.asString() + " is not a file; it may not be opened.");
													log.error("Not a file:", notAFileEx);
													throw notAFileEx;
												}
											});
										}
								});
							}
						});
					}
			});
		} else {
			// The root has no parent and is treated as a directory, so opening it fails at once
			// without any lookup.
			log.error("Path {} translates to root; it is assumed that root is not a file.", 
  					  absPath);
			// A path without a parent is the root itself
			return Futures.immediateFailedFuture(new RuntimeException("Root directory is not a file."));
		}
	}
}
