package org.gallelia.miladex.filesystem.block;

import com.google.common.base.Objects;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a directory entry in the file system. A directory is represented
 * as a map from file names to VersionedBlockIdentifiers. VersionedBlockIdenti-
 * fiers uniquely identify the metadata about a directory entry.
 *
 */
public class DirectoryIndexBlock extends IndexBlock
{
	private static final Logger log = LoggerFactory.getLogger(DirectoryIndexBlock.class);

	/**
	 * This map stores the contents of the directory.
	 */
	private final Map<String, VersionedBlockIdentifier> m_contents = new HashMap<String, VersionedBlockIdentifier>();

	/**
	 * Adds a new entry to the directory.
	 * @param fileName
	 * @param newFileID 
	 */
	public void addFile(String fileName, VersionedBlockIdentifier newFileID){
		// An existing name is replaced, keeping one identifier per file name.
		m_contents.put(fileName, newFileID);
	}
	
	/**
	 * Removes an entry from the directory.
	 * @param fileName 
	 */
	public void removeFile(String fileName){
		m_contents.remove(fileName);
	}

	/**
	 * Returns the map underlying this DirectoryIndexBlock.
	 *
	 * @return Map
	 */
	public Map<String, VersionedBlockIdentifier> contents()
	{
		// Returns the live map, so changes made through it alter this block.
		return m_contents;
	}

	@Override
	public String toString()
	{
		return String.format("%s(%s)", getClass().getName(), m_contents);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof DirectoryIndexBlock)
		{
			DirectoryIndexBlock other = (DirectoryIndexBlock) obj;
			return Objects.equal(this.m_contents, other.m_contents);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(m_contents);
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
			// Only the low 16 bits of the count are written, and the same holds for each name
			// length below.
			dos.writeShort(m_contents.size());
			List<String> files = new ArrayList<String>(m_contents.keySet());
			// Names are sorted so that equal directories serialize to the same bytes whatever the
			// HashMap order.
			Collections.sort(files);
			for (String fileName : files)
			{
				byte[] rawString = fileName.getBytes("UTF-8");
				dos.writeShort(rawString.length);
				baos.write(rawString);
				// Each entry is a 2-byte length, the UTF-8 name and a 36-byte identifier; the name
				// "a" takes 2 + 1 + 36 = 39 bytes.
				baos.write(m_contents.get(fileName).toBytes());
			}
			return baos.toByteArray();
		}
		catch (IOException ex)
		{
			log.error("ByteArrayOutputStream broke.", ex);
			throw new RuntimeException("ByteArrayOutputStream broke.");
		}
	}
}
