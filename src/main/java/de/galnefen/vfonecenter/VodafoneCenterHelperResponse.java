/*
 * Callback through which the helper hands back an instance holding freshly parsed values.
 */
package de.galnefen.vfonecenter;

public interface VodafoneCenterHelperResponse {
	void onVodafoneCenterHelperReady(VodafoneCenterHelper vcenter);
}
