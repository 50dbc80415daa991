package com.velveria.pclinklibrary.connection;

/**
 * Marks the connections that run over a USB-serial link (PL2303Connection, TD4143Connection).
 */
public interface IPL2303Connection {
}
