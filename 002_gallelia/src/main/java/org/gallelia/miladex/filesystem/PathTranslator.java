package org.gallelia.miladex.filesystem;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Stack;
import java.util.UUID;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.DefaultBlockVisitor;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.filesystem.indexversioning.LatestVersionFetcher;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a slash-separated path to the VersionedBlockIdentifier stored for its last name. Every
 * directory on the way is read at its latest revision, starting from the root. All work is chained
 * on futures, and a missing name fails the returned future.
 */
public class PathTranslator {
	private static final Logger log = LoggerFactory.getLogger(PathTranslator.class);

	private final DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> m_requestHandler;
	private final LatestVersionFetcher m_lvf;
	final VersionedBlockIdentifier m_rootId;

	public PathTranslator(UUID volumeUUID, 
			DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> drh, LatestVersionFetcher lvf) {
		m_requestHandler = drh;
		m_lvf = lvf;
		// Built the same way as Volume.m_rootId, so both classes address the same root; change
		// them together.
		m_rootId = new VersionedBlockIdentifier(volumeUUID, new UUID(0L, 0L), 0);
	}

	public ListenableFuture<VersionedBlockIdentifier> translate(final String path) {
		log.info("Translation of {} requested", path);
		Path p = new Path(path);
		if (p.equals(Path.ROOT)) {
			log.info("Path resolves to root ID {}", m_rootId);
			// If it's the root just return directly
			return Futures.immediateFuture(m_rootId);
		}

		// Step 1: Isolate the next file's name and the path leading to its parent directory
		final Path lastPath = p;
		// Collects the directory names between root and the last name. Walking up pushes them
		// deepest-first, so popping yields them from the root down. For "/a/b/c" the pushes are
		// "b" then "a", the pops are "a" then "b", and "c" is looked up last.
		p = p.getParentOrRoot();
		Stack<String> fileNameStack = new Stack<String>();
		while (!p.equals(Path.ROOT)) {
			fileNameStack.push(p.getFileName());
			p = p.getParentOrRoot();
		}

		// Step 2: Iterate over that path from the top (where we start from the root VBI) and
		//              transform it into a future that will resolve to the VBI of the end of the path
		// The initial block future is a future of the block to which we are currently pointing (most recently visited)
		ListenableFuture<IndexBlockRevisionRecord> nextBlockLatestVersionFuture = m_lvf.getLatest(m_rootId);
		// The root identifier is never fetched directly. Its latest revision record is resolved
		// first, so the walk always starts from the newest root block.
		ListenableFuture<Block> nextBlockFuture = Futures.transform(nextBlockLatestVersionFuture,
			new AsyncFunction<IndexBlockRevisionRecord, Block>() {
				@Override
				public ListenableFuture<Block> apply(IndexBlockRevisionRecord latestVersion) throws Exception {
					log.debug("Root latest version resolved to {}", latestVersion);
					log.debug("Retrieving root block {}", latestVersion.blockIdentifier);
					return m_requestHandler.retrieveBlock(latestVersion.blockIdentifier);
				}
		});
		
		String previousFilePath = "/";
		while (!fileNameStack.isEmpty()) {
			final String nextFileName = fileNameStack.pop();
			// A final copy is needed because the anonymous visitor below captures it; it is used
			// only in log messages.
			final String previousFilePathCopy = previousFilePath;
			// Each level adds two chained steps: find the next name in the current directory
			// block, then resolve that entry to its latest revision and fetch the block. A step
			// runs only once the one before it has completed.
			nextBlockLatestVersionFuture = Futures.transform(nextBlockFuture, 
				new AsyncFunction<Block, IndexBlockRevisionRecord>() {
					@Override
					public ListenableFuture<IndexBlockRevisionRecord> apply(Block block) throws Exception {
						// If it's a directory find the next file id -- otherwise throw an exception 
						VersionedBlockIdentifier vbi = block.accept(new DefaultBlockVisitor<VersionedBlockIdentifier>() {
							@Override
							public VersionedBlockIdentifier visit(DirectoryIndexBlock directoryBlock) {
								log.debug("Retrieved directory contents for {}", previousFilePathCopy);
								log.trace("Retrieved directory {} contains {}", previousFilePathCopy, directoryBlock.contents()); 
								if (directoryBlock.contents().containsKey(nextFileName)) {
									return directoryBlock.contents().get(nextFileName);
								} else {
									log.error("Unable to find {} in directory", nextFileName);
									// Thrown inside the transform, so it fails the returned future
									// rather than the call to translate.
									throw new RuntimeException("Unable to follow path; file '" + nextFileName + "' not found."); 
								}
							}
						});
						log.debug("Next directory {} resolved to {}; resolving to latest version", 
								  nextFileName, vbi);
						return m_lvf.getLatest(vbi);
					}
			});
			nextBlockFuture = Futures.transform(nextBlockLatestVersionFuture, 
				new AsyncFunction<IndexBlockRevisionRecord, Block>() {
					@Override
					public ListenableFuture<Block> apply(IndexBlockRevisionRecord latestVersion) throws Exception {
						log.debug("Next directory latest version resolved to {}", latestVersion);
						log.debug("Retrieving next directory block {}", latestVersion.blockIdentifier);
						return m_requestHandler.retrieveBlock(latestVersion.blockIdentifier);
					}
			});

			// Only the logged path is extended here. The check avoids a double slash after the
			// root: "/" becomes "/a", then "/a/b".
			previousFilePath = previousFilePath + (previousFilePath.endsWith("/") ? "" : "/") + nextFileName;
		}

		// Step 3: Traverse one further block (as if this last filename was one of the 'next file names' above)
		// Step 4: Transform the result into only the VBI for the final file on the path
		final String previousFilePathCopy = previousFilePath;
		// This last step is a plain Function, so the result is the identifier as stored in the
		// parent's contents, not resolved to its latest revision. Callers such as Volume.ls call
		// getLatest themselves. For "/a", the stack is empty and the name is looked up in the root
		// block itself.
		return Futures.transform(nextBlockFuture, new Function<Block, VersionedBlockIdentifier>() {
			@Override
			public VersionedBlockIdentifier apply(Block block) {
				return block.accept(new DefaultBlockVisitor<VersionedBlockIdentifier>() {
					@Override
					public VersionedBlockIdentifier visit(DirectoryIndexBlock directoryBlock) {
						log.debug("Retrieved final directory contents for {}", previousFilePathCopy);
						log.trace("Retrieved final directory {} contains {}", previousFilePathCopy, directoryBlock.contents());
						// Look up the final file name in the directory
						if (directoryBlock.contents().containsKey(lastPath.getFileName())) {
							VersionedBlockIdentifier resultVBI = directoryBlock.contents().get(lastPath.getFileName());
							log.info("Resolved path {} to {}", path, resultVBI);
							return resultVBI;
						} else {
							log.error("Unable to find {} in directory", lastPath.getFileName());
							throw new RuntimeException("Unable to follow path; file '" + lastPath.getFileName() + "' not found."); 
						}
					}
				});
			}
		});
	}
}
