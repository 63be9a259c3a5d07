// Stand-in for the update SDK's listener (an outside service, not rebuilt).
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
