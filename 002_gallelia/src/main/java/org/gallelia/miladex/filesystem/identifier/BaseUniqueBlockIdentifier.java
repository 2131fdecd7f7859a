/*
 * Common parent of unique block identifiers, adding nothing to the volume, device and block number
 * it passes up.
 */
package org.gallelia.miladex.filesystem.identifier;

import java.util.UUID;

/**
 * Base class for unique block identifiers.
 *
 */
public abstract class BaseUniqueBlockIdentifier extends BlockIdentifier {

    public BaseUniqueBlockIdentifier(UUID volume, UUID device, int blockNumber) {
        super(volume, device, blockNumber);
    }
}
