/*
 * Describes one change to the members of a client's family account in a fixed form. The
 * constructor is private, so each request comes from one of the three static factories, which set
 * the action string and fill only the fields that action uses. The isAddAction, isEditAction and
 * isDeleteAction checks compare that string against the same constants, and isCorrect tells
 * whether the request holds what its action needs.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.internal;

import android.text.TextUtils;

/**
 * Adding, editing or removing a member of the client's family account (change_employee).
 */
public class ChangeEmployeeRequest {
    /**
     * These strings are stored in the action field and matched by the action checks, so changing
     * one changes both what is sent and what is recognised.
     */
    private static final String ADD = "add";
    private static final String EDIT = "edit";
    private static final String DELETE = "delete";

    private final int clientId;
    private final String action;
    private final int employeeId;
    private final String name;
    private final String phone;

    private ChangeEmployeeRequest(int clientId, String action, int employeeId, String name, String phone) {
        this.clientId = clientId;
        this.action = action;
        this.employeeId = employeeId;
        this.name = name;
        this.phone = phone;
    }

    /**
     * A new member has no id yet, so employeeId is 0, and isCorrect checks only the phone.
     */
    public static ChangeEmployeeRequest getForEmployeeCreate(int clientId, String name, String phone) {
        return new ChangeEmployeeRequest(clientId, ADD, 0, name, phone);
    }

    public static ChangeEmployeeRequest getForEmployeeEdit(int clientId, int employeeId, String name, String phone) {
        return new ChangeEmployeeRequest(clientId, EDIT, employeeId, name, phone);
    }

    public static ChangeEmployeeRequest getForEmployeeDelete(int clientId, int employeeId) {
        // A removal carries no name or phone; both stay null.
        return new ChangeEmployeeRequest(clientId, DELETE, employeeId, null, null);
    }

    public int getClientId() {
        return clientId;
    }

    public String getAction() {
        return action;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isAddAction() {
        return ADD.equals(action);
    }

    public boolean isEditAction() {
        return EDIT.equals(action);
    }

    public boolean isDeleteAction() {
        return DELETE.equals(action);
    }

    /** An addition needs a phone; an edit or removal needs the employee. */
    public boolean isCorrect() {
        // For example, add with phone "" fails, and add with a phone passes whatever the id. Edit
        // or delete with employeeId 0 fails, since the factories pass the id through unchecked.
        if (isAddAction()) return !TextUtils.isEmpty(phone);
        return employeeId > 0;
    }

    @Override
    public String toString() {
        // The name and phone are left out of this text.
        return "ChangeEmployeeRequest{client=" + clientId + ", action=" + action + ", employee=" + employeeId + "}";
    }
}
