/*
 * Checks the Netty encoders and decoders for block requests and responses through embedders,
 * without sockets. Each message is encoded into one buffer, fed to the decoder one byte at a time,
 * and must come back equal with nothing left over. Also reads an identifier from a stream that
 * hands over one byte per read, and checks that a frame of unknown type yields no message.
 */
package org.gallelia.miladex.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.messages.Message;
import org.gallelia.miladex.networking.messages.requests.RetrieveBlockRequest;
import org.gallelia.miladex.networking.messages.requests.StoreBlockRequest;
import org.gallelia.miladex.networking.messages.responses.BlockRetrievedResponse;
import org.gallelia.miladex.networking.messages.responses.BlockStoredResponse;
import org.gallelia.miladex.networking.serialization.RequestDecoder;
import org.gallelia.miladex.networking.serialization.RequestEncoder;
import org.gallelia.miladex.networking.serialization.ResponseDecoder;
import org.gallelia.miladex.networking.serialization.ResponseEncoder;
import org.gallelia.miladex.serialization.BlockRetrievedResponseUnserializer;
import org.gallelia.miladex.serialization.BlockStoredResponseUnserializer;
import org.gallelia.miladex.serialization.HashUnserializer;
import org.gallelia.miladex.serialization.RetrieveBlockRequestUnserializer;
import org.gallelia.miladex.serialization.StoreBlockRequestUnserializer;
import org.gallelia.miladex.serialization.StringUnserializer;
import org.gallelia.miladex.serialization.UniqueBlockIdentifierUnserializer;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.Test;

/**
 * Requests and responses written by the encoders come back equal from the decoders, also when the
 * bytes arrive one at a time.
 */
public class MessageCodecTest {
    /**
     * Shared by every request and response unserializer in the tests.
     */
    private final UniqueBlockIdentifierUnserializer m_ubiu =
            new UniqueBlockIdentifierUnserializer(new HashUnserializer(new StringUnserializer()));
    private final UniqueBlockIdentifier m_ubi = new UniqueBlockIdentifier(UUID.randomUUID(), UUID.randomUUID(), 42,
            Hash.compute(Hash.Algorithm.SHA1, "block"));
    private final RawBlock m_block = new RawBlock("some block bytes".getBytes());

    @Test
    public void requestsSurviveEncoderAndDecoder() {
        RequestDecoder decoder = new RequestDecoder(new RetrieveBlockRequestUnserializer(m_ubiu),
                new StoreBlockRequestUnserializer(m_ubiu));
        // Frame IDs 7 and -3 cover a positive and a negative byte.
        assertRoundTrip(new RequestEncoder(), decoder, new RetrieveBlockRequest(m_ubi, (byte) 7));
        assertRoundTrip(new RequestEncoder(), decoder, new StoreBlockRequest(m_block, m_ubi, (byte) -3));
    }

    @Test
    public void responsesSurviveEncoderAndDecoder() {
        ResponseDecoder decoder = new ResponseDecoder(new BlockStoredResponseUnserializer(m_ubiu),
                new BlockRetrievedResponseUnserializer(m_ubiu));
        assertRoundTrip(new ResponseEncoder(), decoder, new BlockStoredResponse(m_ubi, (byte) 9));
        // (byte) 200 is -56, so a frame ID above 127 written as an int must keep its bits through
        // the round trip.
        assertRoundTrip(new ResponseEncoder(), decoder, new BlockRetrievedResponse(m_block, m_ubi, (byte) 200));
    }

    @Test
    public void identifierReadFromAStreamThatHandsOverOneByteAtATime() throws Exception {
        List<InputStream> pieces = new ArrayList<InputStream>();
        // Each byte gets its own stream, and SequenceInputStream reads from one stream per call,
        // so every multi-byte read returns a single byte and the unserializer must keep reading
        // until it has all it needs.
        for (byte b : m_ubi.toBytes()) {
            pieces.add(new ByteArrayInputStream(new byte[] {b}));
        }
        assertEquals(m_ubi, m_ubiu.unserialize(new SequenceInputStream(Collections.enumeration(pieces))));
    }

    @Test
    public void frameOfUnknownTypeIsDropped() {
        DecoderEmbedder<Message> decoder = new DecoderEmbedder<Message>(new RequestDecoder(
                new RetrieveBlockRequestUnserializer(m_ubiu), new StoreBlockRequestUnserializer(m_ubiu)));
        // The first byte, 9, is not a known request type here; poll returning null shows no
        // message was produced.
        decoder.offer(ChannelBuffers.wrappedBuffer(new byte[] {9, 1, 2, 3}));
        assertNull(decoder.poll());
    }

    private void assertRoundTrip(ChannelDownstreamHandler encoder, ChannelUpstreamHandler decoder, Message message) {
        EncoderEmbedder<ChannelBuffer> encoderEmbedder = new EncoderEmbedder<ChannelBuffer>(encoder);
        encoderEmbedder.offer(message);
        // The encoder is expected to give the whole message as one buffer.
        ChannelBuffer wire = encoderEmbedder.poll();

        DecoderEmbedder<Message> decoderEmbedder = new DecoderEmbedder<Message>(decoder);
        // readBytes(1) returns a new one-byte buffer and moves the reader index, so the loop ends
        // once the wire is used up; the decoder must keep partial frames between offers.
        while (wire.readable()) {
            decoderEmbedder.offer(wire.readBytes(1));
        }
        assertEquals(message, decoderEmbedder.poll());
        // A second null poll shows the bytes made exactly one message.
        assertNull(decoderEmbedder.poll());
    }
}
