package org.gallelia.miladex.bootstrap;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.UUID;

import org.gallelia.miladex.dht.IDHT;
import org.gallelia.miladex.dht.IndexBlockRevisionRecord;
import org.gallelia.miladex.filesystem.IndexBlockMutator;
import org.gallelia.miladex.filesystem.Operations;
import org.gallelia.miladex.filesystem.PathTranslator;
import org.gallelia.miladex.filesystem.Volume;
import org.gallelia.miladex.filesystem.indexversioning.IDHTVersionGraph;
import org.gallelia.miladex.filesystem.indexversioning.IndexVersionManager;
import org.gallelia.miladex.filesystem.indexversioning.LatestVersionFetcher;
import org.gallelia.miladex.filesystem.indexversioning.VersionConflictResolver;
import org.gallelia.miladex.internal.requests.addressed.AddressedRequestHandler;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.gallelia.miladex.replication.AssumedUptimeReplicaSetManager;
import org.gallelia.miladex.replication.IPeerSource;
import org.gallelia.miladex.replication.ReplicationManager;
import org.gallelia.miladex.serialization.BlockSerializationLayer;
import org.gallelia.miladex.serialization.DirectoryIndexBlockUnserializer;
import org.gallelia.miladex.serialization.FileIndexBlockUnserializer;
import org.gallelia.miladex.serialization.HashUnserializer;
import org.gallelia.miladex.serialization.IncompleteIdentifierCompleter;
import org.gallelia.miladex.serialization.StringUnserializer;
import org.gallelia.miladex.serialization.UniqueBlockIdentifierUnserializer;
import org.gallelia.miladex.serialization.VersionedBlockIdentifierUnserializer;
import org.gallelia.util.BlockNumberManager;

/**
 * Bootstraps a {@link org.gallelia.miladex.filesystem.Volume}.
 * Specifically, provides a mechanism for building a fully-configured Volume
 * instance, as well as making a root directory for one in the event that does
 * not already exist.
 */
public class VolumeBootstrap {
    /** The request handler that does the actual networking and RPC. */
    private final AddressedRequestHandler<UniquePeerIdentifier> networkLayer;
    
    /** The source of peers we can distribute replicas to. */
    private final IPeerSource peerSource;
    
    /** The block revision table to use. */
    private final IDHT<IndexBlockRevisionRecord> revisionTable;
    
    /** The block allocation table to use. */
    private final IDHT<UniquePeerIdentifier> blockAllocationTable;
    
    /** The {@link BlockNumberManager} to use. */
    private final BlockNumberManager bnm;
    
    /** The UUID that identifies the underlying device. */
    private final UUID deviceUUID;
    
    /**
     * Constructor.
     * 
     * @param networkLayer The implementation of {@link AddressedRequestHandler}
     *            used to actually send RPCs.
     * @param peerSource The source for potential peers to replicate to.
     * @param revisionTable The {@link IDHT} of revision records
     *            to use.
     * @param blockAllocationTable The {@link IDHT} of peer identifiers
     *            to use.
     * @param bnm The {@link BlockNumberManager} to use.
     * @param deviceUUID The identifer of the underlying device.
     */
    public VolumeBootstrap(AddressedRequestHandler<UniquePeerIdentifier> networkLayer,
            IPeerSource peerSource, IDHT<IndexBlockRevisionRecord> revisionTable,
            IDHT<UniquePeerIdentifier> blockAllocationTable, BlockNumberManager bnm, UUID deviceUUID) {
        // Precondition checks.
        Preconditions.checkNotNull(networkLayer);
        // All six collaborators are required. Each is shared by every volume this bootstrap
        // builds.
        Preconditions.checkNotNull(peerSource);
        Preconditions.checkNotNull(revisionTable);
        Preconditions.checkNotNull(blockAllocationTable);
        Preconditions.checkNotNull(bnm);
        Preconditions.checkNotNull(deviceUUID);
        
        // Assignments.
        this.networkLayer = networkLayer;
        this.peerSource = peerSource;
        this.revisionTable = revisionTable;
        this.blockAllocationTable = blockAllocationTable;
        this.bnm = bnm;
        this.deviceUUID = deviceUUID;
    }
    
    /**
     * Builds a volume which uses an assumed peer uptime algorithm for replication.
     * 
     * @param volumeUUID The UUID of the volume to build.
     * @param requiredUptime The desired uptime value.
     * @param assumedPeerUptime The assumed uptime value for new peers.
     * @param vcr The VCR to use.
     * @return A {@link ListenableFuture} whose value will eventually be the
     *          specified {@link Volume}.
     */
    public ListenableFuture<Volume> buildAssumedPeerUptimeVolume(UUID volumeUUID,
            double requiredUptime, double assumedPeerUptime, VersionConflictResolver vcr) {
        // Preconditions checks.
        Preconditions.checkNotNull(volumeUUID);
        // Both uptimes are fractions in the closed range 0 to 1, e.g. 0.99. NaN is rejected
        // because every comparison with it is false.
        Preconditions.checkArgument(requiredUptime >= 0 && requiredUptime <= 1);
        Preconditions.checkArgument(assumedPeerUptime >= 0 && assumedPeerUptime <= 1);
        
        // Build our assumed uptime replica set manager; pass out parameters.
        AssumedUptimeReplicaSetManager.AssumedUptimeReplicaSetManagerFactory assumedUptimeRSMFactory =
                new AssumedUptimeReplicaSetManager.AssumedUptimeReplicaSetManagerFactory(peerSource,
                        networkLayer, assumedPeerUptime);
        
        // Build out the replication manager.
        ReplicationManager replicationMgr = new ReplicationManager(blockAllocationTable,
                assumedUptimeRSMFactory, networkLayer, requiredUptime);
        
        // Build the incomplete identifer completer.
        IncompleteIdentifierCompleter incompleteIdentifierCompleter =
                new IncompleteIdentifierCompleter(replicationMgr);
        
        // Build the serialization layer.
        VersionedBlockIdentifierUnserializer vbiUnserializer =
                new VersionedBlockIdentifierUnserializer();
        // Each unserializer is built before the one that takes it. The string unserializer is
        // shared by both the hash and the directory unserializers.
        StringUnserializer su = new StringUnserializer();
        HashUnserializer hu = new HashUnserializer(su);
        UniqueBlockIdentifierUnserializer ubiUnserializer = new UniqueBlockIdentifierUnserializer(hu);
        FileIndexBlockUnserializer fibUnserialzer = new FileIndexBlockUnserializer(ubiUnserializer);
        DirectoryIndexBlockUnserializer dibUnserializer = new DirectoryIndexBlockUnserializer(vbiUnserializer, su);
        // This single serialization layer instance is handed to every component built below. The
        // completer lets it resolve identifiers through the replication manager.
        BlockSerializationLayer bsl = new BlockSerializationLayer(fibUnserialzer, dibUnserializer, incompleteIdentifierCompleter);
        
        // Build the index version manager.
        IndexVersionManager ivm = new IndexVersionManager(deviceUUID, bnm, bsl, revisionTable);
        
        // Build the latest version fetcher.
        IDHTVersionGraph.IDHTVersionGraphFactory vgf = new IDHTVersionGraph.IDHTVersionGraphFactory(revisionTable);
        // The version graph factory reads the same revision table that the index version manager
        // writes. The fetcher is then shared by the mutator, the path translator and the volume.
        LatestVersionFetcher lvf = new LatestVersionFetcher(volumeUUID, deviceUUID, bnm, vgf, bsl, vcr);
        
        // Build the index block mutator.
        IndexBlockMutator ibm = new IndexBlockMutator(ivm, bsl, lvf);
        
        // Build the operations layer.
        Operations ops = new Operations(volumeUUID, deviceUUID, bnm, ivm, bsl, ibm);
        
        // Build the path translator.
        PathTranslator pathTranslator = new PathTranslator(volumeUUID, bsl, lvf);
        
        // Build the volume.
        Volume volume = new Volume(volumeUUID, deviceUUID, pathTranslator, lvf, bnm, ops, bsl, ivm);
        
        // Make our root directory if necessary.
        return mkRootIfNecessary(volume, ops, volumeUUID);
    }
    
    /**
     * Ensures that the root directory exists for the passed volume, creating
     * it if necessary.
     * 
     * @param volume The volume to check.
     * @param ops The filesystem operations layer to use.
     * @param volumeUUID The UUID of the volume to check.
     * @return A {@link ListenableFuture} which indicates completion. The value
     *          of the same is the same volume passed onto the method.
     */
    protected ListenableFuture<Volume> mkRootIfNecessary(final Volume volume, final Operations ops,
            final UUID volumeUUID) {
        // Find out if the root exists.
        final SettableFuture<Boolean> rootExistsFuture = SettableFuture.create();
        // Listing the root is the existence probe. Any failure of the listing, not only a missing
        // root, counts as "absent" and leads to a mkroot attempt.
        ListenableFuture<List<String>> lsRootFuture = volume.ls("/");
        Futures.addCallback(lsRootFuture, new FutureCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> result) {
                // The listing's contents are ignored, so an empty root still counts as existing.
                rootExistsFuture.set(true);
            }

            @Override
            public void onFailure(Throwable t) {
                // The probe future always completes normally with true or false. The chain below
                // can therefore fail only through mkroot.
                rootExistsFuture.set(false);
            }
        });
        
        // Hook the above future into one that actually checks for root existence.
        ListenableFuture<Void> rootCreationFuture = Futures.transform(rootExistsFuture,
                new AsyncFunction<Boolean, Void>() {
            // If the root exists, we return immediate success, else we use the operations
            // API to create root and return that future.
            @Override
            public ListenableFuture<Void> apply(Boolean rootExists) throws Exception {
                // Never null, because the callback above only ever sets true or false.
                if (rootExists) {
                    return Futures.immediateFuture(null);
                } else {
                    // If root creation fails, its failure propagates through both transforms, and
                    // the returned volume future fails too.
                    return ops.mkroot(volumeUUID);
                }
            }
        });
        
        // Now, the above future's value is Void, so we need to map to our volume.
        // The volume is returned at the end so that we know the root exists.
        return Futures.transform(rootCreationFuture, new Function<Void, Volume>() {
            // As explained above, result is ignored.
            @Override
            public Volume apply(Void nothing) {
                // This is reached only once the root was found or created. It returns the same
                // instance that was passed in.
                return volume;
            }
        });
    }
}
