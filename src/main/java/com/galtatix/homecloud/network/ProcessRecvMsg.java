/*
 * Declares an empty public class with no members.
 */
package com.galtatix.homecloud.network;

public class ProcessRecvMsg {
}
