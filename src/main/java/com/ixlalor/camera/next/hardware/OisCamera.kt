/*
 * Declares a camera capability that adds no members beyond SimpleFeatureCamera.
 */
package com.ixlalor.camera.next.hardware

interface OisCamera : SimpleFeatureCamera
