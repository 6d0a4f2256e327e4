package app.exif;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The app's built-in colour profiles, indexed 0..2 (ColorProfile's public ids 1..3): their names
 * and ICC data, and the PNG gAMA and cHRM data that goes with them.
 */
class BuiltInProfiles {
    /** PNG gAMA and cHRM chunk data of sRGB (gamma 1/2.2, D65 white and the sRGB primaries) */
    static final byte[] linearTrc = ByteBuffer.allocate(4).putInt(45455).array();
    /**
     * PNG stores these values times 100000: 45455 is 0.45455, and 31270, 32900 is the D65 white
     * point.
     */
    static final byte[] primaryMatrix = ByteBuffer.allocate(32).putInt(31270).putInt(32900).putInt(64000).putInt(33000)
            .putInt(30000).putInt(60000).putInt(15000).putInt(6000).array();
    /** The names shown in the colour-profile menu and written into each profile's description */
    static final String[] profileNames = {ColorProfile.nameOf(1), ColorProfile.nameOf(2), ColorProfile.nameOf(3)};
    /**
     * The built-in sRGB profiles: ICC v2 with a 1024-point tone curve, v4 with the parametric sRGB
     * curve, and a compact v2 with a 64-point curve.
     */
    static final byte[][] profileData = {buildSrgb(profileNames[0], 0x02100000, 1024), buildSrgb(profileNames[1], 0x04300000, 0), buildSrgb(profileNames[2], 0x02100000, 64)};

    /**
     * s15Fixed16 format: 1.0 becomes 65536.
     */
    private static int fixed(double v) {
        return (int) Math.round(v * 65536.0);
    }

    /** An RGB display profile with the D50-adapted sRGB colorants; points 0 gives the v4 parametric curve. */
    private static byte[] buildSrgb(String name, int version, int points) {
        byte[] desc, trc;
        if (points <= 0) {
            byte[] text = name.getBytes(StandardCharsets.UTF_16BE);
            // "+ 3 & ~3" rounds up to a multiple of 4, because + binds tighter than &. For
            // example, 38 becomes 40. This is one en-US record whose text follows the 28-byte
            // header.
            desc = ByteBuffer.allocate(28 + text.length + 3 & ~3).putInt(0x6d6c7563).putInt(0).putInt(1).putInt(12)
                    .putInt(0x656e5553).putInt(text.length).putInt(28).put(text).array();
            // Parametric curve type 3 with g, a, b, c and d: the sRGB decoding curve.
            trc = ByteBuffer.allocate(32).putInt(0x70617261).putInt(0).putShort((short) 3).putShort((short) 0).putInt(fixed(2.4))
                    .putInt(fixed(1 / 1.055)).putInt(fixed(0.055 / 1.055)).putInt(fixed(1 / 12.92)).putInt(fixed(0.04045)).array();
        } else {
            byte[] text = name.getBytes(StandardCharsets.US_ASCII);
            // The count includes the terminating null. The 91 extra bytes hold the header, the
            // count, the null and the empty Unicode and ScriptCode parts.
            desc = ByteBuffer.allocate(91 + text.length + 3 & ~3).putInt(0x64657363).putInt(0).putInt(text.length + 1).put(text).array();
            ByteBuffer b = ByteBuffer.allocate(12 + points * 2 + 3 & ~3).putInt(0x63757276).putInt(0).putInt(points);
            for (int i = 0; i < points; i++) {
                // Needs at least 2 points; a single point would divide by zero.
                double v = i / (double) (points - 1);
                b.putShort((short) Math.round(65535 * (v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4))));
            }
            trc = b.array();
        }
        // The D50 media white, then the red, green and blue colorants as XYZ.
        double[] xyz = {0.9642, 1.0, 0.8249, 0.436066, 0.222488, 0.013916, 0.385147, 0.716873, 0.097076, 0.143066, 0.060608, 0.714096};
        int[] sigs = {0x64657363, 0x77747074, 0x7258595a, 0x6758595a, 0x6258595a};
        // The layout is a 128-byte header, the tag count, 8 tag entries of 12 bytes, desc, four
        // 20-byte XYZ tags, and one curve.
        int size = 128 + 4 + 8 * 12 + desc.length + 4 * 20 + trc.length;
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).putInt(0).putInt(version).putInt(0x6d6e7472).putInt(0x52474220).putInt(0x58595a20)
                .putShort((short) 2020).putShort((short) 1).putShort((short) 1).putInt(0).putShort((short) 0).putInt(0x61637370);
        // The rendering illuminant sits at offset 68.
        b.position(68);
        b.putInt(fixed(xyz[0])).putInt(fixed(xyz[1])).putInt(fixed(xyz[2]));
        b.position(128);
        // There are 8 tags: desc, white point, three colorants and three TRCs.
        b.putInt(8);
        int offset = 128 + 4 + 8 * 12;
        b.putInt(sigs[0]).putInt(offset).putInt(desc.length);
        offset += desc.length;
        for (int i = 1; i < 5; i++, offset += 20) {
            b.putInt(sigs[i]).putInt(offset).putInt(20);
        }
        // All three TRC tags point at the same offset, so the curve data is stored once.
        for (int sig : new int[]{0x72545243, 0x67545243, 0x62545243}) {
            b.putInt(sig).putInt(offset).putInt(trc.length);
        }
        b.put(desc);
        for (int i = 0; i < 4; i++) {
            b.putInt(0x58595a20).putInt(0).putInt(fixed(xyz[3 * i])).putInt(fixed(xyz[3 * i + 1])).putInt(fixed(xyz[3 * i + 2]));
        }
        return b.put(trc).array();
    }
}
