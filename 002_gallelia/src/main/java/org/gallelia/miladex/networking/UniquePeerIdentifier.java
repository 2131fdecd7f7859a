/*
 * Identifies a peer by a fingerprint hash together with a device UUID. toBytes writes the hash's
 * own bytes followed by the UUID as 16 big-endian bytes, most significant half first. equals and
 * hashCode compare both fields and treat null as a value, so instances can be used as map keys.
 */
package org.gallelia.miladex.networking;

import com.google.common.base.Objects;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.util.ISerializableToBytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniquePeerIdentifier implements ISerializableToBytes
{
    private static final Logger log = LoggerFactory.getLogger(UniquePeerIdentifier.class);
    
    public final Hash peerFingerprint;
    public final UUID deviceId;

    public UniquePeerIdentifier(Hash peerFingerprint, UUID deviceId)
    {
        this.peerFingerprint = peerFingerprint;
        this.deviceId = deviceId;
    }

    @Override
    public byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // No length prefix is written, so a reader must know the hash size to find where the
            // UUID starts. A null field throws NullPointerException here, which this catch does
            // not handle.
            baos.write(peerFingerprint.toBytes());
            
            // For a UUID whose high half is 0x0123456789ABCDEF, this writes 01 23 45 67 89 AB CD
            // EF before the low half.
            dos.writeLong(deviceId.getMostSignificantBits());
            dos.writeLong(deviceId.getLeastSignificantBits());
     
            return baos.toByteArray();
        }
        catch (IOException ex)
        {
            log.error("ByteArrayOutputStream broke.", ex);
            throw new RuntimeException("ByteArrayOutputStream broke.");
        }
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Gives 97*(97*7 + h(fingerprint)) + h(deviceId), with 0 for null, which matches equals
        // treating two nulls as equal.
        hash = 97 * hash + (this.peerFingerprint != null ? this.peerFingerprint.hashCode() : 0);
        hash = 97 * hash + (this.deviceId != null ? this.deviceId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // The classes must match exactly, so a subclass instance never equals this class even when
        // the fields match.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final UniquePeerIdentifier other = (UniquePeerIdentifier) obj;
        // The reference check covers the case where both are null; after that, a null on this side
        // alone, or unequal values, fails.
        if (this.peerFingerprint != other.peerFingerprint && (this.peerFingerprint == null || !this.peerFingerprint.equals(other.peerFingerprint)))
        {
            return false;
        }
        if (this.deviceId != other.deviceId && (this.deviceId == null || !this.deviceId.equals(other.deviceId)))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(this)
                .add("peerFingerprint", peerFingerprint)
                .add("deviceId", deviceId)
                .toString();
    }
}
