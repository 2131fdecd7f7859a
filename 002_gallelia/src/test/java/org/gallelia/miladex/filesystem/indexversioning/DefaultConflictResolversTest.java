/*
 * Tests the default resolver that buildDefaultResolver wraps around a given fallback resolver.
 * With a common ancestor, directory conflicts are merged three ways by the default itself; without
 * one, the fallback's answer is returned. The fallback gives a fixed MergeDirectories for
 * directories and throws for files, so the file test passing shows file conflicts without an
 * ancestor never reach it. Names that clash get a ".conflicted-N" suffix.
 */
package org.gallelia.miladex.filesystem.indexversioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

import org.gallelia.miladex.filesystem.ReadOnlyFileVersionHandle;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.DirectoryConflictResolution;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.MergeDirectories;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver.MoveVersionToNewFileWithoutHistory;
import org.junit.Test;

public class DefaultConflictResolversTest {
	/**
	 * All identifiers share one volume UUID and differ only by number, so each name can point at a
	 * distinct block.
	 */
	private static final UUID VOLUME = UUID.randomUUID();
	private static final VersionedBlockIdentifier KEPT = vbi(1), REMOVED = vbi(2), ADDED_A = vbi(3),
			ADDED_B = vbi(4), SAME_NAME_A = vbi(5), SAME_NAME_B = vbi(6), SAME_ON_BOTH = vbi(7);

	/**
	 * One fixed instance, so assertSame can show the fallback's result came back unchanged.
	 */
	private final MergeDirectories m_noAncestorResolution = new MergeDirectories(new DirectoryIndexBlock());
	private final VersionConflictResolver m_resolver = DefaultConflictResolvers.buildDefaultResolver(
			new VersionConflictResolver() {
				@Override
				public DirectoryConflictResolution resolveDirectoryConflict(DirectoryIndexBlock versionA,
						DirectoryIndexBlock versionB, Optional<DirectoryIndexBlock> commonAncestor) {
					return m_noAncestorResolution;
				}

				@Override
				public FileConflictResolution resolveFileConflict(ReadOnlyFileVersionHandle versionA,
						ReadOnlyFileVersionHandle versionB, Optional<ReadOnlyFileVersionHandle> commonAncestor,
						DirectoryIndexBlock parentDirectory, String fileName) {
					// Throwing makes any file conflict passed on to the fallback fail its test.
					throw new UnsupportedOperationException();
				}
			});

	@Test
	public void threeWayMergeOfDirectories() {
		// Trace: "kept" is in all three and stays; "removed" is in the ancestor and A but gone
		// from B, so it is dropped; "a" and "b" are each added on one side and kept; "both" is
		// added with the same block on both sides and kept once; "same" is added with different
		// blocks, so A's keeps the name and B's moves to "same.conflicted-0".
		DirectoryIndexBlock ancestor = dir(ImmutableMap.of("kept", KEPT, "removed", REMOVED));
		DirectoryIndexBlock versionA = dir(ImmutableMap.of("kept", KEPT, "removed", REMOVED, "a", ADDED_A,
				"same", SAME_NAME_A, "both", SAME_ON_BOTH));
		DirectoryIndexBlock versionB = dir(ImmutableMap.of("kept", KEPT, "b", ADDED_B,
				"same", SAME_NAME_B, "both", SAME_ON_BOTH));

		MergeDirectories merge = (MergeDirectories) m_resolver.resolveDirectoryConflict(versionA, versionB,
				Optional.of(ancestor));

		// Map equality ignores order, so only the pairs matter.
		assertEquals(ImmutableMap.builder().put("kept", KEPT).put("a", ADDED_A).put("b", ADDED_B)
				.put("both", SAME_ON_BOTH).put("same", SAME_NAME_A).put("same.conflicted-0", SAME_NAME_B).build(),
				merge.getMergedVersion().contents());
	}

	@Test
	public void namesPointedAtAnotherBlockAreMerged() {
		// Trace: "a" changed only in A, so A's block wins; "b" changed only in B, so B's wins; "c"
		// changed differently on both sides, so A keeps "c" and B's block goes to
		// "c.conflicted-0".
		DirectoryIndexBlock ancestor = dir(ImmutableMap.of("a", KEPT, "b", REMOVED, "c", SAME_ON_BOTH));
		DirectoryIndexBlock versionA = dir(ImmutableMap.of("a", ADDED_A, "b", REMOVED, "c", SAME_NAME_A));
		DirectoryIndexBlock versionB = dir(ImmutableMap.of("a", KEPT, "b", ADDED_B, "c", SAME_NAME_B));

		MergeDirectories merge = (MergeDirectories) m_resolver.resolveDirectoryConflict(versionA, versionB,
				Optional.of(ancestor));

		assertEquals(ImmutableMap.of("a", ADDED_A, "b", ADDED_B, "c", SAME_NAME_A, "c.conflicted-0", SAME_NAME_B),
				merge.getMergedVersion().contents());
	}

	@Test
	public void withoutCommonAncestorTheGivenResolverDecides() {
		// No ancestor, so the fallback decides and its own instance must come back.
		assertSame(m_noAncestorResolution, m_resolver.resolveDirectoryConflict(dir(ImmutableMap.of("a", ADDED_A)),
				dir(ImmutableMap.of("b", ADDED_B)), Optional.<DirectoryIndexBlock>absent()));
	}

	@Test
	public void fileConflictMovesVersionBToAFreeName() {
		// B holds one null entry while A is empty; assertSame checks that B's own instance is the
		// version to move.
		FileIndexBlock fileB = new FileIndexBlock.FileIndexBlockBuilder().add(null).build();
		// "f.conflicted-0" is already taken in the parent, so the next free name, with suffix 1,
		// is expected.
		DirectoryIndexBlock parent = dir(ImmutableMap.of("f", KEPT, "f.conflicted-0", REMOVED));

		MoveVersionToNewFileWithoutHistory move = (MoveVersionToNewFileWithoutHistory) m_resolver.resolveFileConflict(
				new ReadOnlyFileVersionHandle(null, new FileIndexBlock()), new ReadOnlyFileVersionHandle(null, fileB),
				Optional.<ReadOnlyFileVersionHandle>absent(), parent, "f");

		assertSame(fileB, move.getVersionToMove());
		assertEquals("f.conflicted-1", move.getNewFileName());
	}

	private static VersionedBlockIdentifier vbi(int number) {
		return new VersionedBlockIdentifier(VOLUME, VOLUME, number);
	}

	/**
	 * Fills the map returned by contents() of a new block, so the test relies on that map being
	 * the block's own contents.
	 */
	private static DirectoryIndexBlock dir(Map<String, VersionedBlockIdentifier> contents) {
		DirectoryIndexBlock block = new DirectoryIndexBlock();
		block.contents().putAll(contents);
		return block;
	}
}
