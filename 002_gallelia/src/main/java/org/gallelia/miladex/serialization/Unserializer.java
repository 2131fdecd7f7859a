package org.gallelia.miladex.serialization;

/**
 * Each unserializer here reads one value and leaves the stream just past it, so unserializers can
 * be chained on one stream.
 */
public interface Unserializer<R, I> {
    
    /**
     * Unserializes the contents of input.
     * @param input The input.
     * @return The unserialized data.
     * @throws Unserializer.UnserializeFailedException If the unserialization 
     * process fails.
     */
    R unserialize(I input) throws UnserializeFailedException;
    
    /**
     * Checked, so callers must handle failure. Wrapped I/O errors keep the original exception as
     * the cause.
     */
    public static class UnserializeFailedException extends Exception {
        private static final long serialVersionUID = -3205936535188475218L;

        public UnserializeFailedException() {
        }
        
        public UnserializeFailedException(Throwable cause) {
            super(cause);
        }
        
        public UnserializeFailedException(String message) {
            super(message);
        }
        
        public UnserializeFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
}
