// Image in shared memory, passed to and from the picture processing service.
package com.ixlalor.camera.next.media;

parcelable SharedMemoryImage;
