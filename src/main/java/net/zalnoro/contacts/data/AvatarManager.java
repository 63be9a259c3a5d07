/*
 * Lazily created singleton that maps employee ids to avatar URL strings in a SparseArray, read
 * through getAvatar.
 */
package net.zalnoro.contacts.data;

import android.util.SparseArray;

public class AvatarManager {
    private static AvatarManager mInstance = null;
    
    private SparseArray<String> mAvatars = new SparseArray<String>();
    
    private AvatarManager() {
    }
    
    public synchronized static AvatarManager getInstance() {
        if (mInstance == null)
            mInstance = new AvatarManager();
        return mInstance;
    }
    
    public String getAvatar(int employeeId) {
        // Returns null for an id with no stored URL, as SparseArray.get does.
        return mAvatars.get(employeeId);
    }
    
    public void joinAvatar(int employeeId, String avatarUrl) {
    }
}
