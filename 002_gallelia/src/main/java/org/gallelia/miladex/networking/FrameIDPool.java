/*
 * Hands out the 256 possible byte values as frame IDs, taking them from a stack and putting them
 * back on release. A set mirrors the stack so that releasing an ID already in the pool is ignored;
 * both structures are guarded by the stack's monitor.
 */
package org.gallelia.miladex.networking;

import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class FrameIDPool {
    
    private final Stack<Byte> m_pool = new Stack<Byte>();
    private final Set<Byte> m_poolSet = new TreeSet<Byte>(); 
    
    public FrameIDPool() {
        
        // Pushes 0xff down to 0, so 0 ends on top and IDs come out 0, 1, 2 and so on; values above
        // 0x7f are stored as negative bytes, for example 0xff as -1.
        for (int i = 0xff; i >= 0; i--) {
            m_pool.add((byte) i);
            m_poolSet.add((byte) i);
        }
    }
    
    public Byte acquire() {
        synchronized (m_pool) {
            if (m_pool.isEmpty()) {
                // Returns null rather than blocking once all 256 IDs are out; FrameIDRequestQueue
                // queues the request in that case.
                return null;
            }
            
            Byte b = m_pool.pop();
            m_poolSet.remove(b);
            return b;
        }
    }
    
    public void release(byte b) {
        Byte bObj = b;
        synchronized (m_pool) {
            if (!m_poolSet.contains(bObj)) {
                m_pool.push(bObj);
                m_poolSet.add(bObj);
            }
        }
    }
}
