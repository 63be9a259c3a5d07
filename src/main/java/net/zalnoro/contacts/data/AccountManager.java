/*
 * Holds one process-wide list of Company accounts behind a lazily created singleton; setAccounts
 * refills that same list in place, so a reference obtained from getAccounts sees later
 * replacements.
 */
package net.zalnoro.contacts.data;

import java.util.ArrayList;
import java.util.List;

import net.zalnoro.contacts.bean.Company;

public class AccountManager {
    private static AccountManager mInstance = null;
    
    /**
     * Null until the first setAccounts call.
     */
    private List<Company> mAccounts;
    
    private AccountManager() {
    }
    
    public synchronized static AccountManager getInstance() {
        if (mInstance == null)
            mInstance = new AccountManager();
        return mInstance;
    }
    
    public void setAccounts(List<Company> accounts) {
        if (mAccounts != null) {
            mAccounts.clear();
        } else {
            mAccounts = new ArrayList<Company>();
        }
        mAccounts.addAll(accounts);
    }
    
    public List<Company> getAccounts() {
        return mAccounts;
    }
}
