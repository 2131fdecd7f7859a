package org.gallelia.util.async;

/**
 * Simple interface for an asynchronous map.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public interface AsyncMap<K, V> {
    
    /**
     * Put a value in the map.
     * @param key The key to put at.
     * @param value The value to put.
     */
    IPutReceipt<K> put(K key, V value);
    
    /**
     * Get a value from the map.
     * @param key The key to get from.
     * @return The result of the request.
     */
    IGetReceipt<K, V> get(K key);
    
    /**
     * Receipt of a {@link AsyncMap#put(Object,Object)} request.
     */
    public static interface IPutReceipt<K> {
        
        /**
         * Continue working once the operation is completed.
         * 
         * @param resultHandler Result handler.
         */
        void andThen(IPutResultHandler<K> resultHandler);
    }
    
    /**
     * Result handler for a {@link AsyncMap#put(Object,Object)} request.
     */
    public static interface IPutResultHandler<K> {
        
        /**
         * Called with the key once the put has completed. This interface has no failure method, so
         * completion is the only outcome it reports.
         */
        void complete(K key);
    }
    
    /**
     * Receipt of a {@link AsyncMap#get(Object)} request.
     */
    public static interface IGetReceipt<K, V> {
        
        /**
         * Continue working if/once the operation is completed.
         * 
         * @param resultHandler Result handler. Only notified upon success or verified failure.
         */
        void andThen(IGetResultHandler<K, V> resultHandler);
    }
    
    /**
     * Result handler for a {@link AsyncMap#get(Object)} request.
     */
    public static interface IGetResultHandler<K, V> {

        /**
         * Receive the result associated with the key.
         * @param key
         * @param value
         */
        void complete(K key, V value);
        
        /**
         * Signal that there is no such key in the map.
         * @param key 
         */
        void noSuchKey(K key);
    }
}
