/*
 * Supplies one BasicFilter per thread name, running basic.glsl; getInstance creates and inits it
 * only on a cache miss, then on every call sets the caller's context and attaches the current
 * FilterHolder value.
 */
package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.util.LruCache;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.util.FilterHolder;

public class BasicFilter extends BaseFilter2 {
    /**
     * Caps the cache at five thread names; a sixth evicts the least recently used filter, which
     * that thread's next call rebuilds and re-inits.
     */
    final private static LruCache<String, BasicFilter> instanceCache = new LruCache<>(5);

    public BasicFilter(Resources res, Context context) {
        super(res, "basic.glsl", context);
    }

    // One cached instance per thread name
    public static BasicFilter getInstance(Resources res, Context context) {
        BasicFilter basicFilter = instanceCache.get(Thread.currentThread().getName());
        if (basicFilter == null) {
            basicFilter = new BasicFilter(res, context);
            basicFilter.init();
            instanceCache.put(Thread.currentThread().getName(), basicFilter);
        }

        basicFilter.setContext(context);
        basicFilter.attach(FilterHolder.get());
        return basicFilter;
    }

    public static void clearCache(){
        instanceCache.evictAll();
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    @Override
    protected void onSetup() {
    }
}
