/*
 * Subclasses supply connect, disconnect, send and receive, and sendAndReceive drives them as one
 * request/reply exchange with retries. The timing fields are settings that subclasses read through
 * getters. The reply length comes from the request's command byte, so callers never pass it.
 */
package com.velveria.pclinklibrary.connection;

import com.velveria.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.velveria.pclinklibrary.util.LogUtil;

/**
 * What every meter connection shares: its timing settings and one request/reply exchange built
 * on the subclass's send and receive.
 */
public abstract class AbstractConnection {

    private int txOneByteDelayInMillis;
    private int txCommandDelayInMillis;
    /**
     * This is the deadline for each attempt, so a silent meter costs up to (retryTimes + 1) times
     * this before ExceedRetryTimesException is thrown.
     */
    private int rxTimeoutInMillis;
    private int retryTimes;

    public abstract void connect();

    public abstract void disconnect();

    public abstract void send(int[] txCmd);

    /**
     * Returns the reply of exactly rxCmdLength values, or null when none came within the receive
     * timeout.
     */
    public abstract int[] receive(int rxCmdLength);

    public abstract int[] receive2(int rxCmdLength);

    /**
     * Sends the request and returns its reply. While no reply comes the request is sent again, up
     * to retryTimes more times, then ExceedRetryTimesException is thrown.
     */
    public int[] sendAndReceive(final int[] txCmd) {
        final int rxCmdLength = getRxCmdLength(txCmd);
        // The bound is inclusive: retryTimes 2 gives i = 0, 1, 2, which is three sends, and the
        // default of 0 gives one.
        for (int i = 0; i <= this.retryTimes; i++) {
            this.send(txCmd);
            final int[] rxCmd = this.receive(rxCmdLength);
            // A null reply means a timeout or a read failure. Both lead to a resend; in
            // AndroidBluetoothConnection a lost link then surfaces as
            // NotConnectSerialPortException from send().
            if (rxCmd != null) {
                return rxCmd;
            }
            LogUtil.debug(AbstractConnection.class, "no reply, retry " + (i + 1) + " of " + this.retryTimes);
        }
        throw new ExceedRetryTimesException();
    }

    /**
     * Most replies have 8 bytes. 0x84, 0x86 and 0x87 replies have 22, a 0x16 reply has 134, and a
     * 0x71 reply carries the weighing in bytes 2 to 25 before its trailer and checksum.
     */
    private static int getRxCmdLength(final int[] txCmd) {
        // Index 1 holds the command code, so a request shorter than two values throws
        // ArrayIndexOutOfBoundsException; codes not listed here, such as 0x25 or 0x26, expect 8.
        switch (txCmd[1]) {
        case 0x84:
        case 0x86:
        case 0x87:
            return 22;
        case 0x16:
            return 134;
        case 0x71:
            return 28;
        default:
            return 8;
        }
    }

    public int getTxOneByteDelayInMillis() {
        return txOneByteDelayInMillis;
    }

    public void setTxOneByteDelayInMillis(final int txOneByteDelayInMillis) {
        this.txOneByteDelayInMillis = txOneByteDelayInMillis;
    }

    public int getTxCommandDelayInMillis() {
        return txCommandDelayInMillis;
    }

    public void setTxCommandDelayInMillis(final int txCommandDelayInMillis) {
        this.txCommandDelayInMillis = txCommandDelayInMillis;
    }

    public int getRxTimeoutInMillis() {
        return rxTimeoutInMillis;
    }

    public void setRxTimeoutInMillis(final int rxTimeoutInMillis) {
        this.rxTimeoutInMillis = rxTimeoutInMillis;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(final int retryTimes) {
        this.retryTimes = retryTimes;
    }
}
