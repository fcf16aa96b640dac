package com.ixlalor.camera.next.media
