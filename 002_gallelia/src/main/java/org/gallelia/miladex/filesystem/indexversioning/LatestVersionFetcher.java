/*
 * Finds the single newest revision of a versioned index block and resolves diverging branches
 * along the way. getLatest builds the block's version graph, drops revisions already set aside,
 * and checks how many tips remain. When more than one tip remains, it takes the first two after
 * sorting by device block number, fetches their blocks and their most recent common ancestor, and
 * asks the conflict resolver what to do. The chosen resolution merges the two into a new revision,
 * marks one tip to ignore, or moves a file tip into a new file linked from its parent directory.
 * The graph is then re-read and the loop repeats with the larger ignore map until one tip is left
 * or an error ends it.
 */
package org.gallelia.miladex.filesystem.indexversioning;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.ReadOnlyFileVersionHandle;
import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.DefaultBlockVisitor;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.block.IndexBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.DirectoryConflictResolution;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.DirectoryConflictResolutionVisitor;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.FileConflictResolution;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.FileConflictResolutionVisitor;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.IgnoreDirectoryConflictSelectVersion;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.IgnoreFileConflictSelectVersion;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.MergeDirectories;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.MergeFiles;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.MoveVersionToNewFileWithoutHistory;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.gallelia.util.BlockNumberManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and set in the constructor, and no per-request state lives on the instance:
 * the ignore map and result future of each request are locals captured by that request's
 * callbacks.
 */
public class LatestVersionFetcher {
	
	private static final Logger log = LoggerFactory.getLogger(LatestVersionFetcher.class);
	
	/**
	 * Volume and device used for the identifiers this class creates when a file version is moved
	 * to a new file; merged blocks take theirs from version A instead.
	 */
	private final UUID m_volume;
	private final UUID m_device;
	private final VersionGraphFactory m_vgf;
	/**
	 * Supplies a fresh block number for every new identifier: merged blocks, new file identifiers
	 * and rewritten parent directory blocks.
	 */
	private final BlockNumberManager m_bnm;
	/**
	 * Fetches the blocks of conflicting revisions and stores new ones; it is also handed to the
	 * read-only file handles given to the resolver.
	 */
	private final DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> m_drh;
	private final VersionConflictResolver m_vcr;
	
	public LatestVersionFetcher(
			UUID volume, 
			UUID device,
			BlockNumberManager bnm,
			VersionGraphFactory vgf,
			DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> drh,
			VersionConflictResolver vcr
	){
		m_volume = volume;
		m_device = device;
		m_bnm = bnm;
		m_vgf = vgf;
		m_drh = drh;
		m_vcr = vcr;
	}
	
	public ListenableFuture<IndexBlockRevisionRecord> getFileLatest(
			final VersionedBlockIdentifier parentDirVbi,
			final UniqueBlockIdentifier parentDirUbi,
			final DirectoryIndexBlock parentDir,
			final String fileName
	){
		Preconditions.checkNotNull(parentDirVbi);
		Preconditions.checkNotNull(parentDirUbi);
		Preconditions.checkNotNull(parentDir);
		Preconditions.checkNotNull(fileName);
		
		// The file's own versioned identifier comes from the parent directory's name mapping; a
		// missing name fails below with IllegalArgumentException before any fetching starts.
		VersionedBlockIdentifier vbi = parentDir.contents().get(fileName);
		
		Preconditions.checkArgument(
				vbi != null,
				"Parent directory must contain named file to retrieve latest version."
		);
		
		// Passing the parent context lets file conflicts be resolved, since the file branch of
		// resolveConflict needs all four values.
		return getLatest(
				vbi,
				Optional.of(parentDirVbi),
				Optional.of(parentDirUbi),
				Optional.of(parentDir),
				Optional.of(fileName)
		);
	}
	
	/**
	 * Without parent context, only directory conflicts can be resolved; a file conflict makes the
	 * returned future fail with a "not optional" error.
	 */
	public ListenableFuture<IndexBlockRevisionRecord> getLatest(final VersionedBlockIdentifier vbi){
		Preconditions.checkNotNull(vbi);
		return getLatest(
				vbi,
				Optional.<VersionedBlockIdentifier>absent(),
				Optional.<UniqueBlockIdentifier>absent(),
				Optional.<DirectoryIndexBlock>absent(),
				Optional.<String>absent()
		);
	}
	
	/**
	 * Returns at once; the result future is completed later by the conflict loop callback, either
	 * with the single remaining tip or with the first error met.
	 */
	private ListenableFuture<IndexBlockRevisionRecord> getLatest(
			final VersionedBlockIdentifier vbi,
			final Optional<VersionedBlockIdentifier> parentDirVbi,
			final Optional<UniqueBlockIdentifier> parentDirUbi,
			final Optional<DirectoryIndexBlock> parentDir,
			final Optional<String> fileName
	) {
		
		Preconditions.checkNotNull(vbi);
		Preconditions.checkNotNull(parentDirVbi);
		Preconditions.checkNotNull(parentDirUbi);
		Preconditions.checkNotNull(parentDir);
		Preconditions.checkNotNull(fileName);
		
		log.info("Latest version requested for {}", vbi);
		

		
		/*
		 * The future for this method.
		 */
		final SettableFuture<IndexBlockRevisionRecord> resultFuture = SettableFuture.create();
		
		/*
		 * Retrieve the version graph for the supplied vbi.
		 */
		final VersionGraphFactory.VersionGraph versionGraph = m_vgf.buildGraph(vbi);
		
		/*
		 * A future for the list of IBRRs for the vbi graph.
		 */
		final ListenableFuture<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>> versionListingFuture = 
				versionGraph.getGraph();
		
		/*
		 * Perform the implementation of the conflict resolution loop.
		 */
		final FutureCallback<List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>> resolveConflictsCallback = 
				new FutureCallback<List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>>() {
			
			// Each pass receives a two-element list: the current graph listing first and the
			// accumulated ignore map second, as built by the loop start and by each recursion.
			public void onSuccess(List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>> parameters) {
				Preconditions.checkArgument(parameters.size() == 2);
				
				// Maps.difference keeps on the left only keys absent from the ignore map, so a
				// revision is dropped by its block identifier alone; for example, graph keys {3,
				// 7, 9} with 7 ignored leave {3, 9}.
				final ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord> versions = parameters.get(0);
				final ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord> versionsToIgnore = parameters.get(1);
				
				/*
				 * Compute the versions which should actually be considered in conflict resolution, which is the set difference between
				 * all of the versions and the set of versions which have been disregarded in previous recursive calls.
				 */
				final ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord> filteredVersions = 
						ImmutableMap.<UniqueBlockIdentifier,IndexBlockRevisionRecord>builder().putAll(
								Maps.difference(versions, versionsToIgnore).entriesOnlyOnLeft()
						).build();
				
				
				/*
				 * If this is non-empty, do conflict resolution, else error.
				 */
				if( !filteredVersions.isEmpty() ){
					
					log.trace("Versions found for {} include: {}", vbi, filteredVersions);
					
					/*
					 * This is returned as a set so we can know if the head version (or versions) is 
					 * unique or not.
					 */
					final Set<IndexBlockRevisionRecord> versionBranches = IndexBlockRevisionRecord.findMostRecentVersions(filteredVersions);
					
					/*
					 * If the version is unique, then extract the sole member of the set.
					 */
					if( versionBranches.size() == 1 ){
						/*
						 * If there is only a single version branch present, then simply return
						 * the version that is there as the latest version.
						 */
						final IndexBlockRevisionRecord latestVersion = Iterables.getOnlyElement(versionBranches);
						// Completing the future ends the loop, because no further callback is
						// registered on this path.
						resultFuture.set(latestVersion);
						
						log.info("Latest version for {} is {}", vbi, latestVersion);
						
					}else{
						
						/*
						 * If there are multiple version tips, then we first order those by 
						 * their UBI device block numbers.
						 */
						final ArrayList<IndexBlockRevisionRecord> tipsList = Lists.newArrayList(versionBranches);
						// The comparator subtracts device block numbers, so tips numbered 9 and 5
						// give 9 - 5 = 4 and 5 is placed first; only the first two tips are
						// resolved per pass, and any others wait for later passes.
						Collections.sort(tipsList, BY_UBI_DEVICE_BLOCK_NUMBER_COMPARATOR);
						final IndexBlockRevisionRecord versionA = tipsList.get(0);
						final IndexBlockRevisionRecord versionB = tipsList.get(1);
						
						/*
						 * Determine the most recent common ancestor of the two conflicting versions.
						 */
						final Optional<IndexBlockRevisionRecord> commonAncestor = 
								IndexBlockRevisionRecord.findMostRecentCommonAncestor(versionA, versionB, filteredVersions);
						
						/*
						 * Resolve the conflict between the two conflicting versions and their most recent common ancestor.
						 */
						final ListenableFuture<Optional<IndexBlockRevisionRecord>> conflictResolvedFuture = resolveConflict(
								versionA,
								versionB,
								commonAncestor,
								filteredVersions,
								versionGraph,
								parentDirVbi,
								parentDirUbi,
								parentDir,
								fileName
						);
						
						/*
						 * If the conflict resolution chose a version to ignore, add it to the set of versions
						 * to ignore.
						 */
						final ListenableFuture<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>> updatedVersionToIgnoreFuture = Futures.transform(
								conflictResolvedFuture, 
								new Function<Optional<IndexBlockRevisionRecord>,ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>(){
									// Merge and move resolutions yield absent and leave the ignore
									// map as is, since they change the graph itself; only a
									// selection yields a revision to set aside.
									public ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord> apply(
											final Optional<IndexBlockRevisionRecord> input) {
										if( input.isPresent() ){
											/*
											 * If there is something to ignore, add it to the map.
											 */
											final IndexBlockRevisionRecord additionalVersionToIgnore = input.get();
											// The new entry is keyed by the revision's block
											// identifier, the same key the filtering step compares
											// against; a new map is built, so the previous pass's
											// map is left unchanged.
											return ImmutableMap.<UniqueBlockIdentifier,IndexBlockRevisionRecord>builder().putAll(versionsToIgnore).put(additionalVersionToIgnore.blockIdentifier, additionalVersionToIgnore).build();
										}else{
											/*
											 * Otherwise, do nothing.
											 */
											return versionsToIgnore;
										}	
									}
						});

						final ListenableFuture<List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>> latestGraphAndVersionsToIgnoreFuture = Futures.transform(
								updatedVersionToIgnoreFuture,
								new AsyncFunction<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>, List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>>() {
									@Override
									public ListenableFuture<List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>> apply(
											final ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord> versionsToIgnore) {
										// The graph is fetched again rather than reused, because a
										// merge adds a revision and a move removes some, and the
										// next pass must see those changes.
										return Futures.transform(
													versionGraph.getGraph(), 
													new Function<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>, List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>>(){
														@Override
														public List<ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord>> apply(
																ImmutableMap<UniqueBlockIdentifier, IndexBlockRevisionRecord> updatedGraph) {
															// Same order as the loop start: the graph first and
															// the ignore map second, which onSuccess relies on.
															return ImmutableList.of(updatedGraph, versionsToIgnore);
														}
											}
										);
									}
								}
						);
						
						
						/*
						 * Recurse!
						 */
						Futures.addCallback(latestGraphAndVersionsToIgnoreFuture, this);
					}
				}else{
					/*
					 * If there are no version present, return an error.
					 */
					log.error("No version information available for {}", vbi);
					// Reached when the graph is empty or every revision in it has been ignored,
					// for example when earlier passes ignored all remaining tips.
					resultFuture.setException(new RuntimeException("No versions present for the given identifier: " + vbi));
				}
			}
			
			// Any failure, whether in fetching the graph, fetching blocks, resolving or writing,
			// ends the whole request with that error; nothing is retried.
			public void onFailure(Throwable t) {
				
				/*
				 * Errors result in immediate abort and error delivery to the client.
				 */
				resultFuture.setException(t);
				
			}
		};
		
		/*
		 * Start the conflict loop with the version listing and an empty map of versions to ignore.
		 */
		final ListenableFuture<List<ImmutableMap<UniqueBlockIdentifier,IndexBlockRevisionRecord>>> loopStartFuture = 
				Futures.allAsList(
						versionListingFuture, 
						Futures.immediateFuture(
								ImmutableMap.<UniqueBlockIdentifier,IndexBlockRevisionRecord>of()
						)
		);
		
		/*
		 * Register this loop as a callback.
		 */
		Futures.addCallback(
				loopStartFuture,
				resolveConflictsCallback
		);
		
		return resultFuture;
	}
	
	/**
	 * Retrieves the two conflicting versions and their common ancestor, asks the
	 * conflict resolver for a resolution and applies it.
	 */
	protected ListenableFuture<Optional<IndexBlockRevisionRecord>> resolveConflict(
			final IndexBlockRevisionRecord versionA,
			final IndexBlockRevisionRecord versionB,
			final Optional<IndexBlockRevisionRecord> commonAncestor,
			final Map<UniqueBlockIdentifier,IndexBlockRevisionRecord> versionListing,
			final VersionGraphFactory.VersionGraph versionGraph,
			final Optional<VersionedBlockIdentifier> parentDirVbi,
			final Optional<UniqueBlockIdentifier> parentDirUbi,
			final Optional<DirectoryIndexBlock> parentDir,
			final Optional<String> fileName
	) {
		
		// The three fetches run concurrently; allAsList fails as a whole if any one of them fails.
		ListenableFuture<Block> versionAFuture = m_drh.retrieveBlock(versionA.blockIdentifier);
		ListenableFuture<Block> versionBFuture = m_drh.retrieveBlock(versionB.blockIdentifier);
		// An absent ancestor becomes an immediate absent result, so the list still has three
		// entries in a fixed order.
		ListenableFuture<Optional<Block>> commonAncestorFuture = retrieveOptionalBlock(commonAncestor);
		
		ListenableFuture<List<Object>> allFutures = Futures.allAsList(
				versionAFuture,
				versionBFuture,
				commonAncestorFuture
		);
		
		return Futures.transform(
				allFutures,
				new AsyncFunction<List<Object>,Optional<IndexBlockRevisionRecord>>(){
					public ListenableFuture<Optional<IndexBlockRevisionRecord>> apply(
							final List<Object> results) {
						
						// Indices follow the order passed to allAsList: A, B, then the optional
						// ancestor.
						final Block versionABlock = (Block)results.get(0);
						final Block versionBBlock = (Block)results.get(1);
						final Optional<Block> commonAncestorBlock = (Optional<Block>)results.get(2);
						
						// The branch is chosen by the type of A's block only; B is cast to the
						// same type, so A and B must be the same kind of index block.
						return versionABlock.accept(
								
								new DefaultBlockVisitor<ListenableFuture<Optional<IndexBlockRevisionRecord>>>(){
									
									public ListenableFuture<Optional<IndexBlockRevisionRecord>> visit(DirectoryIndexBlock versionADib){
										
										final DirectoryIndexBlock versionBDib = (DirectoryIndexBlock)versionBBlock;
										final Optional<DirectoryIndexBlock> commonAncestorDib = downCastOptional(commonAncestorBlock);
										
										DirectoryConflictResolution resolution = m_vcr.resolveDirectoryConflict(
												versionADib,
												versionBDib,
												commonAncestorDib
										);
										
										return applyResolution(
												versionGraph,
												versionA,
												versionB,
												commonAncestor,
												versionADib,
												versionBDib,
												commonAncestorDib,
												resolution
										);
									}
									
									// Parent context is checked before the casts and handle
									// creation, so a request without it fails without calling the
									// resolver.
									public ListenableFuture<Optional<IndexBlockRevisionRecord>> visit(FileIndexBlock versionAFib){
										
										if( !parentDirVbi.isPresent() ){
											return Futures.immediateFailedFuture(
													new RuntimeException("Parent dir VBI argument is not optional for a file.")
											);
										}
										
										if( !parentDirUbi.isPresent() ){
											return Futures.immediateFailedFuture(
													new RuntimeException("Parent dir UBI argument is not optional for a file.")
											);
										}
										
										if( !parentDir.isPresent() ){
											return Futures.immediateFailedFuture(
													new RuntimeException("Parent dir argument is not optional for a file.")
											);
										}
										
										if( !fileName.isPresent() ){
											return Futures.immediateFailedFuture(
													new RuntimeException("File name argument is not optional for a file.")
											);
										}
										
										// The ancestor block, if any, must also be a file block to
										// be read through the handle built below.
										final FileIndexBlock versionBFib = (FileIndexBlock)versionBBlock;
										final Optional<FileIndexBlock> commonAncestorFib = downCastOptional(commonAncestorBlock);
										
										final Optional<ReadOnlyFileVersionHandle> roFvhAncestor;
										// Each file version is wrapped in a read-only handle over
										// the block handler, so the resolver can read content
										// without writing.
										if( commonAncestorFib.isPresent() ){
											roFvhAncestor = Optional.of(new ReadOnlyFileVersionHandle(m_drh, commonAncestorFib.get()));
										}else{
											roFvhAncestor = Optional.<ReadOnlyFileVersionHandle>absent();
										}
										
										final ReadOnlyFileVersionHandle roFvhA = new ReadOnlyFileVersionHandle(m_drh, versionAFib);
										final ReadOnlyFileVersionHandle roFvhB = new ReadOnlyFileVersionHandle(m_drh, versionBFib);
										
										FileConflictResolution resolution = m_vcr.resolveFileConflict(
												roFvhA, roFvhB, roFvhAncestor, parentDir.get(), fileName.get()
										);
										
										return applyResolution(
												versionListing,
												versionGraph,
												versionA,
												versionB,
												commonAncestor,
												versionAFib,
												versionBFib,
												commonAncestorFib,
												resolution,
												parentDirVbi.get(),
												parentDirUbi.get(),
												parentDir.get()
										);
									}
								}	
						);
						
						
					}
				}
		);
		
	}
	
	/**
	 * Under erasure the cast here is unchecked, so a block of the wrong type is not caught in this
	 * method but only where the caller uses it as the narrower type.
	 */
	private <InType, OutType extends InType> Optional<OutType> downCastOptional(Optional<InType> optional) throws ClassCastException {
		if( optional.isPresent() ){
			return Optional.of((OutType)optional.get());
		}else{
			return Optional.absent();
		}
	}
	
	/**
	 * Turns an optional revision record into an optional block, fetching only when a record is
	 * present.
	 */
	protected ListenableFuture<Optional<Block>> retrieveOptionalBlock(
			final Optional<IndexBlockRevisionRecord> optionalIBVR
	) {
		final ListenableFuture<Optional<Block>> commonAncestorFuture;
		if( optionalIBVR.isPresent() ){
			commonAncestorFuture = Futures.transform(
					m_drh.retrieveBlock(optionalIBVR.get().blockIdentifier),
					new Function<Block,Optional<Block>>(){
						public Optional<Block> apply(final Block b) {
							return Optional.of(b);
						}
					}
			);
		}else{
			commonAncestorFuture = 
					Futures.<Optional<Block>>immediateFuture(
							Optional.<Block>absent()
					);
		}
		return commonAncestorFuture;
	}
	
	protected ListenableFuture<Optional<IndexBlockRevisionRecord>> applyResolution(
			final VersionGraphFactory.VersionGraph vg,
			final IndexBlockRevisionRecord versionA,
			final IndexBlockRevisionRecord versionB,
			final Optional<IndexBlockRevisionRecord> commonAncestor,
			final DirectoryIndexBlock versionADib,
			final DirectoryIndexBlock versionBDib,
			final Optional<DirectoryIndexBlock> commonAncestorDib,
			final DirectoryConflictResolution resolution
	){
		// Directory conflicts allow only merge or select; moving to a new file is offered only for
		// files.
		return resolution.accept(
				new DirectoryConflictResolutionVisitor<ListenableFuture<Optional<IndexBlockRevisionRecord>>>(){

					public ListenableFuture<Optional<IndexBlockRevisionRecord>> visit(
							final MergeDirectories mergeDirectories
					){
						return writeMergedVersion(
								vg,
								versionA,
								versionB,
								mergeDirectories.getMergedVersion()
						);
					}
					
					public ListenableFuture<Optional<IndexBlockRevisionRecord>> visit(
							final IgnoreDirectoryConflictSelectVersion selection
					){
						return selectVersionToIgnore(
								versionA, 
								versionB, 
								versionADib, 
								versionBDib, 
								selection.getSelectedVersion()
						);
					}
				}
		);
	}
	
	private ListenableFuture<Optional<IndexBlockRevisionRecord>> applyResolution(
			final Map<UniqueBlockIdentifier,IndexBlockRevisionRecord> versionListing,
			final VersionGraphFactory.VersionGraph vg,
			final IndexBlockRevisionRecord versionA,
			final IndexBlockRevisionRecord versionB,
			final Optional<IndexBlockRevisionRecord> commonAncestor,
			final FileIndexBlock versionAFib,
			final FileIndexBlock versionBFib,
			final Optional<FileIndexBlock> commonAncestorFib,
			final FileConflictResolution resolution,
			final VersionedBlockIdentifier parentDirVbi,
			final UniqueBlockIdentifier parentDirUbi,
			final DirectoryIndexBlock parentDirDib
	){
		return resolution.accept(
				new FileConflictResolutionVisitor<ListenableFuture<Optional<IndexBlockRevisionRecord>>>(){
					public ListenableFuture<Optional<IndexBlockRevisionRecord>> visit(final MergeFiles mergeFiles){
						return writeMergedVersion(
								vg,
								versionA,
								versionB,
								mergeFiles.getMergedVersion()
						);
					}
					
					public ListenableFuture<Optional<IndexBlockRevisionRecord>> visit(
							final IgnoreFileConflictSelectVersion selection
					){
						return selectVersionToIgnore(
								versionA,
								versionB,
								versionAFib,
								versionBFib,
								selection.getSelectedVersion()
						);
					}
					
					// Steps run strictly in sequence: new file graph, new parent directory block,
					// parent directory revision, then removal from the old graph. A failure at any
					// step skips the rest, so the old graph is only trimmed once the moved version
					// is reachable under its new name.
					public ListenableFuture<Optional<IndexBlockRevisionRecord>> visit(
							final MoveVersionToNewFileWithoutHistory copyVersionToNewFileWithoutHistory
					){
						/*
						 * Ensure that the chosen file name does not already exist.
						 */
						if( parentDirDib.contents().containsKey(copyVersionToNewFileWithoutHistory.getNewFileName()) ){
							return Futures.immediateFailedFuture(
									new RuntimeException("Cannot move version to specified new file; chosen name exists.")
							);
						}
						
						final IndexBlockRevisionRecord versionToMove;
						// The version to move is identified by block equality with A or B, which
						// maps it back to the matching revision record.
						if( copyVersionToNewFileWithoutHistory.getVersionToMove().equals(versionAFib) ){
							versionToMove = versionA;
						}else if( copyVersionToNewFileWithoutHistory.getVersionToMove().equals(versionBFib) ){
							versionToMove = versionB;
						}else{
							return Futures.immediateFailedFuture(
									new RuntimeException("Chosen version to move is not legal; must be version A or version B.")
							);
						}
						
						/*
						 * Create a new VBI, a new empty version graph to go with it...
						 */
						final VersionedBlockIdentifier newFileVbi = new VersionedBlockIdentifier(
								m_volume, 
								m_device, 
								m_bnm.getNextNumber()
						);
						final VersionGraphFactory.VersionGraph newFileVersionGraph = m_vgf.buildGraph(newFileVbi);
						
						/*
						 * Add the chosen version tip to the new version graph.
						 */
						final ListenableFuture<Void> firstVersionWrittenFuture = 
								newFileVersionGraph.addVersion(
										new IndexBlockRevisionRecord(
												versionToMove.blockIdentifier,
												null /* no parent version */
										)
								);
						
						
						/*
						 * Write a new link into the parent dir DIB.
						 */
						
						final ListenableFuture<UniqueBlockIdentifier> newParentDirBlockWrittenFuture =
								Futures.transform(
										firstVersionWrittenFuture, 
										new AsyncFunction<Void,UniqueBlockIdentifier>(){
											
											@Override
											public ListenableFuture<UniqueBlockIdentifier> apply(
													final Void input
											) throws Exception {
												/*
												 * Generate the new parent dir.
												 */
												final DirectoryIndexBlock updatedParentDirDib =
														new DirectoryIndexBlock();
												// A new directory block is filled from the parent's
												// contents plus the new link; the caller's
												// parentDirDib itself is not changed by these lines.
												updatedParentDirDib.contents().putAll(parentDirDib.contents());
												updatedParentDirDib.contents().put(
														copyVersionToNewFileWithoutHistory.getNewFileName(),
														newFileVbi
												);
												
												/*
												 * Write the (incomplete) parent dir DIB and get its UBI.
												 */
												final IncompleteUniqueBlockIdentifier newParentDirDibIubi = 
														new IncompleteUniqueBlockIdentifier(
																m_volume, 
																m_device, 
																m_bnm.getNextNumber()
														);
												return Futures.transform(
														m_drh.storeBlock(newParentDirDibIubi, updatedParentDirDib), 
														new AsyncFunction<Void,UniqueBlockIdentifier>(){

															@Override
															public ListenableFuture<UniqueBlockIdentifier> apply(
																	final Void input
															) {
																// The incomplete identifier becomes a full one only
																// after the store, and its completion future
																// supplies the identifier used as the new directory
																// revision.
																return newParentDirDibIubi.getCompletionFuture();
															}
														}
												);
											}
										}
								);
						
						final ListenableFuture<Void> newParentDirVersionWrittenFuture =
								Futures.transform(
										newParentDirBlockWrittenFuture, 
										new AsyncFunction<UniqueBlockIdentifier, Void>(){
											public ListenableFuture<Void> apply(UniqueBlockIdentifier newVersionUbi) throws Exception {
												// The new parent directory revision names the
												// revision the caller read as its only parent, which
												// places it directly after that revision in the
												// parent directory's graph.
												return m_vgf.buildGraph(parentDirVbi).addVersion(
														new IndexBlockRevisionRecord(
																newVersionUbi,
																parentDirUbi /* No other ancestor */
														)
												);
											}
										}
								);
						
						return Futures.transform(
								newParentDirVersionWrittenFuture, 
								new AsyncFunction<Void,Optional<IndexBlockRevisionRecord>>(){
									public ListenableFuture<Optional<IndexBlockRevisionRecord>> apply(
											final Void nothing
									) throws Exception {
										
										/*
										 * Deal with the old graph; walk the graph from the version that 
										 * was moved to the common ancestor, disregarding it by deleting
										 * it one item at a time from the version graph.
										 */
										final List<ListenableFuture<Void>> removedVersionsFutures =
												Lists.newArrayList();
										// Walks parent links from the moved tip and removes each
										// revision until it reaches the common ancestor or a
										// parent not in the listing. For a chain T to P to
										// ancestor C, T and P are removed and C is kept; with no
										// ancestor, the walk continues back to the root.
										IndexBlockRevisionRecord currentVersion = versionToMove;
										while(
												currentVersion != null &&
												( !commonAncestor.isPresent() || !currentVersion.equals(commonAncestor.get()) )
										){
											removedVersionsFutures.add(vg.removeVersion(currentVersion.blockIdentifier));
											// The listing is the filtered map from the conflict
											// loop, so a parent that was ignored or is missing
											// yields null and ends the walk.
											currentVersion = versionListing.get(currentVersion.parentVersion);
										}
										
										return Futures.transform(
												Futures.allAsList(removedVersionsFutures),
												new Function<List<Void>,Optional<IndexBlockRevisionRecord>>(){
													public Optional<IndexBlockRevisionRecord> apply(List<Void> nothing){
														// Absent, because the moved branch is no longer in
														// the graph and nothing needs ignoring.
														return Optional.<IndexBlockRevisionRecord>absent();
													}
												}
										);
									}
								}
						);
					}
				}
		);
	}
	
	private ListenableFuture<Optional<IndexBlockRevisionRecord>> writeMergedVersion(
			final VersionGraphFactory.VersionGraph vg,
			final IndexBlockRevisionRecord versionA,
			final IndexBlockRevisionRecord versionB,
			final IndexBlock mergedVersion
	){
		// The merged block takes the volume and device of version A's identifier, not this
		// fetcher's fields.
		final UUID volume = versionA.blockIdentifier.volume;
		final UUID device = versionA.blockIdentifier.deviceIdentifier;
		final IncompleteUniqueBlockIdentifier mergedIubi = new IncompleteUniqueBlockIdentifier(
				volume, 
				device, 
				m_bnm.getNextNumber()
		);
		
		// The identifier is complete only once the block is stored.
		final ListenableFuture<UniqueBlockIdentifier> mergedUbiFuture =
				Futures.transform(
						m_drh.storeBlock(mergedIubi, mergedVersion), 
						new AsyncFunction<Void, UniqueBlockIdentifier>(){
							@Override
							public ListenableFuture<UniqueBlockIdentifier> apply(final Void input) {
								return mergedIubi.getCompletionFuture();
							}
						}
				);
		
		// The version is added only after the store succeeds, so a failed store leaves the graph
		// unchanged by this merge. Its record carries the identifier that the store completed.
		final ListenableFuture<Void> versionAddedFuture =
				Futures.transform(
						mergedUbiFuture, 
						new AsyncFunction<UniqueBlockIdentifier, Void>(){
							@Override
							public ListenableFuture<Void> apply(final UniqueBlockIdentifier mergedUbi) throws Exception {
								// The merged revision names both A and B as parents.
								return vg.addVersion(new IndexBlockRevisionRecord(
										mergedUbi,
										versionA.blockIdentifier,
										versionB.blockIdentifier
								));
							}
						}
				);
		return Futures.transform(
				versionAddedFuture, 
				new Function<Void,Optional<IndexBlockRevisionRecord>>(){
					public Optional<IndexBlockRevisionRecord> apply(final Void input){
						return Optional.absent();
					}
				}
		);
	}
	
	protected ListenableFuture<Optional<IndexBlockRevisionRecord>> selectVersionToIgnore(
			final IndexBlockRevisionRecord versionA,
			final IndexBlockRevisionRecord versionB,
			final IndexBlock versionAIb,
			final IndexBlock versionBIb,
			final IndexBlock selectedVersion
	) {
		// A is checked first, so if both blocks are equal to the selection, B is the one ignored.
		// Selecting A's block means B is ignored, and the other way round.
		if( selectedVersion.equals(versionAIb) ){
			return Futures.immediateFuture(
					Optional.of(versionB)
			);
		}else if( selectedVersion.equals(versionBIb) ){
			return Futures.immediateFuture(
					Optional.of(versionA)
			);
		}else{
			// Fails the whole request through the conflict loop's onFailure.
			return Futures.immediateFailedFuture(
					new UnsupportedOperationException("Illegal version selection; must be either version A or version B.")
			);
		}
	}
	
	private static final Comparator<IndexBlockRevisionRecord> BY_UBI_DEVICE_BLOCK_NUMBER_COMPARATOR =
			new Comparator<IndexBlockRevisionRecord>(){
				public int compare(IndexBlockRevisionRecord o1,	IndexBlockRevisionRecord o2) {
					// Returns the difference of the two device block numbers; a negative result
					// orders o1 first.
					return o1.blockIdentifier.deviceBlockNumber - o2.blockIdentifier.deviceBlockNumber;
				}
			};
	
}
