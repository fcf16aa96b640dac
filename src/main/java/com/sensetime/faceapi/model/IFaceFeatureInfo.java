/*
 * Exposes a face's feature bytes and a settable integer group id.
 */
package com.sensetime.faceapi.model;

public interface IFaceFeatureInfo {

	public byte[] getFeature();
	
	public int getGroupId();
	
	public void setGroupId(int groupId);
	
}
