/*
 * Bundles an integer code with header and body byte arrays. isSpecial is true only when the code
 * is 1028.
 */
package ndef;

public class Frame {
    public final byte[] body;
    public final byte[] header;
    public final int code;

    public boolean isSpecial() {
        return this.code == 1028;
    }

    public Frame(int code, byte[] header, byte[] body) {
        this.body = body;
        this.header = header;
        this.code = code;
    }

}
