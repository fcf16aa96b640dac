/*
 * Runs deferred startup tasks on the current thread's looper while it is idle, one task per idle
 * callback, so other messages can run between tasks. Tasks are queued through the chainable
 * addTask, and start registers the idle handler on the calling thread's queue, so that thread
 * needs a Looper.
 */
package com.ixlalor.performance.starter;

import android.os.Looper;
import android.os.MessageQueue;

import com.ixlalor.performance.starter.task.DispatchRunnable;
import com.ixlalor.performance.starter.task.Task;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 延迟启动的任务分发器
 * 每个idle时间只执行一个task
 */
public class DelayInitDispatcher {

    private Queue<Task> mDelayTasks = new ArrayDeque<>();

    private MessageQueue.IdleHandler mIdleHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            if (mDelayTasks.size() > 0) {
                Task task = mDelayTasks.poll();
                new DispatchRunnable(task).run();
            }
            // Returning true keeps the handler registered for the next idle moment. Once the queue
            // is drained, returning false removes it.
            return !mDelayTasks.isEmpty();
        }
    };

    public DelayInitDispatcher() {
    }

    public DelayInitDispatcher addTask(Task task) {
        mDelayTasks.add(task);
        return this;
    }

    public void start() {
        Looper.myQueue().addIdleHandler(mIdleHandler);
    }

}
