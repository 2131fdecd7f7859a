package org.gallelia.miladex.filesystem.block;

/**
 * Stores an index block of a file or directory.
 *
 */
public abstract class IndexBlock extends Block
{
}
