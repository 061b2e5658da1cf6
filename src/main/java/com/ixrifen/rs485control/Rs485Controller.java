/*
 * Builds fixed-length pan, tilt, stop and light command frames for a serial-attached device and
 * passes them to a native library through JNI. There are two frame formats. Type D is a sync byte,
 * the address, four command bytes and an additive checksum, 7 bytes in all. Type P is a start
 * byte, the address, four command bytes, an end byte and an XOR checksum, 8 bytes in all.
 * yuntaiControllerOpen records the format, and each public command method dispatches on it to a
 * private builder that reads the shared addrCode, fills a ByteBuffer, appends the checksum and
 * sends the backing array through the native write.
 */
package com.ixrifen.rs485control;

import java.nio.ByteBuffer;

/**
 * Rs485 controller class.
 */
public class Rs485Controller {
    static {
        // Runs once when the class is initialized; if the library cannot be loaded this throws
        // UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("rs485Controller");
    }

    private native int rs485ControllerOpen(byte pelcoType);

    /**
     * The builders always pass the matching frame-length constant, so cmdLength equals the array
     * length they send.
     */
    private native int rs485ControllerWrite(byte[] cmdBuff, int cmdLength);

    private native int rs485ControllerClose();

    public static final byte PELCO_TYPE_D = 0; // type D
    public static final byte PELCO_TYPE_P = 1; // type P

    /**
     * Type P layout: byte 0 start, 1 address, 2 to 5 command and data, 6 end, 7 checksum.
     */
    public static final int PELCO_P_CMD_LEN = 8; // type P cmd length
    /**
     * Type D layout: byte 0 sync, 1 address, 2 to 5 command and data, 6 checksum, with no end
     * byte.
     */
    public static final int PELCO_D_CMD_LEN = 7; // type D cmd length
    public static final byte PELCO_P_CMD_STX = (byte)0xA0; // type P cmd start
    public static final byte PELCO_P_CMD_ETX = (byte)0xAF; // type P cmd end
    public static final byte PELCO_D_CMD_SYNC_WORD = (byte)0xFF; // type D cmd sync word

    public byte addrCode = 1; // 设备地址码
    /**
     * Selects the frame format for every command method; stays type D until yuntaiControllerOpen
     * stores another value.
     */
    public int pelcoProtocolType = PELCO_TYPE_D;

    public int yuntaiControllerOpen(int pelcoType) {
        // Stored before the native open and kept whatever that call returns. A value other than 0
        // or 1, such as 2, still reaches the native side, but later command methods then return -1
        // without writing anything.
        pelcoProtocolType = pelcoType;
        return rs485ControllerOpen((byte) pelcoType);
    }

    /**
     * Sends the caller's bytes unchanged: no address, framing or checksum is added, so cmdBuff
     * must already hold a complete frame.
     */
    public int yuntaiControllerWrite(byte[] cmdBuff, int cmdLength) {
        return rs485ControllerWrite(cmdBuff, cmdLength);
    }

    public int yuntaiControllerClose() {
        return rs485ControllerClose();
    }

    /**
     * Returns -1 for an unknown protocol type and otherwise the native write result; the other
     * public command methods follow the same dispatch.
     */
    public int tiltUp(int speed) {
        switch (pelcoProtocolType) {
            case PELCO_TYPE_D:
                return rs485TiltUp_D(speed);
            case PELCO_TYPE_P:
                return rs485TiltUp_P(speed);
            default:
                return -1;
        }
    }

    public int tiltDown(int speed) {
        switch (pelcoProtocolType) {
            case PELCO_TYPE_D:
                return rs485TiltDown_D(speed);
            case PELCO_TYPE_P:
                return rs485TiltDown_P(speed);
            default:
                return -1;
        }
    }

    /**
     * Pan commands carry speed in byte 4, while tilt commands carry it in byte 5.
     */
    public int panLeft(int speed) {
        switch (pelcoProtocolType) {
            case PELCO_TYPE_D:
                return rs485PanLeft_D(speed);
            case PELCO_TYPE_P:
                return rs485PanLeft_P(speed);
            default:
                return -1;
        }
    }

    public int panRight(int speed) {
        switch (pelcoProtocolType) {
            case PELCO_TYPE_D:
                return rs485PanRight_D(speed);
            case PELCO_TYPE_P:
                return rs485PanRight_P(speed);
            default:
                return -1;
        }
    }

    /**
     * Takes no argument because the stop frames set all four command bytes to zero.
     */
    public int actionStop() {
        switch (pelcoProtocolType) {
            case PELCO_TYPE_D:
                return rs485ActionStop_D();
            case PELCO_TYPE_P:
                return rs485ActionStop_P();
            default:
                return -1;
        }
    }

    /**
     * brightness goes in the slot that tilt uses for speed, under command byte 0x09.
     */
    public int lightOn(int brightness) {
        switch (pelcoProtocolType) {
            case PELCO_TYPE_D:
                return rs485LightOn_D(brightness);
            case PELCO_TYPE_P:
                return rs485LightOn_P(brightness);
            default:
                return -1;
        }
    }

    private int getCrcCode_P(byte[] cmdBuff) {
        // Needs seven bytes because slots 0 to 6 are read; the builders pass eight-byte arrays.
        if (cmdBuff == null || cmdBuff.length < PELCO_P_CMD_LEN-1)
            return -1;

        // XOR of bytes 0 to 6, STX and ETX included. For address 1, tilt up at speed 0x20:
        // 0xA0 ^ 0x01 ^ 0x00 ^ 0x08 ^ 0x00 ^ 0x20 ^ 0xAF = 0x26.
        return (cmdBuff[0] ^ cmdBuff[1] ^ cmdBuff[2] ^ cmdBuff[3] ^ cmdBuff[4] ^ cmdBuff[5] ^ cmdBuff[6]);
    }

    private int getCrcCode_D(byte[] cmdBuff) {
        // Needs six bytes because index 5 is the last one read; the sync byte at index 0 is left
        // out of the sum.
        if (cmdBuff == null || cmdBuff.length < PELCO_D_CMD_LEN-1)
            return -1;

        // Adds signed bytes, so the sum and the % result can be negative, but the callers' cast to
        // byte keeps the low eight bits, which equal the unsigned sum mod 256. With address 1,
        // tilt up and speed 0xFF, this gives 1 + 0 + 8 + 0 + (-1) = 8, the same as 264 mod 256.
        return ((cmdBuff[1]+cmdBuff[2]+cmdBuff[3]+cmdBuff[4]+cmdBuff[5])%256);
    }

    /** type P */
    private int rs485TiltUp_P(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_P_CMD_LEN);
        cmdBuff.put(PELCO_P_CMD_STX);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x08);
        cmdBuff.put((byte)0x00);
        // (byte) keeps only the low eight bits, so speed 300 is sent as 0x2C.
        cmdBuff.put((byte)speed);
        cmdBuff.put(PELCO_P_CMD_ETX);

        // array() returns the whole backing array while the last slot is still 0; the checksum
        // reads only slots 0 to 6, so computing it before the final put gives the same result.
        byte crc = (byte) getCrcCode_P(cmdBuff.array());
        cmdBuff.put(crc);

        // array() is the same backing array the crc was put into, so the checksum goes out as byte
        // 7.
        return rs485ControllerWrite(cmdBuff.array(), PELCO_P_CMD_LEN);
    }

    /** type D */
    private int rs485TiltUp_D(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_D_CMD_LEN);
        cmdBuff.put(PELCO_D_CMD_SYNC_WORD);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x08);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)speed);

        // Computed while slot 6 is still zero, which the sum ignores. For address 1 and speed 0x20
        // this is 0x01 + 0x00 + 0x08 + 0x00 + 0x20 = 0x29.
        byte crc = (byte) getCrcCode_D(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_D_CMD_LEN);
    }

    /** type P */
    private int rs485TiltDown_P(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_P_CMD_LEN);
        cmdBuff.put(PELCO_P_CMD_STX);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        // 0x10 selects tilt down in both formats, against 0x08 for tilt up.
        cmdBuff.put((byte)0x10);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)speed);
        cmdBuff.put(PELCO_P_CMD_ETX);

        byte crc = (byte) getCrcCode_P(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_P_CMD_LEN);
    }

    /** type D */
    private int rs485TiltDown_D(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_D_CMD_LEN);
        cmdBuff.put(PELCO_D_CMD_SYNC_WORD);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x10);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)speed);

        byte crc = (byte) getCrcCode_D(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_D_CMD_LEN);
    }

    /** type P */
    private int rs485PanLeft_P(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_P_CMD_LEN);
        cmdBuff.put(PELCO_P_CMD_STX);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        // Pan left uses command 0x04, with speed in byte 4 and byte 5 zero.
        cmdBuff.put((byte)0x04);
        cmdBuff.put((byte)speed);
        cmdBuff.put((byte)0x00);
        cmdBuff.put(PELCO_P_CMD_ETX);

        byte crc = (byte) getCrcCode_P(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_P_CMD_LEN);
    }

    /** type D */
    private int rs485PanLeft_D(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_D_CMD_LEN);
        cmdBuff.put(PELCO_D_CMD_SYNC_WORD);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x04);
        cmdBuff.put((byte)speed);
        cmdBuff.put((byte)0x00);

        byte crc = (byte) getCrcCode_D(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_D_CMD_LEN);
    }

    /** type P */
    private int rs485PanRight_P(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_P_CMD_LEN);
        cmdBuff.put(PELCO_P_CMD_STX);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        // Same frame as pan left except for command byte 0x02.
        cmdBuff.put((byte)0x02);
        cmdBuff.put((byte)speed);
        cmdBuff.put((byte)0x00);
        cmdBuff.put(PELCO_P_CMD_ETX);

        byte crc = (byte) getCrcCode_P(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_P_CMD_LEN);
    }

    /** type D */
    private int rs485PanRight_D(int speed) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_D_CMD_LEN);
        cmdBuff.put(PELCO_D_CMD_SYNC_WORD);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x02);
        cmdBuff.put((byte)speed);
        cmdBuff.put((byte)0x00);

        byte crc = (byte) getCrcCode_D(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_D_CMD_LEN);
    }

    /** type P */
    private int rs485ActionStop_P() {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_P_CMD_LEN);
        cmdBuff.put(PELCO_P_CMD_STX);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x00);
        // With every command byte 0, the checksum is the address byte XOR 0x0F, for example 0x0E.
        cmdBuff.put((byte)0x00);
        cmdBuff.put(PELCO_P_CMD_ETX);

        byte crc = (byte) getCrcCode_P(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_P_CMD_LEN);
    }

    /** type D */
    private int rs485ActionStop_D() {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_D_CMD_LEN);
        cmdBuff.put(PELCO_D_CMD_SYNC_WORD);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x00);

        // With all command bytes zero the sum is just the address, so address 1 gives checksum
        // 0x01.
        byte crc = (byte) getCrcCode_D(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_D_CMD_LEN);
    }

    /** type P */
    private int rs485LightOn_P(int brightness) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_P_CMD_LEN);
        cmdBuff.put(PELCO_P_CMD_STX);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x09);
        cmdBuff.put((byte)0x00);
        // For address 1 and brightness 0x40 the XOR is 0xA0 ^ 0x01 ^ 0x00 ^ 0x09 ^ 0x00 ^ 0x40 ^
        // 0xAF = 0x47.
        cmdBuff.put((byte)brightness);
        cmdBuff.put(PELCO_P_CMD_ETX);

        byte crc = (byte) getCrcCode_P(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_P_CMD_LEN);
    }

    /** type D */
    private int rs485LightOn_D(int brightness) {
        ByteBuffer cmdBuff = ByteBuffer.allocate(PELCO_D_CMD_LEN);
        cmdBuff.put(PELCO_D_CMD_SYNC_WORD);
        cmdBuff.put(addrCode);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)0x09);
        cmdBuff.put((byte)0x00);
        cmdBuff.put((byte)brightness);

        // For address 1 and brightness 0x40 the sum is 0x01 + 0x00 + 0x09 + 0x00 + 0x40 = 0x4A.
        byte crc = (byte) getCrcCode_D(cmdBuff.array());
        cmdBuff.put(crc);

        return rs485ControllerWrite(cmdBuff.array(), PELCO_D_CMD_LEN);
    }
}
