/*
 * Wraps a byte array as a block, with equality and hashing based on the array contents, so two
 * RawBlocks holding the same bytes compare equal. Visitors reach it through their RawBlock
 * overload.
 */
package org.gallelia.miladex.filesystem.block;

import java.util.Arrays;

/**
 * This class defines a generic block for a reflector file system.
 *
 */
public class RawBlock extends Block
{
    public final byte[] block;

    public RawBlock(byte[] block)
    {
        super();
        this.block = block;
    }

    @Override
    public byte[] toBytes()
    {
        // Returns the stored array itself rather than a copy, so a caller's changes to it show up
        // in this block.
        return block;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 37 * hash + Arrays.hashCode(this.block);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final RawBlock other = (RawBlock) obj;
        if (!Arrays.equals(this.block, other.block))
        {
            return false;
        }
        return true;
    }

    @Override
    public <ReturnType> ReturnType accept(BlockVisitor<ReturnType> visitor)
	{
		return visitor.visit(this);
	}
}
