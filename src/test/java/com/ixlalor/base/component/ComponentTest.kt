/*
 * Tests how an owner context creates components through builders and how searches find them.
 * createContext registers three builders with LOW, ON_DEMAND and NORMAL priority, and
 * TestContext.create then runs onCreate, which the tests expect to create the NORMAL and LOW
 * components in that order and to leave the ON_DEMAND one until a search asks for it. Every step
 * runs on a separate handler thread through onOwnerThread, which blocks the test until that thread
 * has drained its queued work, so the shared log and lists are complete before the assertions read
 * them.
 */
package com.ixlalor.base.component

import android.content.Context
import com.ixlalor.base.ComponentOwnerContext
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherPriority
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Components created by an owner context through their builders, the way the app's global context creates them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ComponentTest {

    // Components of the test.
    private interface Storage : Component
    private interface Sound : Component
    private interface Editor : Component
    /**
     * Appends TAG to the shared log once the component initializes; the tests expect that entry to
     * equal the name passed to the constructor, so the log records initialization order.
     */
    private open class TestComponent(name: String, owner: ComponentOwner, private val log: MutableList<String>) : BasicComponent(name, owner, false) {
        override fun onInitialize() {
            super.onInitialize()
            log.add(TAG)
        }
    }
    private class StorageImpl(owner: ComponentOwner, log: MutableList<String>) : TestComponent("Storage", owner, log), Storage
    private class SoundImpl(owner: ComponentOwner, log: MutableList<String>) : TestComponent("Sound", owner, log), Sound
    private class EditorImpl(owner: ComponentOwner, log: MutableList<String>) : TestComponent("Editor", owner, log), Editor

    // Builder creating component for an owner.
    private class Builder(override val priority: ComponentCreationPriority, private val type: Class<*>, private val factory: (ComponentOwner) -> Component) : ComponentBuilder {
        /**
         * The owner must come as the first argument; any other first argument makes create return
         * null instead of a component.
         */
        override fun create(vararg args: Any): Component? = (args.firstOrNull() as? ComponentOwner)?.let(factory)
        /**
         * Matches when the requested type is the implementation class or one of its supertypes, so
         * Storage, Component or StorageImpl all match the storage builder; a null type matches
         * none.
         */
        override fun isComponentTypeSupported(componentType: Class<*>?) = componentType?.isAssignableFrom(this.type) ?: false
    }

    // Owner context which registers the builders and creates components on creation.
    private class TestContext(context: Context, builders: Array<ComponentBuilder>) : ComponentOwnerContext(context) {
        /**
         * Builders are registered at construction, before create() runs onCreate.
         */
        init {
            addComponentBuilders(*builders)
        }
        /**
         * Lets a test call onCreate at a chosen moment, after it has attached handlers or started
         * searches.
         */
        fun create() = onCreate()
    }


    private val log = ArrayList<String>()
    private val thread = HandlerThread.createAndStart("ComponentTest")

    @After
    fun tearDown() {
        thread.quitSafely()
    }

    // Run action on owner thread, then wait until operations of higher priority than IDLE have been dispatched.
    private fun onOwnerThread(action: () -> Unit) {
        val done = CountDownLatch(1)
        this.thread.dispatcher.post {
            action()
            // The idle post is queued from inside the action, so it sits behind the
            // higher-priority work the action posted.
            Dispatcher.current.post(DispatcherPriority.IDLE) { done.countDown() }
        }
        // Fails the test after five seconds instead of hanging if the owner thread never gets to
        // idle.
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    private fun createContext(): TestContext {
        // Listed out of priority order, so the creation order the tests check comes from
        // priorities, not from registration order.
        val builders = arrayOf<ComponentBuilder>(
                Builder(ComponentCreationPriority.LOW, SoundImpl::class.java) { SoundImpl(it, log) },
                Builder(ComponentCreationPriority.ON_DEMAND, EditorImpl::class.java) { EditorImpl(it, log) },
                Builder(ComponentCreationPriority.NORMAL, StorageImpl::class.java) { StorageImpl(it, log) })
        return TestContext(RuntimeEnvironment.getApplication(), builders)
    }


    @Test
    fun componentsAreCreatedByPriorityAndFoundByType() {
        lateinit var context: TestContext
        val added = ArrayList<Component>()
        onOwnerThread {
            context = createContext()
            // Attached before create() so the handler sees every component added while creating.
            context.addHandler(ComponentOwner.EVENT_COMPONENT_ADDED) { _, _, e -> added.add(e.component) }
            context.create()
        }
        assertEquals(listOf("Storage", "Sound"), log)
        assertEquals(2, added.size)

        var storage: Storage? = null
        var all = emptyArray<Component>()
        onOwnerThread {
            storage = context.findComponent(Storage::class.java)
            all = context.findComponents(Component::class.java)
        }
        assertSame(added[0], storage)
        assertSame(context, storage!!.get(Component.PROP_OWNER))
        // Two, not three: the search over Component did not create the ON_DEMAND editor.
        assertEquals(2, all.size)
        assertTrue((storage as BasicComponent).isRunningOrInitializing)

        // ON_DEMAND component is created only when it is searched
        var editor: Editor? = null
        // Searching for the ON_DEMAND type creates and initializes it within the same owner-thread
        // run.
        onOwnerThread { editor = context.findComponent(Editor::class.java) }
        assertTrue(editor is EditorImpl)
        assertEquals(listOf("Storage", "Sound", "Editor"), log)
    }


    @Test
    fun searchingComponentWaitsUntilItIsAdded() {
        val found = ArrayList<Any>()
        onOwnerThread {
            val context = createContext()
            // The search starts before any component exists; its callback runs when create() adds
            // Sound.
            context.findComponent<Sound> { found.add(it) }
            context.create()
        }
        assertEquals(1, found.size)
        assertTrue(found[0] is SoundImpl)
    }


    @Test
    fun closedSearchDoesNotCallBack() {
        var found = 0
        onOwnerThread {
            val context = createContext()
            val handle = context.findComponent<Storage> { ++found }
            // Closing the handle before create() cancels the search, so the Storage added later is
            // not reported.
            Handle.close(handle)
            context.create()
        }
        assertEquals(0, found)
    }


    @Test
    fun searchClosedWhileWaitingDoesNotCallBack() {
        var found = 0
        lateinit var context: TestContext
        lateinit var handle: Handle
        onOwnerThread {
            context = createContext()
            // searching by type key creates no component, so the search waits for it
            handle = context.findComponent(typeKey = ComponentTypeKey(Sound::class.java), callback = ComponentSearchCallback<Sound> { ++found })
        }
        // The close comes in a second run, after the first has drained, so the search is already
        // waiting when closed.
        onOwnerThread {
            Handle.close(handle)
            context.create()
        }
        assertEquals(0, found)
    }
}
