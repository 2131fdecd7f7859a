/*
 * Writes file index blocks with toBytes and reads them back through FileIndexBlockUnserializer,
 * checking that identifiers set with a hole between their numbers come back in number order with
 * the hole closed, both directly and after copying through the builder.
 */
package org.gallelia.miladex.filesystem.block;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.serialization.FileIndexBlockUnserializer;
import org.gallelia.miladex.serialization.HashUnserializer;
import org.gallelia.miladex.serialization.StringUnserializer;
import org.gallelia.miladex.serialization.UniqueBlockIdentifierUnserializer;
import org.junit.Test;

public class FileIndexBlockTest {
    private final FileIndexBlockUnserializer m_unserializer = new FileIndexBlockUnserializer(
            new UniqueBlockIdentifierUnserializer(new HashUnserializer(new StringUnserializer())));

    /**
     * Blocks set with a gap in their numbers, also when copied through the builder, are all written
     * and read back in number order.
     */
    @Test
    public void blocksAroundAGapAreWrittenInOrder() throws Exception {
        UniqueBlockIdentifier first = ubi(1), second = ubi(2), appended = ubi(3);
        FileIndexBlock gapped = new FileIndexBlock();
        // Slot 2 is set before slot 0 and slot 1 is never set; the expected block is just first
        // then second, so neither the empty slot nor the order of setting shows in the bytes.
        gapped.setBlock(2, second);
        gapped.setBlock(0, first);

        assertEquals(new FileIndexBlock(Lists.newArrayList(first, second)), readBack(gapped));
        // The builder starts from a copy of the gapped block and add appends, so the appended
        // identifier must come back third.
        assertEquals(new FileIndexBlock(Lists.newArrayList(first, second, appended)),
                readBack(new FileIndexBlock.FileIndexBlockBuilder(gapped).add(appended).build()));
    }

    private FileIndexBlock readBack(FileIndexBlock block) throws Exception {
        return m_unserializer.unserialize(new ByteArrayInputStream(block.toBytes()));
    }

    /**
     * Both UUID fields share one random value; the hash is of text holding the number, so
     * identifiers made with different numbers differ.
     */
    private static UniqueBlockIdentifier ubi(int number) {
        UUID id = UUID.randomUUID();
        return new UniqueBlockIdentifier(id, id, number, Hash.compute(Hash.Algorithm.SHA1, "block " + number));
    }
}
