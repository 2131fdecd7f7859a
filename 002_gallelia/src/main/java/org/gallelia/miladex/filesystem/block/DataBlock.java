package org.gallelia.miladex.filesystem.block;

import java.util.Arrays;

import org.gallelia.miladex.crypto.Hash;

/**
 * This class defines a generic block for a reflector file system.
 *
 */
public class DataBlock extends Block
{
    
    /** This is the actual data that is stored in this block. */
    private final byte[] m_data;
	/**The data digest which is used for names and for dedup **/
	private final Hash m_digest;

	/**
	 * Constructor for a new DataBLock.
	 * @param data 
	 */
    public DataBlock(byte[] data){
        // The array is kept as given, not copied, so the digest reflects its contents at
        // construction only.
        m_data = data;
		m_digest = Hash.compute(Hash.Algorithm.SHA1, m_data);
	}
	/**
	 * Retrieves the block digest calculated using the SHA1 algorithm
	 *
	 * @return Hash The digest of the block content.
	 */
	public Hash getHash() {
		return m_digest;
	}

    
     /**
     * Returns a copy of the data stored in this block. Callers of
     * this method will be able to modify the data and make changes
     * without modifying our internal copy of the buffer.
     *
     * @return byte[] Copy of the data in this buffer.
     */
    public byte[] getData() {
		byte[] copy = new byte[m_data.length];
		System.arraycopy(m_data, 0, copy, 0, m_data.length);
		return copy;
	}

	/**
	 * Equal only for the exact same class with equal bytes and equal digests.
	 */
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
		final DataBlock other = (DataBlock) obj;
		if (!Arrays.equals(this.m_data, other.m_data))
		{
			return false;
		}
		if (this.m_digest != other.m_digest && (this.m_digest == null || !this.m_digest.equals(other.m_digest)))
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 89 * hash + Arrays.hashCode(this.m_data);
		hash = 89 * hash + (this.m_digest != null ? this.m_digest.hashCode() : 0);
		return hash;
	}

    /**
     * Returns the stored array itself, unlike getData, which returns a copy.
     */
    @Override
    public byte[] toBytes() {
        return m_data;
    }

	@Override
	public <ReturnType> ReturnType accept(BlockVisitor<ReturnType> visitor)
	{
		return visitor.visit(this);
	}
    
    
}
