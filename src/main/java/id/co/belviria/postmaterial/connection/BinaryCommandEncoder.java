/*
 * Builds byte frames for a binary command channel, one static method per message, each returning a
 * new array. Every method follows the same steps. It allocates a ByteBuffer one byte larger than
 * the length value and writes that length as one byte, then a command code. Most frames then carry
 * a flag byte, some add a big-endian short string length with the string bytes, and a few add a
 * trailing byte from the caller. The methods share no state, so they can be called in any order
 * and from any thread.
 */
package id.co.belviria.postmaterial.connection;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Frames: [length byte][command code][flag][optional short string length + bytes][optional trailing byte]
class BinaryCommandEncoder {
    /**
     * Writes code 2 and uses the caller's index as the flag byte, then the string, with no
     * trailing byte. The length value is therefore the string length plus 4 (code, flag and the
     * two-byte string length). For value "AB" and index 3 the result is the seven bytes 6, 2, 3,
     * 0, 2, 'A', 'B'.
     */
    static byte[] encodeIndexedString(String value, int index) {
        byte[] array = null;
        ByteBuffer bb = null;
        // The length counts every byte after the length byte itself, and the allocation adds one
        // for the length byte. A null value throws NullPointerException here, before any buffer
        // exists.
        int length = value.length() + 4;
        bb = ByteBuffer.allocate(length + 1);
        // byteValue keeps only the low eight bits, so a length above 255 wraps and one above 127
        // reads as negative as a Java byte. A 300-character value gives 304, which is written as
        // 48.
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(index).byteValue());
        // ByteBuffer defaults to big-endian order, so the high byte of the string length goes
        // first; the cast keeps only the low 16 bits.
        bb.putShort((short)value.length());
        // getBytes uses the platform default charset while both length fields count chars, so they
        // agree only when each character encodes to one byte. If the bytes outnumber the chars,
        // put runs past the allocation and throws BufferOverflowException.
        bb.put(value.getBytes());
        ((Buffer) bb).flip();
        // array() returns the whole backing array whatever the position, so the result is exactly
        // the allocated size. The flip above is called through Buffer because ByteBuffer overrides
        // flip with a covariant return from Java 9 on; going through Buffer links against a method
        // that also exists on Java 8.
        array = bb.array();
        return array;
    }

    /**
     * A two-byte frame: a length of 1, then a second byte of 1. encodeStatusOff differs only in
     * that second byte being 0.
     */
    static byte[] encodeStatusOn() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(2);
        bb.put(Integer.valueOf(1).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    /**
     * The only public encoder here. It writes code 9 with the flag fixed at 1, then the string,
     * then a trailing byte taken from flags, so the length is the string length plus 5. For "XY"
     * and flags 4 the bytes are 7, 9, 1, 0, 2, 'X', 'Y', 4.
     */
    public static byte[] encodeNamedCommand(String param, int flags) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = param.length() + 5;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(9).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        bb.putShort((short)param.length());
        bb.put(param.getBytes());
        // Only the low eight bits of flags are written, so 260 is sent as 4.
        bb.put(Integer.valueOf(flags).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeStatusOff() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(2);
        bb.put(Integer.valueOf(1).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    /**
     * Same layout as encodeNamedCommand, but with code 18 and flag 0. encodeCommand18Flagged
     * writes the same bytes with flag 1, and the two Command19 methods do the same with code 19.
     */
    static byte[] encodeCommand18(String command, int id) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 5;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(18).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        // id is cut to its low byte, so ids 0 and 256 produce identical frames.
        bb.put(Integer.valueOf(id).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeCommand19(String command, int id) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 5;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(19).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        bb.put(Integer.valueOf(id).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    /**
     * A three-byte frame: length 2, a command code, then a flag that is 1 for the On methods and 0
     * for the Off methods. Codes 6, 8, 9, 13, 14 and 15 each have both an On and an Off variant.
     */
    static byte[] encodeQuery15On() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(15).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery13On() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(13).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery6On() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(6).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery9On() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(9).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery8Off() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(8).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery14Off() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(14).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery15Off() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(15).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery13Off() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(13).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery6Off() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(6).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery9Off() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(9).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    /**
     * A two-byte frame with length 1 and code 34 and no flag byte; encodeQuery7 and encodeQuery33
     * have the same shape.
     */
    static byte[] encodeQuery34() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(2);
        bb.put(Integer.valueOf(1).byteValue());
        bb.put(Integer.valueOf(34).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeCommand18Flagged(String command, int id) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 5;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(18).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        bb.put(Integer.valueOf(id).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeCommand19Flagged(String command, int id) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 5;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(19).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        bb.put(Integer.valueOf(id).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery7() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(2);
        bb.put(Integer.valueOf(1).byteValue());
        bb.put(Integer.valueOf(7).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery33() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(2);
        bb.put(Integer.valueOf(1).byteValue());
        bb.put(Integer.valueOf(33).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery8On() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(8).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeQuery14On() {
        byte[] array = null;
        ByteBuffer bb = null;
        bb = ByteBuffer.allocate(3);
        bb.put(Integer.valueOf(2).byteValue());
        bb.put(Integer.valueOf(14).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    /**
     * Codes 37, 39 and 41 carry a string but no trailing byte, so the length is the string length
     * plus 4. These methods send flag 1 and their Off counterparts send flag 0. For "A" the bytes
     * are 5, 39, 1, 0, 1, 'A'.
     */
    static byte[] encodeCommand39(String command) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 4;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(39).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeCommand41(String command) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 4;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(41).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeCommand37(String command) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 4;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(37).byteValue());
        bb.put(Integer.valueOf(1).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    /**
     * Identical to encodeCommand39 except that the flag byte is 0.
     */
    static byte[] encodeCommand39Off(String command) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 4;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(39).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    static byte[] encodeCommand41Off(String command) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 4;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(41).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }

    /**
     * The last of the Off variants; an empty command yields the five bytes 4, 37, 0, 0, 0.
     */
    static byte[] encodeCommand37Off(String command) {
        byte[] array = null;
        ByteBuffer bb = null;
        int length = command.length() + 4;
        bb = ByteBuffer.allocate(length + 1);
        bb.put(Integer.valueOf(length).byteValue());
        bb.put(Integer.valueOf(37).byteValue());
        bb.put(Integer.valueOf(0).byteValue());
        bb.putShort((short)command.length());
        bb.put(command.getBytes());
        ((Buffer) bb).flip();
        array = bb.array();
        return array;
    }
}
