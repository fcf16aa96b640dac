// Image in ION memory, passed to the picture processing service.
package com.ixlalor.camera.next.media;

parcelable IONImage;
