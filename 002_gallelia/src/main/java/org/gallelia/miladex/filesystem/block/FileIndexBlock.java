package org.gallelia.miladex.filesystem.block;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a reflector file. Contains a map of data block numbers to data
 * block UniqueBlockIdentifiers.
 * <p/>
 * Determination of which data block a particular file offset lives in is the
 * responsibility of the caller, and depends on the size of the blocks used.
 */
public class FileIndexBlock extends IndexBlock
{
	private static final Logger log = LoggerFactory.getLogger(FileIndexBlock.class);

	/** Block numbers in the file mapped to data block identifiers, kept sorted. */
	private final Map<Integer, UniqueBlockIdentifier> m_dataBlocks =
			new TreeMap<Integer, UniqueBlockIdentifier>();

	public FileIndexBlock()
	{
	}

	/**
	 * Block numbers follow list order, starting at 0.
	 */
	public FileIndexBlock(ArrayList<UniqueBlockIdentifier> blocks)
	{
		Preconditions.checkNotNull(blocks);

		for (int i = 0; i < blocks.size(); i++)
		{
			m_dataBlocks.put(i, blocks.get(i));
		}
	}

	/**
	 * Sets the identifier of a block. FileIndexBlockBuilder should be used
	 * instead.
	 *
	 * @param offset Block Number within the file (starting from zero).
	 * @param dataBlockId  Representation of the block within the blockstore.
	 */
	@Deprecated
	public void setBlock(int offset, UniqueBlockIdentifier dataBlockId)
	{
		// Overwrites any identifier already stored at this block number.
		m_dataBlocks.put(offset, dataBlockId);
	}

	/**
	 * Returns the ID of the data block that is a particular offset within
	 * this file.
	 *
	 * @param blockNumber Number of the block within the file to be retrieved (starting from zero).
	 * @return BlockIdentifier for the desired block.
	 */
	public UniqueBlockIdentifier getBlock(int blockNumber)
	{
		// Returns null for a block number that was never set.
		return m_dataBlocks.get(blockNumber);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		if (obj instanceof FileIndexBlock)
		{
			FileIndexBlock other = (FileIndexBlock) obj;
			return Objects.equal(m_dataBlocks, other.m_dataBlocks);
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(m_dataBlocks);
	}

	@Override
	public <ReturnType> ReturnType accept(BlockVisitor<ReturnType> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public byte[] toBytes()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Length of the file in blocks
			dos.writeShort(m_dataBlocks.size());

			// Add the identifier of each of the data blocks to the byte array
			for (UniqueBlockIdentifier dataBlockId : m_dataBlocks.values())
			{
				// Blocks are written in number order, and read back numbered from 0. Each identifier
				// is 36 bytes plus its digest, so 3 blocks take 2 + 3 × (36 + digest length) bytes.
				baos.write(dataBlockId.toBytes());
			}
			return baos.toByteArray();
		}
		catch (IOException ex)
		{
			log.error("ByteArrayOutputStream broke.", ex);
			throw new RuntimeException("ByteArrayOutputStream broke", ex);
		}
	}

	public int getBlockCount()
	{
		// Returns the highest block number plus one, so gaps left by setBlock are counted; keys
		// {0, 5} give 6.
		return m_dataBlocks.isEmpty() ? 0 : Collections.max(m_dataBlocks.keySet()) + 1;
	}

	/**
	 * Collects identifiers in order, and build numbers them from 0.
	 */
	public static class FileIndexBlockBuilder
	{
		// File's data blocks, in order
		private final ArrayList<UniqueBlockIdentifier> blocks = new ArrayList<UniqueBlockIdentifier>();

		/**
		 * Construct a new, empty file index block builder.
		 */
		public FileIndexBlockBuilder()
		{
		}

		public FileIndexBlockBuilder(FileIndexBlock fib)
		{
			// Blocks are copied in number order, as toBytes writes them; block numbers with no
			// identifier are skipped, so the blocks after a gap move down.
			blocks.addAll(fib.m_dataBlocks.values());
		}

		/**
		 * Appends a data block to the end of the file being built.
		 *
		 * @param ubi
		 * @return
		 */
		public FileIndexBlockBuilder add(UniqueBlockIdentifier ubi)
		{
			blocks.add(ubi);
			return this;
		}

		/**
		 * Removes a block of data from the file being built. Note that *all*
		 * blocks to the right will be renumbered appropriately.
		 *
		 * @param blockIndex Block index (i.e., offset divided by block size); 0 for first block
		 * @return
		 */
		public FileIndexBlockBuilder remove(int blockIndex)
		{
			// This is ArrayList.remove by index, so every later block shifts down by one.
			blocks.remove(blockIndex);
			return this;
		}

		/**
		 * Updates the identifier associated with a block of data.
		 *
		 * @param blockIndex Block index (i.e., offset divided by block size); 0 for first block.
		 * @param ubi
		 * @return
		 */
		public FileIndexBlockBuilder set(int blockIndex, UniqueBlockIdentifier ubi)
		{
			// The index must already exist; set never grows the list.
			blocks.set(blockIndex, ubi);
			return this;
		}

		public FileIndexBlock build()
		{
			FileIndexBlock fib = new FileIndexBlock();
			for (int i = 0; i < blocks.size(); i++)
			{
				fib.setBlock(i, blocks.get(i));
			}
			return fib;
		}
	}
}
