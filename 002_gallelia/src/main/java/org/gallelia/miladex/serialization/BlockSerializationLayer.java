/*
 * Sits between typed blocks and a lower handler that stores and returns raw byte arrays. On store,
 * a visitor writes one type-prefix byte for the block's concrete class, the block's own bytes are
 * appended, and the result goes down as a RawBlock. On retrieve, the lower handler's future is
 * transformed: the first byte selects how the rest is decoded into a DataBlock, FileIndexBlock or
 * DirectoryIndexBlock. The two paths must agree on prefix values and body formats, since whatever
 * toBytes writes for index blocks is what the injected unserializers later read. Delete passes
 * straight through.
 */
package org.gallelia.miladex.serialization;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.block.DataBlock;
import org.gallelia.miladex.filesystem.block.DefaultBlockVisitor;
import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DirectRequestHandler which sits above a DirectRequestHandler for raw blocks.
 * This layer deserializes blocks returned from lower DirectRequestHandlers into
 * the appropriate Block implementation, as well as serializing blocks as
 * RawBlocks to be stored by those lower layers.
 */
public class BlockSerializationLayer implements DirectRequestHandler<IncompleteUniqueBlockIdentifier, Block> {
    private static final Logger log = LoggerFactory.getLogger(BlockSerializationLayer.class);
    /**
     * Works on raw bytes only; every Block crossing this layer is converted to or from a RawBlock
     * here.
     */
    private final DirectRequestHandler<IncompleteUniqueBlockIdentifier, RawBlock> m_handler;
    private final Unserializer<FileIndexBlock, InputStream> m_fibUnserialzer;
    private final Unserializer<DirectoryIndexBlock, InputStream> m_dibUnserializer;
    
    public BlockSerializationLayer(Unserializer<FileIndexBlock, InputStream> fibUnserialzer, Unserializer<DirectoryIndexBlock, InputStream> dibUnserializer, DirectRequestHandler<IncompleteUniqueBlockIdentifier, RawBlock> handler) {
        m_handler = handler;
        m_fibUnserialzer = fibUnserialzer;
        m_dibUnserializer = dibUnserializer;
    }
    
    @Override
    public ListenableFuture<Block> retrieveBlock(final UniqueBlockIdentifier ubi) {
        log.info("Retrieve requested for {}", ubi);
        
        // The lower future is returned wrapped, so callers see its failure unchanged or a failure
        // raised while decoding.
        final ListenableFuture<RawBlock> readFuture = m_handler.retrieveBlock(ubi);
        
        return Futures.transform(readFuture, new Function<RawBlock, Block>() {
            @Override
            public Block apply(RawBlock block) {
                log.debug("Block retrieved for {}", ubi);
                log.trace("Block for {} is {}", ubi, block);
            
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(block.block);
                    DataInputStream dis = new DataInputStream(bais);
                    // readByte returns a signed byte widened to int, so the switch works only if
                    // the prefix constants in Block match the byte values written by storeBlock.
                    int blockType = dis.readByte();
                    
                    switch(blockType) {
                        case Block.DATA_BLOCK_PREFIX:
                            log.debug("Block is DataBlock for {}", ubi);
                            // For a ByteArrayInputStream, available() is exactly the number of
                            // unread bytes, so this takes the whole body after the prefix; a block
                            // holding only the prefix gives an empty DataBlock.
                            byte[] data = new byte[bais.available()];
                            bais.read(data);

                            return new DataBlock(data);
                        case Block.FILE_INDEX_BLOCK_PREFIX:
                            log.debug("Block is FileIndexBlock for {}", ubi);
                            // The unserializer gets the stream already past the prefix byte, so it
                            // reads only the body.
                            return m_fibUnserialzer.unserialize(dis);
                        case Block.DIRECTORY_INDEX_BLOCK_PREFIX:
                            log.debug("Block is DirectoryIndexBlock for {} ", ubi);
                            return m_dibUnserializer.unserialize(dis);
                        // An unknown prefix fails the returned future rather than producing a
                        // block.
                        default:
                            log.error("Unregognized block with type '{}'", blockType);
                            throw new RuntimeException("Unrecognized block with type " + blockType);
                    }
                } catch (IOException ex) {
                    log.error("Not enough bytes to deserialize block.", ex);
                    throw new RuntimeException("I/O exception interrupted serialization", ex);
                } catch (Unserializer.UnserializeFailedException ex) {
                    log.error("Unserialization failed", ex);
                    throw new RuntimeException("Unable to unserialize block", ex);
                }
            }
        });
    }

    @Override
    public ListenableFuture<Void> deleteBlock(UniqueBlockIdentifier ubi) {
        log.info("Delete requested for {}", ubi);
        
        return m_handler.deleteBlock(ubi);
    }

    @Override
    public ListenableFuture<Void> storeBlock(IncompleteUniqueBlockIdentifier ubi, Block block) {
        log.info("Store requested for {}", ubi);
        log.trace("Block to be stored for {} is {}", ubi, block);
        
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);

            // The visitor only writes the prefix byte; it returns nothing, and the body is added
            // below for all three block types alike.
            block.accept(new DefaultBlockVisitor<Void>() {
                    @Override public Void visit(FileIndexBlock fileBlock) {
                        try {
                            log.trace("Block is FileIndexBlock; writing prefix {}", Block.FILE_INDEX_BLOCK_PREFIX);
                            
                            dos.writeByte(Block.FILE_INDEX_BLOCK_PREFIX);
                            return null;
                        } catch (IOException ex) {
                            log.error("ByteArrayOuputStream broke.", ex);
                            throw new RuntimeException("ByteArrayOuputStream broke.", ex);
                        }
                    }

                    @Override public Void visit(DirectoryIndexBlock directoryBlock) {
                        try {
                            log.trace("Block is DirectoryIndexBlock; writing prefix {}", Block.DIRECTORY_INDEX_BLOCK_PREFIX);
                            
                            dos.writeByte(Block.DIRECTORY_INDEX_BLOCK_PREFIX);
                            return null;
                        } catch (IOException ex) {
                            log.error("ByteArrayOuputStream broke.", ex);
                            throw new RuntimeException("ByteArrayOuputStream broke.", ex);
                        }
                    }

                    @Override public Void visit(DataBlock dataBlock) {
                        try {
                            log.trace("Block is DataBlock; writing prefix {}", Block.DATA_BLOCK_PREFIX);
                            
                            dos.writeByte(Block.DATA_BLOCK_PREFIX);
                            return null;
                        } catch (IOException ex) {
                            log.error("ByteArrayOuputStream broke.", ex);
                            throw new RuntimeException("ByteArrayOuputStream broke.", ex);
                        }
                    }
                });

            log.trace("Writing block bytes");
            
            // Writes straight to the byte array after the prefix; DataOutputStream does not
            // buffer, so the prefix is already in baos and the order prefix then body holds.
            baos.write(block.toBytes());
            
            final byte[] bytes = baos.toByteArray();
            
            log.trace("Block serialized to {}", bytes);
            
            // The lower layer receives the prefix plus body as one array, which is the layout
            // retrieveBlock decodes.
            return m_handler.storeBlock(ubi, new RawBlock(bytes));
        } catch (IOException ex) {
            log.error("ByteArrayOuputStream broke.", ex);
            // Here failure is reported through the returned future instead of being thrown to the
            // caller.
            return Futures.immediateFailedFuture(new RuntimeException("ByteArrayOuputStream broke.", ex));
        }
    }    
}
