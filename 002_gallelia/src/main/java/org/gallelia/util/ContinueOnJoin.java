package org.gallelia.util;

/**
 * Provides functionality that allows one to expect multiple objects and call a single continuation
 * once all the objects have been signaled. This is similar to {@link java.util.concurrent.CountDownLatch} except that the 
 * object calling {@link #signal()} can invoke code (a joiner callback) when all expected objects have been 
 * signaled.
 */
public class ContinueOnJoin {

    private Runnable m_cont;
    private int m_expectedCalls = 0;  

    /**
     * Indicates a continuation for the all expected objects that call {@link #signal()}.
     * 
     * @param cont Continuation to run.
     */
    public void setContinuation(Runnable cont) {
        // A null continuation is ignored, so any earlier continuation is kept.
        if(cont != null) {
            m_cont = cont;
        }
    }
    
    /**
     * Indicates one expected object.
     */
    public void expect() {
        m_expectedCalls += 1;  
    }

    /**
     * Indicates a call on one of the previously expected objects.
     */
    public void signal() {
        m_expectedCalls -= 1;

        // Fires at zero or below, so a signal with no prior expect fires at once. Clearing m_cont
        // keeps later signals from running it again.
        if(m_expectedCalls <= 0 && m_cont != null) {
            m_cont.run();
            m_cont = null;
        }
    }
}
