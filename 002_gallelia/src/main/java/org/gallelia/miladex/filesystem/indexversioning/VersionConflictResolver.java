package org.gallelia.miladex.filesystem.indexversioning;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import org.gallelia.miladex.filesystem.ReadOnlyFileVersionHandle;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;

/**
 * A VersionConflictResolver determines how to resolve conflicts between concurrent versions of blocks.
 * Implementations of this interface determine that strategy.
 *
 */
public interface VersionConflictResolver {
	/**
	 * Retrieve the conflict resolution for the given versions of a directory.
	 * @param versionA, versionB The two concurrent versions of a directory that need to be resolved. Neither is the ancestor of the other.
	 * @param commonAncestor A common ancestor of the two versions to aid in merging, if available.
	 * @return A conflict resolution for the two given versions
	 */
	public DirectoryConflictResolution resolveDirectoryConflict(
		DirectoryIndexBlock versionA,
		DirectoryIndexBlock versionB,
		Optional<DirectoryIndexBlock> commonAncestor
	);
	
	/**
	 * Retrieve the conflict resolution for the given versions of a file.
	 * @param versionA Concurrent version of the file in question
	 * @param versionB Concurrent version of the same file; neither has precedence over the other
	 * @param commonAncestor Common ancestor to aid in merging conflicts, if available
	 * @param parentDirectory Directory containing the file
	 * @param fileConflictName Name of the conflicting file in the directory
	 * @return The conflict resolution
	 */
	public FileConflictResolution resolveFileConflict(ReadOnlyFileVersionHandle versionA, ReadOnlyFileVersionHandle versionB, Optional<ReadOnlyFileVersionHandle> commonAncestor, DirectoryIndexBlock parentDirectory, String fileConflictName);
	
	/**
	 * Visitor over the two directory resolution kinds. Adding a kind means adding a visit overload
	 * here and in every implementation.
	 */
	public interface DirectoryConflictResolutionVisitor<ReturnType> {
		public ReturnType visit(MergeDirectories resolution);
		public ReturnType visit(IgnoreDirectoryConflictSelectVersion resolution);
	}
	/**
	 * Visitor over the three file resolution kinds, with the same rule for adding kinds.
	 */
	public interface FileConflictResolutionVisitor<ReturnType> {
		public ReturnType visit(IgnoreFileConflictSelectVersion resolution);
		public ReturnType visit(MergeFiles resolution);
		public ReturnType visit(MoveVersionToNewFileWithoutHistory resolution);
	}
	
	/**
	 * Result of resolveDirectoryConflict. Callers branch on the concrete kind through accept.
	 */
	public interface DirectoryConflictResolution {
		public <ReturnType> ReturnType accept(DirectoryConflictResolutionVisitor<ReturnType> visitor);
	}
	
	/**
	 * Replaces both versions with one merged directory. Two instances are equal when their merged
	 * versions are equal, nulls included.
	 */
	public static class MergeDirectories implements DirectoryConflictResolution {
		private final DirectoryIndexBlock mergedVersion;
		
		/**
		 * Construct a conflict merge of directory versions.
		 * @param mergedDirectory A version of a directory that incorporates both of the conflicting directories, likely as a merge of their contents.
		 */
		public MergeDirectories(DirectoryIndexBlock mergedDirectory) {
			this.mergedVersion = mergedDirectory;
		}

		public DirectoryIndexBlock getMergedVersion() {
			return mergedVersion;
		}

		@Override
		public <ReturnType> ReturnType accept(
				DirectoryConflictResolutionVisitor<ReturnType> visitor) {
			return visitor.visit(this);
		}
		
		@Override
		public boolean equals(Object obj) {
			// A null argument fails instanceof and returns false.
			if(this == obj) return true;
			else if (obj instanceof MergeDirectories) {
				MergeDirectories other = (MergeDirectories) obj;
				return Objects.equal(mergedVersion, other.mergedVersion);
			}
			else return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mergedVersion);
		}
	}
	
	
	
	/**
	 * Keeps one directory version as is. Without an equals override, two instances are equal only
	 * when they are the same object.
	 */
	public static class IgnoreDirectoryConflictSelectVersion implements DirectoryConflictResolution {
		private final DirectoryIndexBlock selectedVersion;

		public IgnoreDirectoryConflictSelectVersion(DirectoryIndexBlock versionToSelect) {
			this.selectedVersion = versionToSelect;
		}
		
		public DirectoryIndexBlock getSelectedVersion() {
			return this.selectedVersion;
		}
		
		@Override
		public <ReturnType> ReturnType accept(
				DirectoryConflictResolutionVisitor<ReturnType> visitor) {
			return visitor.visit(this);
		}
	}
	
	
	
	public interface FileConflictResolution {
		public <ReturnType> ReturnType accept(FileConflictResolutionVisitor<ReturnType> visitor);
	}
	
	/**
	 * Carries a merged file. mergedVersion is package-visible, and equality is identity.
	 */
	public static class MergeFiles implements FileConflictResolution {
		final FileIndexBlock mergedVersion; 
		
		public MergeFiles(FileIndexBlock fibMerged) {
			this.mergedVersion = fibMerged;
		}
		
		public FileIndexBlock getMergedVersion() {
			return mergedVersion;
		}

		@Override
		public <ReturnType> ReturnType accept(
				FileConflictResolutionVisitor<ReturnType> visitor) {
			return visitor.visit(this);
		}
	}
	
	/**
	 * Keeps one file version as is; equality is identity.
	 */
	public static class IgnoreFileConflictSelectVersion implements FileConflictResolution {
		private final FileIndexBlock selectedVersion;
		
		public IgnoreFileConflictSelectVersion(FileIndexBlock selectedVersion) {
			this.selectedVersion = selectedVersion;
		}

		public FileIndexBlock getSelectedVersion() {
			return selectedVersion;
		}

		@Override
		public <ReturnType> ReturnType accept(
				FileConflictResolutionVisitor<ReturnType> visitor) {
			return visitor.visit(this);
		}
	}
	
	/**
	 * Stores versionToMove under newFileName as a separate file without its version history.
	 * Instances are equal when both fields are equal, and either field may be null.
	 */
	public static class MoveVersionToNewFileWithoutHistory implements FileConflictResolution {
		private final FileIndexBlock versionToMove;
		private final String newFileName;
		
		public MoveVersionToNewFileWithoutHistory(FileIndexBlock versionToMove, String newFileName) {
			this.versionToMove = versionToMove;
			this.newFileName = newFileName;
		}
		
		public FileIndexBlock getVersionToMove() {
			return versionToMove;
		}
		
		public String getNewFileName() {
			return newFileName;
		}

		@Override
		public <ReturnType> ReturnType accept(
				FileConflictResolutionVisitor<ReturnType> visitor) {
			return visitor.visit(this);
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj == this) return true;
			else if (obj instanceof MoveVersionToNewFileWithoutHistory) {
				MoveVersionToNewFileWithoutHistory other = (MoveVersionToNewFileWithoutHistory) obj;
				return Objects.equal(versionToMove, other.versionToMove) && 
						Objects.equal(newFileName, other.newFileName);
			}
			else return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(versionToMove, newFileName);
		}
	}
}
