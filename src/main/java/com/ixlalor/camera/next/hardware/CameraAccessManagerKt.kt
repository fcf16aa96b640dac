package com.ixlalor.camera.next.hardware
