package com.ixlalor.base;

import android.os.Handler;

/**
 * Unique call-back scheduler.
 */
@Deprecated
public final class UniqueCallbackScheduler {

    
    // Private variables.
    private volatile Object m_CallbackArg;
    /**
     * One shared Runnable instance is posted every time, which lets Handler.removeCallbacks() find
     * and drop the pending post by identity; a new Runnable per post would make cancel and
     * reschedule miss it.
     */
    private final Runnable m_CallbackHandler = new Runnable() {
        
        @Override
        public void run() {
            // reset status
            Object callbackArg;
            // State is cleared under the lock before the callback runs, so the callback can call
            // schedule() again and get a fresh post rather than being told it is already
            // scheduled.
            synchronized(UniqueCallbackScheduler.this) {
                // The argument is read into a local under the lock because cancel() or
                // reschedule() on another thread may null m_CallbackArg once the lock is released.
                callbackArg = m_CallbackArg;
                m_Handler = null;
                m_CallbackArg = null;
                m_IsScheduled = false;
            }
            
            // callback
            if(m_Callback instanceof Runnable)
                ((Runnable)m_Callback).run();
            else if(m_Callback instanceof ParameterizedRunnable)
                ((ParameterizedRunnable)m_Callback).run(callbackArg);
        }
    };
    /**
     * Holds either a Runnable or a ParameterizedRunnable; only the constructors assign it, and
     * they reject null.
     */
    private final Object m_Callback;
    private volatile Handler m_Handler;
    private volatile boolean m_IsScheduled;
    
    
    /**
     * Initialize new UniqueCallbackScheduler instance.
     * @param callback Call-back to invoke.
     */
    public UniqueCallbackScheduler(ParameterizedRunnable callback) {
        // check parameter
        if(callback == null)
            throw new IllegalArgumentException("No call-back");
        
        // save parameter
        m_Callback = callback;
    }
    
    
    /**
     * Initialize new UniqueCallbackScheduler instance.
     * @param callback Call-back to invoke.
     */
    public UniqueCallbackScheduler(Runnable callback) {
        // check parameter
        if(callback == null)
            throw new IllegalArgumentException("No call-back");
        
        // save parameter
        m_Callback = callback;
    }


    /**
     * If the message is in the queue, remove it.
     * @return True if it has been cancelled.
     */
    public final boolean cancel() {
        synchronized(this) {
            // Returns false when nothing is pending, including after the callback has already
            // started running, since run() clears the flag first.
            if(!m_IsScheduled)
                return false;
            // m_Handler is non-null whenever m_IsScheduled is true, because both are set together
            // under this lock after a successful post.
            m_Handler.removeCallbacks(m_CallbackHandler);
            m_Handler = null;
            m_CallbackArg = null;
            m_IsScheduled = false;
            return true;
        }
    }


    /**
     * Check whether call-back is scheduled or not.
     * @return Whether call-back is scheduled or not.
     */
    public final boolean isScheduled() {
        // Reads the volatile flag without locking, so the result can be stale by the time the
        // caller acts on it.
        return m_IsScheduled;
    }
    
    
    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param host Host object.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(HandlerObject host) {
        // Reschedules with a null argument and no delay, replacing any argument given before.
        return this.reschedule(host, null, 0);
    }
    

    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param handler Handler to schedule call-back on.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(Handler handler) {
        return this.reschedule(handler, null, 0);
    }
    
    
    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param host Host object.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(HandlerObject host, long delayMillis) {
        return this.reschedule(host, null, delayMillis);
    }
    

    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param handler Handler to schedule call-back on.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(Handler handler, long delayMillis) {
        return this.reschedule(handler, null, delayMillis);
    }
    
    
    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param host Host object.
     * @param arg Argument for call-back.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(HandlerObject host, Object arg) {
        return this.reschedule(host, arg, 0);
    }
    

    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param handler Handler to schedule call-back on.
     * @param arg Argument for call-back.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(Handler handler, Object arg) {
        return this.reschedule(handler, arg, 0);
    }
    

    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param host Host object.
     * @param arg Argument for call-back.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(HandlerObject host, Object arg, long delayMillis) {
        // A null host yields false, the same result as a null handler.
        if(host != null)
            return reschedule(host.getHandler(), arg, delayMillis);
        else
            return false;
    }
    

    /**
     * Remove any pending post messages and reschedule exist call-back to given handler with latest arguments.
     * @param handler Handler to schedule call-back on.
     * @param arg Argument for call-back.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean reschedule(Handler handler, Object arg, long delayMillis) {
        // check state
        if(handler == null)
            return false;
        
        // reschedule
        synchronized(this) {
            // Any earlier post is removed from the handler it was posted to, which may differ from
            // the new handler, so the callback never runs on both.
            if(m_Handler != null) {
                m_Handler.removeCallbacks(m_CallbackHandler);
                m_Handler = null;
                m_CallbackArg = null;
                m_IsScheduled = false;
            }
            // A delay of zero or less posts without delay, so a negative delay behaves like zero.
            if(delayMillis > 0) {
                if(!handler.postDelayed(m_CallbackHandler, delayMillis))
                    return false;
            }
            else if(!handler.post(m_CallbackHandler))
                return false;
            // State is recorded only after the post succeeds; when post fails (for example because
            // the looper is quitting) the earlier post has already been removed, so this call
            // returns false and leaves nothing scheduled.
            m_Handler = handler;
            m_CallbackArg = arg;
            m_IsScheduled = true;
            return true;
        }
    }


    /**
     * Remove any pending post messages and re-schedule exist call-back to front of queue of given handler without any new 
     * arguments. If call-back is already scheduled, it will be re-scheduled.
     * @param host Host object.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean rescheduleAtFrontOfQueue(HandlerObject host) {
        // A null host yields false; getHandler() is only called on a non-null host.
        if(host != null)
            return this.rescheduleAtFrontOfQueue(host.getHandler(), null);
        return false;
    }


    /**
     * Remove any pending post messages and re-schedule exist call-back to front of queue of given handler with latest 
     * arguments. If call-back is already scheduled, it will be re-scheduled.
     * @param host Host object.
     * @param arg Argument for call-back.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean rescheduleAtFrontOfQueue(HandlerObject host, Object arg) {
        if(host != null)
            return this.rescheduleAtFrontOfQueue(host.getHandler(), arg);
        return false;
    }
    
    
    /**
     * Remove any pending post messages and re-schedule exist call-back to front of queue of given handler without any new 
     * arguments. If call-back is already scheduled, it will be re-scheduled.
     * @param handler Handler to schedule call-back on.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean rescheduleAtFrontOfQueue(Handler handler) {
        return this.rescheduleAtFrontOfQueue(handler, null);
    }
    
    
    /**
     * Remove any pending post messages and re-schedule exist call-back to front of queue of given handler with latest 
     * arguments. If call-back is already scheduled, it will be re-scheduled.
     * @param handler Handler to schedule call-back on.
     * @param arg Argument for call-back.
     * @return Whether call-back has been re-scheduled successfully by this call or not.
     */
    public final boolean rescheduleAtFrontOfQueue(Handler handler, Object arg) {
        // check state
        if(handler == null)
            return false;
        
        // reschedule
        synchronized(this) {
            // As in reschedule(Handler, Object, long): the pending post is removed from its own
            // handler before posting to the front of the new handler's queue.
            if(m_Handler != null) {
                m_Handler.removeCallbacks(m_CallbackHandler);
                m_Handler = null;
                m_CallbackArg = null;
                m_IsScheduled = false;
            }
            // On failure the previous post is already gone and the state stays cleared, so the
            // callback is not scheduled at all.
            if(!handler.postAtFrontOfQueue(m_CallbackHandler))
                return false;
            m_Handler = handler;
            m_CallbackArg = arg;
            m_IsScheduled = true;
            return true;
        }
    }


    /**
     * Schedule to callback on given handler without any new argument if it's not scheduled.
     * @param host Host object.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(HandlerObject host) {
        // When already scheduled, this returns true and keeps the earlier argument.
        return this.schedule(host, null, 0);
    }


    /**
     * Schedule to callback on given handler without any new argument if it's not scheduled.
     * @param handler Handler to schedule call-back on.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(Handler handler) {
        return this.schedule(handler, null, 0);
    }


    /**
     * Schedule to callback on given handler without any new argument if it's not scheduled.
     * @param host Host object.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(HandlerObject host, long delayMillis) {
        return this.schedule(host, null, delayMillis);
    }


    /**
     * Schedule to callback on given handler without any new argument if it's not scheduled.
     * @param handler Handler to schedule call-back on.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(Handler handler, long delayMillis) {
        return this.schedule(handler, null, delayMillis);
    }


    /**
     * Schedule to callback on given handler with latest arguments if it's not scheduled.
     * @param host Host object.
     * @param arg Argument for call-back.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(HandlerObject host, Object arg) {
        return this.schedule(host, arg, 0);
    }


    /**
     * Schedule to callback on given handler with latest arguments if it's not scheduled.
     * @param handler Handler to schedule call-back on.
     * @param arg Argument for call-back.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(Handler handler, Object arg) {
        return this.schedule(handler, arg, 0);
    }


    /**
     * Schedule to callback on given handler with latest arguments if it's not scheduled.
     * @param host Host object.
     * @param arg Argument for call-back.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(HandlerObject host, Object arg, long delayMillis) {
        // A null host yields false rather than throwing.
        if(host != null)
            return schedule(host.getHandler(), arg, delayMillis);
        else
            return false;
    }


    /**
     * Schedule to callback on given handler with latest arguments if it's not scheduled.
     * @param handler Handler to schedule call-back on.
     * @param arg Argument for call-back.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public final boolean schedule(Handler handler, Object arg, long delayMillis) {
        // check state
        if(handler == null)
            return false;
        // Unsynchronized fast path: m_IsScheduled is volatile, so a true read means a post is
        // pending and the caller's new argument and delay are ignored. The check is repeated under
        // the lock below.
        if(m_IsScheduled)
            return true;
        
        // schedule
        synchronized(this) {
            // Second check under the lock closes the race where two threads both pass the fast
            // path; without it the Runnable could be posted twice while only one post is tracked.
            if(m_IsScheduled)
                return true;
            // A delay of zero or less posts without delay.
            if(delayMillis > 0) {
                if(!handler.postDelayed(m_CallbackHandler, delayMillis))
                    return false;
            }
            else if(!handler.post(m_CallbackHandler))
                return false;
            // Fields are set only after a successful post so a failed post never reports itself as
            // scheduled.
            m_Handler = handler;
            m_CallbackArg = arg;
            m_IsScheduled = true;
            return true;
        }
    }
    

    /**
     * Schedule to callback on given handler without any new argument at front of queue if it's not scheduled.
     * @param host Host object.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public boolean scheduleAtFrontOfQueue(HandlerObject host) {
        if(host != null)
            return this.scheduleAtFrontOfQueue(host.getHandler(), null);
        return false;
    }


    /**
     * Schedule to callback on given handler with latest arguments at front of queue if it's not scheduled.
     * @param host Host object.
     * @param arg Argument for call-back.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public boolean scheduleAtFrontOfQueue(HandlerObject host, Object arg) {
        if(host != null)
            return this.scheduleAtFrontOfQueue(host.getHandler(), arg);
        return false;
    }


    /**
     * Schedule to callback on given handler without any new argument at front of queue if it's not scheduled.
     * @param handler Handler to schedule call-back on.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public boolean scheduleAtFrontOfQueue(Handler handler) {
        return this.scheduleAtFrontOfQueue(handler, null);
    }


    /**
     * Schedule to callback on given handler with latest arguments at front of queue if it's not scheduled.
     * @param handler Handler to schedule call-back on.
     * @param arg Argument for call-back.
     * @return Whether call-back has been scheduled successfully by this call or not.
     */
    public boolean scheduleAtFrontOfQueue(Handler handler, Object arg) {
        // check state
        if(handler == null)
            return false;
        // Unsynchronized fast path; when already scheduled, the existing post keeps its place in
        // the queue and its argument, and is not moved to the front.
        if(m_IsScheduled)
            return true;
        
        // schedule
        synchronized(this) {
            // Rechecked under the lock so concurrent callers cannot post the Runnable twice.
            if(m_IsScheduled)
                return true;
            // Nothing is recorded unless the post succeeds, so a false return leaves the scheduler
            // idle.
            if(!handler.postAtFrontOfQueue(m_CallbackHandler))
                return false;
            m_Handler = handler;
            m_CallbackArg = arg;
            m_IsScheduled = true;
            return true;
        }
    }
}
