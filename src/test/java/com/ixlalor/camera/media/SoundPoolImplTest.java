package com.ixlalor.camera.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import com.ixlalor.base.GlobalContext;
import com.ixlalor.base.Handle;
import com.ixlalor.camera.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The app's sound pool with sounds of two stream types: each type has a system pool of its own, and
 * each system pool numbers its sounds from 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundPoolImplTest.RecordingSoundPool.class)
public class SoundPoolImplTest {

    /**
     * A sound played while it loads plays once its own system pool reports it loaded, though a sound
     * of another stream type has the same sound ID in its pool.
     */
    @Test
    public void soundOfOneStreamTypePlaysWhenLoadedBesideAnotherType() {
        GlobalContext app = GlobalContext.current();
        SoundPool soundPool = app.findComponent(SoundPool.class);
        Handle timer = soundPool.load(app, R.raw.camera_timer, AudioManager.STREAM_SYSTEM_ENFORCED, 0);
        soundPool.load(app, R.raw.record_end, AudioManager.STREAM_MUSIC, 0);
        soundPool.play(timer, 0);

        ShadowSoundPool timerPool = shadowOf(RecordingSoundPool.created.get(0));
        timerPool.notifyResourceLoaded(R.raw.camera_timer, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timer sound not played", timerPool.wasResourcePlayed(R.raw.camera_timer));
    }

    /** Robolectric's sound pool, keeping each system pool that gets a load listener. */
    @Implements(android.media.SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {

        /** System pools in the order they got their listener. */
        static final List<android.media.SoundPool> created = new ArrayList<>();

        @RealObject
        private android.media.SoundPool pool;

        @Implementation
        @Override
        protected void setOnLoadCompleteListener(android.media.SoundPool.OnLoadCompleteListener listener) {
            super.setOnLoadCompleteListener(listener);
            created.add(pool);
        }
    }
}
