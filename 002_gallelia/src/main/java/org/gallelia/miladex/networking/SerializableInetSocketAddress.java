/*
 * Serializes a socket address to an 18-byte form: 16 address bytes followed by a 2-byte big-endian
 * port. IPv4 addresses are widened to IPv4-mapped IPv6 form, so both address families share one
 * layout and a reader needs no length or family tag. An unresolved address has no InetAddress, so
 * getAddress() yields null and toBytes fails before writing.
 */
package org.gallelia.miladex.networking;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.gallelia.util.ISerializableToBytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableInetSocketAddress extends InetSocketAddress implements ISerializableToBytes
{
    private static final Logger log = LoggerFactory.getLogger(SerializableInetSocketAddress.class);
    private static final long serialVersionUID = 3573504776609937233L;

    public SerializableInetSocketAddress(String host, int port)
    {
        super(host, port);
    }

    public SerializableInetSocketAddress(InetAddress addr, int port)
    {
        super(addr, port);
    }

    @Override
    public byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // convert the address to an IPv6 address, writing to a working byte array...
            byte[] rawAddressBytes = getAddress().getAddress();
            byte[] writtenAddressBytes;
            
            // A 16-byte raw address is IPv6 and is written as-is; any other length is treated as a
            // 4-byte IPv4 address.
            if(rawAddressBytes.length == 16)
            {
                // IPv6
                writtenAddressBytes = rawAddressBytes;
            }
            else
            {
                // IPv4 -- encode as an IPv4-mapped IPv6 address
                writtenAddressBytes = new byte[16];
                writtenAddressBytes[10] = (byte) 0xFF;
                writtenAddressBytes[11] = (byte) 0xFF;
                System.arraycopy(rawAddressBytes, 0, writtenAddressBytes, 12, 4);
            }
                        
            // DataOutputStream keeps no buffer of its own, so writing the address to baos directly
            // still puts it before the port written through dos.
            baos.write(writtenAddressBytes);
            // writeShort keeps the low 16 bits, big-endian; port 50000 becomes 0xC3 0x50 and reads
            // back correctly only when read as unsigned.
            dos.writeShort(getPort());
            
            return baos.toByteArray();
        }
        catch (IOException ex)
        {
            // The in-memory streams are not expected to throw, so the exception is rethrown
            // unchecked with its cause attached.
            log.error("ByteArrayOutputStream broke.", ex);
            throw new RuntimeException("ByteArrayOutputStream broke.", ex);
        }        
    }
}
