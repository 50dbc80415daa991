/*
 * Callbacks that report a USB link's connect, disconnect and refused permission.
 */
package com.velveria.pclinklibrary.connection;

public interface ITD4143Conn {
    void didConnect();
    void didDisconnect();
    void cancelPermission();
}
