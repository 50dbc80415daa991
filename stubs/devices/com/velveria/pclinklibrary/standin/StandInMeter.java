/*
 * Stand-in for a meter (a device, which is not rebuilt here). It reads requests from a plain input
 * and answers them on a plain output from the model, users, clock, serial number, firmware date and
 * records it holds, encoded the way the library's MeterCmdService decodes them, each reply ending
 * with 0xA5 and its one-byte checksum. A request with a bad checksum, and 0x50 (turn off), get no
 * answer. Tests and the README example put it on the far end of a Bluetooth socket or USB device.
 */
package com.velveria.pclinklibrary.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInMeter {

    private final int projectCode;
    private final boolean projectCodeByCmd22;
    private final int users;
    private final Map<Integer, List<int[][]>> records = new HashMap<>();
    private final List<int[]> weighings = new ArrayList<>();
    private Date clock;
    private String serialNumber = "0000000000000000";
    private Date firmwareDate;
    private int maskVersion;
    private int firmwareVersion;
    private volatile int corruptedCommand = -1;
    private volatile boolean off;

    /**
     * projectCode is 4 hex digits; users is what byte 5 of the 0x24 reply says (0, 1, 2 or 4). A
     * projectCodeByCmd22 meter reports "00" in its 0x24 reply and its project code in its 0x22
     * reply.
     */
    public StandInMeter(String projectCode, int users, boolean projectCodeByCmd22) {
        this.projectCode = Integer.parseInt(projectCode, 16);
        this.users = users;
        this.projectCodeByCmd22 = projectCodeByCmd22;
        this.clock = new Date();
        this.firmwareDate = clock;
    }

    public synchronized void setClock(Date clock) {
        this.clock = clock;
    }

    public synchronized Date getClock() {
        return clock;
    }

    /** 16 hex digits. */
    public synchronized void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public synchronized void setFirmware(Date date, int maskVersion, int firmwareVersion) {
        this.firmwareDate = date;
        this.maskVersion = maskVersion;
        this.firmwareVersion = firmwareVersion;
    }

    /** The replies to this command code get a wrong checksum, as a noisy link would give. */
    public void corruptRepliesTo(int command) {
        this.corruptedCommand = command;
    }

    /** True after a 0x50 request, until a 0x22 wakes the meter. */
    public boolean isOff() {
        return off;
    }

    public synchronized int recordCount(int user) {
        return recordsOf(user).size();
    }

    /** type: 0 General, 1 AC, 2 PC, 3 QC. */
    public synchronized void addGlucose(int user, Date time, int value, int type, int codeNo, int ambient) {
        int[] date = packDate(time);
        recordsOf(user).add(new int[][] {
                frame(0x25, date[0], date[1], date[2], date[3]),
                frame(0x26, value & 0xFF, value >> 8, ambient, (type << 6) | codeNo) });
    }

    /** Byte 4 bit 7 marks a pressure record, for meters that keep both kinds. */
    public synchronized void addPressure(int user, Date time, int systolic, int diastolic, int map, int pulse,
            boolean arrhythmia) {
        int[] date = packDate(time);
        recordsOf(user).add(new int[][] {
                frame(0x25, date[0], date[1], 0x80 | (arrhythmia ? 0x40 : 0) | date[2], date[3]),
                frame(0x26, systolic, map, diastolic, pulse) });
    }

    /** Temperatures in tenths of a degree; objectType 0 ear, 1 forehead. */
    public synchronized void addTemperature(int user, Date time, int objectType, int objectTenths, int ambientTenths) {
        int[] date = packDate(time);
        recordsOf(user).add(new int[][] {
                frame(0x25, date[0], date[1], (objectType << 6) | date[2], date[3]),
                frame(0x26, objectTenths & 0xFF, objectTenths >> 8, ambientTenths & 0xFF, ambientTenths >> 8) });
    }

    /** A weighing, read with 0x71. Weight, BMI and fat in tenths; gender 0 female, 1 male. */
    public synchronized void addWeight(Date time, int code, int gender, int height, int age, int weightTenths,
            int bmiTenths, int bmr, int bfTenths) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int[] body = new int[25];
        body[0] = 0x71;
        body[3] = c.get(Calendar.YEAR) - 2000;
        body[4] = c.get(Calendar.MONTH) + 1;
        body[5] = c.get(Calendar.DATE);
        body[6] = c.get(Calendar.HOUR_OF_DAY);
        body[7] = c.get(Calendar.MINUTE);
        body[8] = code;
        body[9] = gender;
        body[10] = height;
        body[13] = age;
        int[][] bigEndian = { { 15, weightTenths }, { 19, bmiTenths }, { 21, bmr }, { 23, bfTenths } };
        for (int[] field : bigEndian) {
            body[field[0]] = field[1] >> 8;
            body[field[0] + 1] = field[1] & 0xFF;
        }
        weighings.add(frame(body));
    }

    /** Serves on its own thread until the input ends. */
    public Thread start(final InputStream fromHost, final OutputStream toHost) {
        Thread thread = new Thread("stand-in meter") {
            @Override
            public void run() {
                try {
                    serve(fromHost, toHost);
                } catch (IOException e) {
                    // the host closed the link
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public void serve(InputStream fromHost, OutputStream toHost) throws IOException {
        while (true) {
            int first = fromHost.read();
            if (first < 0) {
                return;
            }
            if (first != 0x51) {
                continue;
            }
            int cmd = fromHost.read();
            if (cmd < 0) {
                return;
            }
            int[] request = new int[requestLength(cmd)];
            request[0] = 0x51;
            request[1] = cmd;
            for (int i = 2; i < request.length; i++) {
                request[i] = fromHost.read();
                if (request[i] < 0) {
                    return;
                }
            }
            int sum = 0;
            for (int i = 0; i < request.length - 1; i++) {
                sum += request[i];
            }
            if ((sum & 0xFF) != request[request.length - 1]) {
                continue;
            }
            int[] reply = answer(request);
            if (reply != null) {
                if (request[1] == corruptedCommand) {
                    reply[reply.length - 1] ^= 0xFF;
                }
                for (int b : reply) {
                    toHost.write(b);
                }
                toHost.flush();
            }
        }
    }

    private static int requestLength(int cmd) {
        switch (cmd) {
        case 0x71:
            return 7;
        case 0x72:
            return 12;
        case 0x84:
        case 0x86:
        case 0x87:
            return 22;
        case 0x16:
            return 134;
        default:
            return 8;
        }
    }

    private synchronized int[] answer(int[] request) {
        int cmd = request[1];
        if (cmd == 0x50) {
            off = true;
            return null;
        }
        switch (cmd) {
        case 0x22:
            off = false;
            if (request[2] == 0x02) {
                return frame(0x22, 0, 0, projectCode & 0xFF, projectCode >> 8);
            }
            return frame(0x22, 0, 0, 0, 0);
        case 0x23: {
            int[] date = packDate(clock);
            return frame(0x23, date[0], date[1], date[2], date[3]);
        }
        case 0x24: {
            int code = projectCodeByCmd22 ? 0 : projectCode;
            return frame(0x24, code & 0xFF, code >> 8, 1, users);
        }
        case 0x25:
        case 0x26: {
            List<int[][]> list = recordsOf(request[5]);
            int index = request[2] | (request[3] << 8);
            if (index >= list.size()) {
                return frame(cmd, 0, 0, 0, 0);
            }
            return list.get(index)[cmd - 0x25].clone();
        }
        case 0x27:
        case 0x28: {
            int from = cmd == 0x28 ? 0 : 8;
            int[] body = { cmd, 0, 0, 0, 0 };
            for (int i = 0; i < 4; i++) {
                body[4 - i] = Integer.parseInt(serialNumber.substring(from + 2 * i, from + 2 * i + 2), 16);
            }
            return frame(body);
        }
        case 0x29: {
            int[] date = packDate(firmwareDate);
            return frame(0x29, date[0], date[1], maskVersion, firmwareVersion);
        }
        case 0x2B: {
            int count = recordsOf(request[2]).size();
            int newest = Math.max(count - 1, 0);
            return frame(0x2B, count & 0xFF, count >> 8, newest & 0xFF, newest >> 8);
        }
        case 0x33: {
            int day = request[2] & 0x1F;
            int month = (request[2] >> 5) + ((request[3] & 0x01) << 3);
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set((request[3] >> 1) + 2000, month - 1, day, request[5], request[4]);
            clock = c.getTime();
            return frame(0x33, 0, 0, 0, 0);
        }
        case 0x52:
            if (request[2] == 5) {
                records.clear();
            } else {
                recordsOf(request[2]).clear();
            }
            return frame(0x52, 0, 0, 0, 0);
        case 0x71: {
            int index = request[3] | (request[4] << 8);
            return index < weighings.size() ? weighings.get(index).clone() : null;
        }
        case 0xBA:
            return frame(0xBA, 0, 0, 0, 0);
        default:
            return null;
        }
    }

    /** User 0, the current user, is user 1. */
    private List<int[][]> recordsOf(int user) {
        int key = user == 0 ? 1 : user;
        List<int[][]> list = records.get(key);
        if (list == null) {
            list = new ArrayList<>();
            records.put(key, list);
        }
        return list;
    }

    /**
     * Date and time in the 0x23/0x25 layout: day and the low 3 month bits, then year since 2000
     * and the top month bit, then minute and hour.
     */
    private static int[] packDate(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int month = c.get(Calendar.MONTH) + 1;
        return new int[] { ((month & 0x07) << 5) | c.get(Calendar.DATE),
                ((c.get(Calendar.YEAR) - 2000) << 1) | (month >> 3), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY) };
    }

    /** A reply as the meter sends it: 0x51, the body (command code first), 0xA5 and the checksum. */
    public static int[] frame(int... body) {
        int[] frame = new int[body.length + 3];
        frame[0] = 0x51;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 2] = 0xA5;
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = sum & 0xFF;
        return frame;
    }
}
