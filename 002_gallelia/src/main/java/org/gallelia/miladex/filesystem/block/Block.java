package org.gallelia.miladex.filesystem.block;

import org.gallelia.util.ISerializableToBytes;

/**
 * The base class representing a reflector block.
 *
 */
public abstract class Block implements ISerializableToBytes
{

    /** Header to distinguish DataBlocks from other types of blocks. */
    public static final int DATA_BLOCK_PREFIX = 0;
    /** Header to distinguish FileBlocks from other types of blocks. */
    public static final int FILE_INDEX_BLOCK_PREFIX = 1;
    /** Header to distinguish DirectoryBlocks from other types of blocks. */
    public static final int DIRECTORY_INDEX_BLOCK_PREFIX = 2;

	/**
	 * Each subclass must override this with visitor.visit(this), so the visit overload matching
	 * its own type is the one called.
	 */
	public abstract <ReturnType> ReturnType accept(BlockVisitor<ReturnType> visitor);

}
