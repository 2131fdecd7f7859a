package org.gallelia.miladex.filesystem.indexversioning;

import com.google.common.base.Optional;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gallelia.miladex.filesystem.ReadOnlyFileVersionHandle;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;

/**
 * Factory for the default VersionConflictResolver, used when concurrent versions of a block must
 * be reconciled.
 */
public class DefaultConflictResolvers {
	
	/**
	 * Directories with a common ancestor get a three-way merge of their entries. Without one, the
	 * decision goes to directoryNoCommonAncestorResolver. File conflicts are never merged: version
	 * B always moves to a fresh name.
	 */
	public static VersionConflictResolver buildDefaultResolver(VersionConflictResolver directoryNoCommonAncestorResolver) {
		return new VersionConflictResolver() {
			
			@Override
			public DirectoryConflictResolution resolveDirectoryConflict(DirectoryIndexBlock versionA,
					DirectoryIndexBlock versionB, Optional<DirectoryIndexBlock> commonAncestor) {
				DirectoryIndexBlock mergedResult = new DirectoryIndexBlock();
				

				if (commonAncestor.isPresent()) {
					DirectoryIndexBlock commonAncestorBlock = commonAncestor.get();
					
					/*
					 * The merge algorithm is as follows:
					 * 
					 * For each version, get the differences with the common ancestor
					 * 	 (files added or pointed at another block, removed, or kept unchanged relative to the common ancestor).
					 * Start with the entries version A shares unchanged with the common ancestor.
					 * 
					 * Apply the additions and removals of version B, then those of version A.
					 * 
					 * For names added or repointed in both versions with different entries, version A's entry keeps the name
					 * and version B's entry is stored under a new, non-conflicting name.
					 */
					
					MapDifference<String, VersionedBlockIdentifier> versionADelta = Maps.difference(versionA.contents(), commonAncestorBlock.contents());
					// In each delta, left-only entries are names added since the ancestor and
					// right-only entries are names removed. A name kept with a different
					// identifier falls in neither, so it is merged as an addition below.
					MapDifference<String, VersionedBlockIdentifier> versionBDelta = Maps.difference(versionB.contents(), commonAncestorBlock.contents());
					Map<String, VersionedBlockIdentifier> versionAAdded = addedOrChanged(versionADelta);
					Map<String, VersionedBlockIdentifier> versionBAdded = addedOrChanged(versionBDelta);
					
					Map<String,VersionedBlockIdentifier> mergedContents = mergedResult.contents();
					// Entries A kept unchanged may still be dropped below if B removed them.
					mergedContents.putAll(versionADelta.entriesInCommon());
					
					
					// apply the additions and removals of version B
					mergedContents.putAll(versionBAdded);
					for (String removedFileName : versionBDelta.entriesOnlyOnRight().keySet()) {
						mergedContents.remove(removedFileName);
					}
					
					// apply the additions and removals of version A
					mergedContents.putAll(versionAAdded);
					// A is applied after B, so when both added the same name, A's identifier ends
					// up under that name.
					for (String removedFileName : versionADelta.entriesOnlyOnRight().keySet()) {
						mergedContents.remove(removedFileName);
					}
					
					
					// same name added in both versions with different entries: keep version B's under a new name
					MapDifference<String, VersionedBlockIdentifier> addsDifference = Maps.difference(versionAAdded, versionBAdded);
					
					// This covers only names both versions added or repointed with different identifiers. An
					// identical addition already occupies one name and needs no copy.
					for (Map.Entry<String, MapDifference.ValueDifference<VersionedBlockIdentifier>> difference : addsDifference.entriesDiffering().entrySet()) {
						String fileName = difference.getKey();
						VersionedBlockIdentifier vbiToAdd = difference.getValue().rightValue();
						
						// keySet() is a live view, so each name chosen here counts as taken for
						// later iterations. For example, if "a.conflicted-0" was already merged,
						// B's "a" goes to "a.conflicted-1".
						mergedContents.put(computeNonconflictingFilename(fileName, mergedContents.keySet()), vbiToAdd);
					}
					
					
					return new MergeDirectories(mergedResult);
				}
				else {
					// commonAncestor is absent on this path.
					return directoryNoCommonAncestorResolver.resolveDirectoryConflict(versionA, versionB, commonAncestor);
				}
							
			}

			@Override
			public FileConflictResolution resolveFileConflict(ReadOnlyFileVersionHandle versionA,
					ReadOnlyFileVersionHandle versionB, Optional<ReadOnlyFileVersionHandle> commonAncestor, DirectoryIndexBlock parentDirectory, String fileName) {
				Set<String> keySet = parentDirectory.contents().keySet();
				// The name is checked against the parent directory's current names. Version A
				// keeps fileName.
				String newFileName = computeNonconflictingFilename(fileName, keySet);
				
				return new MoveVersionToNewFileWithoutHistory(versionB.getIndexBlock(), newFileName);
			}
		};
	}

	/**
	 * The entries a version added since the common ancestor, and those whose name it kept but
	 * pointed at another identifier.
	 */
	private static Map<String, VersionedBlockIdentifier> addedOrChanged(MapDifference<String, VersionedBlockIdentifier> delta) {
		Map<String, VersionedBlockIdentifier> added = new HashMap<String, VersionedBlockIdentifier>(delta.entriesOnlyOnLeft());
		for (Map.Entry<String, MapDifference.ValueDifference<VersionedBlockIdentifier>> changed : delta.entriesDiffering().entrySet()) {
			added.put(changed.getKey(), changed.getValue().leftValue());
		}
		return added;
	}

	/**
	 * Generate a non-conflicting file name based on an existing file name and a set of filenames.
	 * @param fileName file name used to generate the new one
	 * @param existingNames set of current file names to avoid creating duplicates
	 * @return a file name not contained in existingNames
	 */
	private static String computeNonconflictingFilename(String fileName, Set<String> existingNames) {
		// The counter starts at 0, and fileName itself is never returned even when it is free.
		// "report" gives "report.conflicted-0", or "report.conflicted-1" if that is taken.
		int uniqueId = 0;
		String postFix = ".conflicted-";
		String newFileName;
		
		do {
			newFileName = fileName + postFix + uniqueId++;
		} while (existingNames.contains(newFileName));
		
		return newFileName;
	}
}
