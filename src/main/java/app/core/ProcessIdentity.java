/*
 * Keeps a three-slot history of process IDs, newest first, and shifts older IDs down whenever the
 * live PID differs from the one stored in slot 0. One shared instance is created lazily. restore()
 * loads a saved 12-byte big-endian record. toBytes() and describe() call refresh() first, so their
 * output reflects the running process.
 */
package app.core;

import android.os.Process;

/**
 * Keeps the current PID and the two PIDs before it.<br/>
 * They can be stored to and restored from a 12-byte record.
 */
public class ProcessIdentity
{
    public static ProcessIdentity getInstance()
    {
        if (instance == null) {
            instance = new ProcessIdentity();
        }

        return instance;
    }

    protected ProcessIdentity()
    {
        // Slots 1 and 2 stay 0 until a restore or a later PID change shifts values into them.
        pids[0] = Process.myPid();
    }

    /// PIDs[0] is always current PID
    public void restore(byte[] bytes)
    {
        if ((bytes == null) || (bytes.length < 12)) {
            return;
        }

        pids[0] = readInt(bytes, 0);
        pids[1] = readInt(bytes, 4);
        pids[2] = readInt(bytes, 8);

        // After loading, refresh() moves the saved PID down a slot if this process has a new PID;
        // for example, a saved 100/90/80 with live PID 120 becomes 120/100/90.
        refresh();
    }

    public byte[] toBytes()
    {
        refresh();

        final byte[] bytes = new byte[12];
        writeInt(bytes, 0, pids[0]);
        writeInt(bytes, 4, pids[1]);
        writeInt(bytes, 8, pids[2]);
        return bytes;
    }

    public String describe()
    {
        refresh();
        return "UID=" + Process.myUid() + ",PID=" + pids[0] + "/" + pids[1] + "/" + pids[2] + ",ARCH=" + (Process.is64Bit() ? "64" : "32");
    }

    public void refresh()
    {
        int currentPid = Process.myPid();
        if (currentPid != pids[0]) {
            pids[2] = pids[1];
            pids[1] = pids[0];
            pids[0] = currentPid;
        }
    }

    /** Read 4byte number from buffer */
    private int readInt(byte[] bytes, int offset)
    {
        // Each byte is masked after shifting so the sign extension of a negative byte cannot spill
        // into other positions; for example, bytes 00 00 01 02 give 258.
        return ((bytes[offset] << 24) & 0xff000000)
                | ((bytes[offset + 1] << 16) & 0x00ff0000)
                | ((bytes[offset + 2] << 8) & 0x0000ff00)
                | ((bytes[offset + 3]) & 0x000000ff);
    }

    /** Write 4byte number to buffer */
    private void writeInt(byte[] bytes, int offset, int value)
    {
        bytes[offset] = (byte)((value >>> 24) & 0xff);
        bytes[offset + 1] = (byte)((value >>> 16) & 0xff);
        bytes[offset + 2] = (byte)((value >>> 8) & 0xff);
        bytes[offset + 3] = (byte)(value & 0xff);
    }

    private static ProcessIdentity instance;
    private final int[] pids = new int[]{ 0, 0, 0 };
}
