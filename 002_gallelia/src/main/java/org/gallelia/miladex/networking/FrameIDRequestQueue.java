package org.gallelia.miladex.networking;

import com.google.common.base.Objects;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.gallelia.miladex.networking.messages.requests.Request;

/**
 * Pairs outgoing requests with frame IDs from a FrameIDPool. offer assigns an ID if one is free
 * and passes the request to the FrameIDAssignedHandler, otherwise queues it. releaseId gives a
 * freed ID directly to the oldest queued request, and returns it to the pool only when nothing
 * waits.
 */
public class FrameIDRequestQueue {
    
    /**
     * Keeps a request together with the continuation that must receive its response, so both reach
     * the handler once an ID is assigned.
     */
    static class RequestWithContinuation {
        public final Request request;
        public final ClientConnectionManager.ResponseHandler continuation;
        
        RequestWithContinuation(Request request, ClientConnectionManager.ResponseHandler continuation) {
            this.request = request;
            this.continuation = continuation;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof RequestWithContinuation) {
                RequestWithContinuation other = (RequestWithContinuation) obj;
                return Objects.equal(this.request, other.request)
                    && Objects.equal(this.continuation, other.continuation);
            } else {
                return false;
            }
        }
    }
    
    /**
     * Called with a request whose frame ID has just been set; ClientConnectionManager registers
     * the continuation under that ID and writes the request.
     */
    public interface FrameIDAssignedHandler {
        void onFrameIdAssigned(RequestWithContinuation assignedRequest);
    }
    
    private final FrameIDPool m_pool;
    private final FrameIDAssignedHandler m_isAssignedHandler;
    private final Queue<RequestWithContinuation> m_queue;

    public FrameIDRequestQueue(
            FrameIDPool pool,
            FrameIDAssignedHandler onAssignmentHandler) {
        
        m_pool = pool;
        m_isAssignedHandler = onAssignmentHandler;
        m_queue = new ConcurrentLinkedQueue<RequestWithContinuation>();
    }
    
    /**
     * With a free ID, the request is handed to the assigned handler at once on the caller's
     * thread. Otherwise it waits for releaseId. Both methods hold the queue's lock, so an ID cannot
     * return to the pool while a request is being queued for want of one.
     */
    public synchronized void offer(Request r, ClientConnectionManager.ResponseHandler continuation) {
        Byte b = m_pool.acquire();
        if (b != null) {
            r.setFrameId(b);
            m_isAssignedHandler.onFrameIdAssigned(new RequestWithContinuation(r, continuation));
        } else {
            m_queue.add(new RequestWithContinuation(r, continuation));
        }
    }

    /**
     * A freed ID skips the pool when a request is waiting: for example, if requests A and B are
     * queued, the first release goes to A and the second to B, in offer order.
     */
    public synchronized void releaseId(byte id) {
        RequestWithContinuation r = m_queue.poll();
        if (r != null) {
            r.request.setFrameId(id);
            m_isAssignedHandler.onFrameIdAssigned(r);
        } else {
            m_pool.release(id);
        }
    }
}
