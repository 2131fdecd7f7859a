/*
 * Holds a peer's identity and contact details: fingerprint, device UUID, socket address and an
 * uptime estimate. Peer is immutable and compares and hashes on all four fields. PeerBuilder
 * gathers the fields, can copy them from an existing Peer, and checks them in build before calling
 * the constructor.
 */
package org.gallelia.miladex.networking;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.util.IBuilder;

/**
 * Represents a device participating in the Reflector block store and its basic
 * networking information.
 */
public class Peer {
    
    /**
     * The fingerprint identifying the peer.
     */
    public final Hash peerFingerprint;
    
    /**
     * The globally-unique identifier of peer's device.
     */
    public final UUID deviceId;
    
    /**
     * The address at which the peer can be contacted. 
     */
    public final InetSocketAddress address;
    
    /**
     * Estimated uptime of the peer in the range [0, 1].
     */
    public final double uptime;

    /**
     * The constructor checks nothing; nulls and out-of-range uptime are rejected only when the
     * Peer is created through PeerBuilder.build.
     */
    public Peer(Hash peerFingerprint, UUID deviceId,
            InetSocketAddress address, double uptime) {
        
        super();
        this.peerFingerprint = peerFingerprint;
        this.deviceId = deviceId;
        this.address = address;
        this.uptime = uptime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Peer) {
            Peer other = (Peer) obj;
            // Uptime takes part in equality, so two records of the same device and address that
            // differ only in their uptime estimate are not equal.
            return
                    Objects.equal(this.peerFingerprint, other.peerFingerprint)
                &&  Objects.equal(this.deviceId, other.deviceId)
                &&  Objects.equal(this.address, other.address)
                &&  Objects.equal(this.uptime, other.uptime);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(peerFingerprint,
                deviceId,
                address,
                uptime);
    }
    
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("peerFingerprint", peerFingerprint)
                .add("deviceId", deviceId)
                .add("address", address)
                .add("uptime", uptime)
                .toString();
    }
    
    /**
     * Fields start as null and 0.0, so build fails unless fingerprint, device ID and address have
     * all been set.
     */
    public static class PeerBuilder implements IBuilder<Peer> {
        
        private Hash peerFingerprint;
        private UUID deviceId;
        private InetSocketAddress address;
        private double uptime;
        
        @Override
        public IBuilder<Peer> copyValuesFrom(Peer object) {
            peerFingerprint = object.peerFingerprint;
            deviceId = object.deviceId;
            address = object.address;
            uptime = object.uptime;
            
            return this;
        }

        public PeerBuilder peerFingerprint(Hash peerFingerprint) {
            this.peerFingerprint = peerFingerprint;
            return this;
        }
        
        public PeerBuilder deviceId(UUID deviceId) {
            this.deviceId = deviceId;
            return this;
        }
        
        public PeerBuilder address(InetSocketAddress address) {
            this.address = address;
            return this;
        }
        
        public PeerBuilder uptime(double uptime) {
            this.uptime = uptime;
            return this;
        }
        
        @Override
        public Peer build() {
            Preconditions.checkNotNull(peerFingerprint);
            Preconditions.checkNotNull(deviceId);
            Preconditions.checkNotNull(address);
            // The bounds are inclusive, so 0.0 and 1.0 pass and 1.5 fails; NaN fails as well,
            // since both comparisons are false for it.
            Preconditions.checkArgument(
                    uptime >= 0d
                    && uptime <= 1d);
            return new Peer(peerFingerprint, deviceId, address, uptime);
        }
        
    }
}
