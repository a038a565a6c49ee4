/*
 * Callbacks a user list implements: a full refresh, adding one user entry, and adding entries for
 * a given user.
 */
package com.galtatix.homecloud.network;

public interface InterfaceFreshUsers_Start {
    public void refreshUsers();
    public void addItem(String iconPath, String userName, String groupName, long ip, int sendCount);
    public void addItems(String fromUser);

}
