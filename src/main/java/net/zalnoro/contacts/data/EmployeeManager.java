/*
 * Builds and serves the company directory. A Customer's departments and employees are merged with
 * per-employee preference records and indexed by department id, with key 0 holding everyone.
 * setCustomer and setPerferences each store their input and re-run merge with the other's last
 * value, so either may arrive first. The update methods change matching Employee objects in place,
 * and these are the same objects the customer's departments hold.
 */
package net.zalnoro.contacts.data;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.zalnoro.contacts.bean.Customer;
import net.zalnoro.contacts.bean.Department;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.Perference;

public class EmployeeManager {
    private static EmployeeManager mInstance = null;
    
    private Customer mCustomer;
    private SparseArray<Perference> mPerferences;
    
    /**
     * Maps a department id to that department's employee list; key 0 is the combined list built in
     * merge.
     */
    private SparseArray<List<Employee>> mEmployees = new SparseArray<List<Employee>>();
    private String mAvatarUrl;
    private String mSignature;
    
    /**
     * Orders by pinyin, ignoring case. A null employee or a null pinyin counts as an empty pinyin,
     * so those come first.
     */
    private Comparator<Employee> comparator = new Comparator<Employee>() {
        @Override
        public int compare(Employee l, Employee r) {
            String lp = (l == null || l.pinyin == null) ? "" : l.pinyin;
            String rp = (r == null || r.pinyin == null) ? "" : r.pinyin;
            return lp.compareToIgnoreCase(rp);
        }
    };
    
    private EmployeeManager() {
    }
    
    public synchronized static EmployeeManager getInstance() {
        if (mInstance == null)
            mInstance = new EmployeeManager();
        return mInstance;
    }
    
    public synchronized void setCustomer(Customer customer) {
        // Cleared first so departments missing from the new customer don't linger; a null customer
        // leaves the index empty.
        mEmployees.clear();
        merge(customer, mPerferences);
    }
    
    public synchronized void setPerferences(List<Perference> perferences) {
        // A later record with the same employeeId replaces an earlier one. A null list yields an
        // empty map, so the next merge sets every employee's perference to null. With no customer
        // yet, the map is only stored for the next setCustomer.
        SparseArray<Perference> perfs = new SparseArray<Perference>();
        if (perferences != null)
            for (Perference perference : perferences)
                perfs.put(perference.employeeId, perference);
        
        merge(mCustomer, perfs);
    }
    
    // who called this, should add synchronized before call
    private synchronized void merge(Customer customer, SparseArray<Perference> perferences) {
        mCustomer = customer;
        mPerferences = perferences;
        
        if (customer != null) {
            List<Employee> allEmployees = new ArrayList<Employee>();
            if (customer.departments != null && customer.departments.size() > 0) {
                for (Department department : customer.departments) {
                    if (department.employees != null && department.employees.size() > 0) {
                        // An employee with no record gets null here, overwriting any perference it
                        // had.
                        if (perferences != null)
                            for (Employee employee : department.employees)
                                employee.perference = perferences.get(employee.id);

                        // Department id 0 is skipped entirely: its employees are neither indexed
                        // nor added to the combined list, because key 0 holds that list.
                        if (department.id != 0) {
                            // Stores the department's own list, not a copy, so the sort below also
                            // reorders the employees held in customer.departments.
                            mEmployees.put(department.id, department.employees);
                            allEmployees.addAll(department.employees);
                        }
                    }
                }
            }
            
            if (customer.notInDeptEmployees != null && customer.notInDeptEmployees.size() > 0) {
                if (perferences != null)
                    for (Employee employee : customer.notInDeptEmployees)
                        employee.perference = perferences.get(employee.id);
                
                allEmployees.addAll(customer.notInDeptEmployees);
            }
            
            mEmployees.put(0, allEmployees);
            // Every list is sorted with the pinyin comparator, key 0 included; for example li,
            // Wang, zhang sort in that order.
            for (int i = 0; i < mEmployees.size(); i++)
                Collections.sort(mEmployees.valueAt(i), comparator);
        }
    }
    
    public synchronized void updateSignature(Employee employee, String signature) {
        mSignature = signature;
        
        if (mEmployees != null && employee != null) {
            // An employee with no dept is looked up in key 0's list, which holds everyone; the
            // updated objects are shared with that list either way.
            int deptId = employee.dept != null ? employee.dept.id : 0;
            List<Employee> employees = mEmployees.get(deptId);
            if (employees != null)
                for (Employee e : employees)
                    if (e.id == employee.id) {
                        if (e.perference == null)
                            e.perference = new Perference();
                        e.perference.signature = signature;
                    }
        }
    }
    
    public synchronized void updateAvatarUrl(Employee employee, String avatarUrl) {
        mAvatarUrl = avatarUrl;
        
        // Matching entries get the avaterUrl already set on the passed employee; the avatarUrl
        // argument is only kept in mAvatarUrl.
        if (mEmployees != null && employee != null) {
            int deptId = employee.dept != null ? employee.dept.id : 0;
            List<Employee> employees = mEmployees.get(deptId);
            if (employees != null)
                for (Employee e : employees)
                    if (e.id == employee.id)
                        e.avaterUrl = employee.avaterUrl;
        }
    }
    
    /**
     * Case-insensitive substring filter over name, code, pinyin, mobile and, when present,
     * emergency; for example "zh" matches pinyin "Zhang". Name, code, pinyin and mobile are read
     * without null checks. A null or empty expression returns the stored list itself.
     */
    public List<Employee> getEmployees(int deptId, String express) {
        List<Employee> employees = getEmployees(deptId);
        if (employees == null)
            return null;
        
        if (express == null || express.equals(""))
            return employees;
        
        express = express.toLowerCase();
        List<Employee> result = new ArrayList<Employee>();
        for (Employee employee : employees)
            if (employee.name.toLowerCase().contains(express)
                    || employee.code.toLowerCase().contains(express)
                    || employee.pinyin.toLowerCase().contains(express)
                    || employee.mobile.toLowerCase().contains(express)
                    || (employee.emergency != null && employee.emergency.toLowerCase().contains(express)))
                result.add(employee);
        return result;
        
    }
    
    public List<Employee> getEmployees(int deptId) {
        return mEmployees.get(deptId);
    }
    
    public List<Department> getDepartments() {
        return mCustomer != null && mCustomer.departments != null ? mCustomer.departments : null;
    }
    
    /**
     * Scans every list, key 0 included, and returns the first object whose id matches the
     * logged-in id.
     */
    public synchronized Employee getEmployee() {
        int employeeId = CommonData.getInstance().getLoginEmployeeId();
        
        if (mEmployees == null || employeeId == 0)
            return null;
        
        for (int i = 0; i < mEmployees.size(); i++) {
            List<Employee> employees = mEmployees.valueAt(i);
            for (Employee employee : employees)
                if (employee.id == employeeId)
                    return employee;
        }
        return null;
    }
}
