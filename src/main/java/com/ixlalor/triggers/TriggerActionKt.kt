@file:JvmName("TriggerActionKt")
package com.ixlalor.triggers

import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.threading.DispatcherPriority

/**
 * Add action for trigger editor.
 */
fun TriggerActionCollectionEditor.perform(action: ()->Unit) =
    this.addAction(action)


/**
 * Add action to post on given dispatcher.
 */
fun TriggerActionCollectionEditor.post(target: Dispatcher, action: ()->Unit) =
    this.post(target, DispatcherPriority.DEFAULT, action)


/**
 * Add action to post on given dispatcher.
 */
fun TriggerActionCollectionEditor.post(target: Dispatcher, priority: DispatcherPriority, action: ()->Unit) =
    this.addAction { target.post(priority, action) }


/**
 * Add action to post on given dispatcher.
 */
fun TriggerActionCollectionEditor.post(target: DispatcherObject, action: ()->Unit) =
    this.post(target, DispatcherPriority.DEFAULT, action)


/**
 * Add action to post on given dispatcher.
 */
fun TriggerActionCollectionEditor.post(target: DispatcherObject, priority: DispatcherPriority, action: ()->Unit) =
    this.post(target.dispatcher, priority, action)
