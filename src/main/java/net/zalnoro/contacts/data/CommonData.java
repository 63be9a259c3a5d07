/*
 * Process-wide singleton through which screens share state. Each screen registers its Handler here
 * so that other components can post messages to it, and the class also keeps a slide flag and the
 * logged-in employee id. Every handler is null until its setter runs. Callers such as the about
 * screen use the main handler directly, so it must be registered before they post. Setting a
 * handler again replaces the previous one.
 */
package net.zalnoro.contacts.data;

import android.os.Handler;

public class CommonData {
    private static CommonData mInstance = null;
    
    private boolean canSlide;
    
    /**
     * Receives most menu and navigation messages, for example the category menu's department and
     * settings selections.
     */
    private Handler mMainHandler;
    private Handler mCategoryHandler;
    private Handler mContactHandler;
    private Handler mSwitchHandler;
    private Handler mApplyHandler;

    private Handler mHelpFragmentHandler;
    
    private Handler mAuditHandler;
    /**
     * Zero means no employee is logged in; EmployeeManager.getEmployee returns null in that case.
     */
    private int loginEmployeeId = 0;
    private CommonData() {
    }
    
    /**
     * Synchronized so that two threads can't both see null and create separate instances.
     */
    public synchronized static CommonData getInstance() {
        if (mInstance == null)
            mInstance = new CommonData();
        return mInstance;
    }
    
    public Handler getMainHandler() {
        return mMainHandler;
    }
    
    public void setMainHandler(Handler handler) {
        mMainHandler = handler;
    }

    public Handler getAuditHandler() {
        return mAuditHandler;
    }

    public void setAuditHandler(Handler handler) {
        mAuditHandler = handler;
    }
    
    public Handler getCategoryHandler() {
        return mCategoryHandler;
    }
    
    public void setCategoryHandler(Handler handler) {
        mCategoryHandler = handler;
    }
    
    public Handler getContactHandler() {
        return mContactHandler;
    }
    
    public void setContactHandler(Handler handler) {
        mContactHandler = handler;
    }

    public Handler getHelpFragmentHandler() {
        return mHelpFragmentHandler;
    }

    public void setHelpFragmentHandler(Handler handler) {
        mHelpFragmentHandler = handler;
    }

    public void setSwitchHandler(Handler handler) {
        mSwitchHandler = handler;
    }

    public Handler getSwitchHandler() {
        return mSwitchHandler;
    }
    
    public void setApplyHandler(Handler handler) {
        mApplyHandler = handler;
    }
    
    public Handler getApplyHandler() {
        return mApplyHandler;
    }
    
    public boolean isCanSlide() {
        return canSlide;
    }

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    public void setLoginEmployeeId(int loginEmployeeId) {
        this.loginEmployeeId = loginEmployeeId;
    }

    public int getLoginEmployeeId() {
        return loginEmployeeId;
    }
}
