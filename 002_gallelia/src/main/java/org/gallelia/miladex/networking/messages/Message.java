/*
 * Base class for network messages, holding only a frame id. Equality and hashing use just that id,
 * so two Message subclasses with the same id compare equal here.
 */
package org.gallelia.miladex.networking.messages;

import com.google.common.base.Objects;

public abstract class Message
{
    /**
     * Boxed so it can be null; setFrameId takes a primitive, so it can only set a non-null value.
     */
    private Byte m_frameId;

    public Message(Byte frameId)
    {
        m_frameId = frameId;
    }

    public void setFrameId(byte id)
    {
        m_frameId = id;
    }

    public Byte getFrameId()
    {
        return m_frameId;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_frameId);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        
        if (obj instanceof Message)
        {
            Message other = (Message) obj;        
            return Objects.equal(m_frameId, other.m_frameId); 
        }
        
        return false;
    }
}
