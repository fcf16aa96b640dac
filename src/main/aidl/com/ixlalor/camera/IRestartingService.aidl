// Interface of RestartingService: restarts an activity with the given Intent once the process
// behind deathNotifier has died.
package com.ixlalor.camera;

import android.content.Intent;

interface IRestartingService {
	boolean restartActivity(in Intent intent, IBinder deathNotifier, int flags);
}
