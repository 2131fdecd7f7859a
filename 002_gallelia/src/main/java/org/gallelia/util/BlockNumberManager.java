package org.gallelia.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing block numbers.
 */
public class BlockNumberManager {
    private static final Logger log = LoggerFactory.getLogger(BlockNumberManager.class);
    private final AtomicInteger m_nextBlockNumber = new AtomicInteger();
    
    /**
     * Get the next block number.
     * @return The next block number.
     */
    public int getNextNumber() {
        // Starts at 0. getAndIncrement hands each caller, concurrent ones included, a distinct
        // number, and wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
        int nextBlockNumber = m_nextBlockNumber.getAndIncrement();
        log.info("Device block number returned is {}", nextBlockNumber);
        return nextBlockNumber;
    }
}
