// Stand-in for the update SDK's answer (an outside service, not rebuilt): the newer version.
package com.umeng.update;

public class UpdateResponse {
	public final int versionCode;
	public final String version;

	public UpdateResponse(int versionCode, String version) {
		this.versionCode = versionCode;
		this.version = version;
	}
}
