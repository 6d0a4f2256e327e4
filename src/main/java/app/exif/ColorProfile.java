/*
 * Holds one image's color description as an embedded ICC profile, an sRGB intent block with
 * optional linear TRC and primaries bytes, or NCLX color parameters, plus a byte signature naming
 * which form is present. Static helpers map the public ids 1..3 to the BuiltInProfiles entries and
 * to their names, descriptions and deflated bytes, with id 0 meaning none. Each setter replaces
 * every form at once and picks the signature: setNclxData and setIccProfile clear all other forms,
 * while setProfiles clears only NCLX. describeProfile reads the ICC bytes first, then the sRGB
 * intent, then NCLX, and renders the first one present as newline-separated text.
 */
package app.exif;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import logging.Logger;
import app.storage2.ByteUtils;
import app.storage2.FormatUtils;
import lib.image.bitmap.LBitmapCodec;

public class ColorProfile {
    private static final byte[] SRGB_SIG = {115, 82, 71, 66};
    private static final byte[] UNKNOWN_SIG = {85, 78, 75, 78, 79, 87, 78};
    private static final byte[] ICC_PROFILE_SIG = {73, 67, 67, 95, 80, 82, 79, 70, 73, 76, 69};
    /**
     * Evaluated once at class load; createFor only hands out an empty instance for WEBP when the
     * device runs SDK level 29 or later.
     */
    private static final boolean WEBP_ICC_SUPPORTED = Build.VERSION.SDK_INT >= 29;
    /**
     * Starts as UNKNOWN_SIG, so a fresh instance reports the unknown signature; the constructors
     * and every setter leave this field non-null.
     */
    private byte[] signature = UNKNOWN_SIG;
    private byte[] iccProfile = null;
    private byte[] srgbIntent = null;
    private byte[] linearTrc = null;
    private byte[] primaryMatrix = null;
    private byte[] nclxData = null;

    public ColorProfile() {
    }

    /**
     * id indexes BuiltInProfiles.profileData directly, so it is 0..2 here, not the public 1..3 ids.
     * The profile arrays are shared, not copied.
     */
    private ColorProfile(int id) {
        this.signature = SRGB_SIG;
        this.iccProfile = BuiltInProfiles.profileData[id];
        this.linearTrc = BuiltInProfiles.linearTrc;
        this.primaryMatrix = BuiltInProfiles.primaryMatrix;
    }

    /**
     * Ids 1..3 take the built-in profile at index id - 1, so createFor(2, fmt) reads entry 1
     * whatever the format. Any other id gives an empty instance (isEmpty is true) for WEBP on a
     * supported SDK, and null otherwise.
     */
    public static ColorProfile createFor(int id, LBitmapCodec.ImageFormat fmt) {
        if (id == 1) {
            return new ColorProfile(0);
        }
        if (id == 2) {
            return new ColorProfile(1);
        }
        if (id == 3) {
            return new ColorProfile(2);
        }
        if (fmt == LBitmapCodec.ImageFormat.WEBP && WEBP_ICC_SUPPORTED) {
            ColorProfile profile = new ColorProfile();
            return profile;
        }
        return null;
    }

    /**
     * The public ids are shifted by one against the BuiltInProfiles arrays, so id 1 reads entry 0. Id
     * 0 and unknown ids return null.
     */
    public static byte[] getProfileBytes(int id) {
        int i;
        if (id == 1) {
            i = 0;
        } else if (id == 2) {
            i = 1;
        } else if (id != 3) {
            return null;
        } else {
            i = 2;
        }
        return BuiltInProfiles.profileData[i];
    }

    /**
     * For example, describeId(3, true) yields the name of entry 2, then " - Size: " and that
     * profile's byte length formatted by FormatUtils. Ids other than 1..3 give "None" whatever
     * withSize is.
     */
    public static String describeId(int id, boolean withSize) {
        int i;
        if (id == 1) {
            i = 0;
        } else if (id == 2) {
            i = 1;
        } else if (id != 3) {
            return "None";
        } else {
            i = 2;
        }
        String name = BuiltInProfiles.profileNames[i];
        if (withSize) {
            return name + " - Size: " + FormatUtils.formatNumber(BuiltInProfiles.profileData[i].length);
        }
        return name;
    }

    /**
     * Inverse of nameOf for the three built-in names; any other string, null included, maps to 0
     * because the literal's equals is called.
     */
    public static int nameToId(String name) {
        if ("sRGB".equals(name)) {
            return 1;
        }
        if ("sRGB.SKIA".equals(name)) {
            return 2;
        }
        return "sRGB.C2".equals(name) ? 3 : 0;
    }

    /**
     * Builds a new array on each call, so a caller may change it without affecting later callers.
     */
    public static int[] allIds() {
        return new int[]{0, 1, 2, 3};
    }

    // Big-endian reads
    private static int readUint16(byte[] data, int offset) {
        // Example: bytes 0x07, 0xE4 give (0x07 << 8) | 0xE4 = 2020. Masking with 255 stops sign
        // extension of bytes above 127.
        return (data[offset + 1] & 255) | ((data[offset] & 255) << 8);
    }

    /**
     * The top byte shifted by 24 lands in the sign bit, so a first byte of 0x80 or more yields a
     * negative int.
     */
    private static int readInt32(byte[] data, int offset) {
        return (data[offset + 3] & 255) | ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8);
    }

    /**
     * Null for any id without a built-in profile; otherwise the ProfileDeflater output for those
     * bytes.
     */
    public static byte[] getDeflatedProfile(int id) {
        byte[] profile = getProfileBytes(id);
        if (profile != null) {
            return ProfileDeflater.deflate(profile);
        }
        return null;
    }

    /**
     * Ids 0 and unknown give the empty string here, unlike the "None" returned by describeId.
     */
    public static String nameOf(int id) {
        if (id == 1) {
            return "sRGB";
        }
        if (id == 2) {
            return "sRGB.SKIA";
        }
        return id == 3 ? "sRGB.C2" : "";
    }

    public byte[] getIccProfile() {
        return this.iccProfile;
    }

    public byte[] getSignature() {
        // An empty signature array reads as the ICC-profile signature.
        return this.signature.length <= 0 ? ICC_PROFILE_SIG : this.signature;
    }

    public byte[] getPrimaryMatrix() {
        return this.primaryMatrix;
    }

    public byte[] getLinearTrc() {
        return this.linearTrc;
    }

    public byte[] getSrgbIntent() {
        return this.srgbIntent;
    }

    public String describeProfile(Context context) {
        if (this.iccProfile != null) {
            StringBuilder sb = new StringBuilder();
            try {
                int len = this.iccProfile.length;
                // The ICC header is 128 bytes and carries the "acsp" signature at offset 36
                if (len < 128 || readInt32(this.iccProfile, 0) < len || this.iccProfile[36] != 97 || this.iccProfile[37] != 99 || this.iccProfile[38] != 115 || this.iccProfile[39] != 112) {
                    // A header that fails any check yields an empty string and no partial text.
                    return sb.toString();
                }
                // The major version sits in the top byte, and the minor and bug-fix versions in
                // the two nibbles below it. For example, 0x04300000 prints "4.3", and 0x02110000
                // prints "2.1.1" because its bug nibble is non-zero.
                int ver = readInt32(this.iccProfile, 8);
                int minor = (ver >> 20) & 15;
                int bug = (ver >> 16) & 15;
                sb.append("Version: ");
                sb.append((ver >> 24) & 255);
                sb.append('.');
                sb.append(minor);
                if (bug > 0) {
                    sb.append('.');
                    sb.append(bug);
                }
                sb.append('\n');
                try {
                    // CMM is four ASCII bytes at offset 4, trimmed so padding around them is
                    // dropped.
                    String s = new String(this.iccProfile, 4, 4, StandardCharsets.US_ASCII);
                    sb.append("CMM: ");
                    sb.append(s.trim());
                    sb.append('\n');
                } catch (Exception e) {
                    Logger.error(e);
                }
                // The device class is four bytes at offset 12. Unrecognised codes become null, so
                // no Device line is written for them.
                String dev = null;
                try {
                    dev = new String(this.iccProfile, 12, 4, StandardCharsets.US_ASCII);
                } catch (Exception e) {
                    Logger.error(e);
                }
                if (dev != null) {
                    if ("scnr".equals(dev)) {
                        dev = "Input";
                    } else if ("mntr".equals(dev)) {
                        dev = "Display";
                    } else if ("prtr".equals(dev)) {
                        dev = "Output";
                    } else if ("link".equals(dev)) {
                        dev = "DeviceLink";
                    } else if ("spac".equals(dev)) {
                        dev = "ColorSpace";
                    } else {
                        dev = "abst".equals(dev) ? "Abstract" : "nmcl".equals(dev) ? "NamedColor" : null;
                    }
                }
                if (dev != null) {
                    sb.append("Device: ");
                    sb.append(dev);
                    sb.append('\n');
                }
                try {
                    // The color space is four bytes at offset 16, appended untrimmed.
                    String color = new String(this.iccProfile, 16, 4, StandardCharsets.US_ASCII);
                    sb.append("ColorSpace: ");
                    sb.append(color);
                    sb.append('\n');
                } catch (Exception e) {
                    Logger.error(e);
                }
                sb.append("Created: ");
                // Six big-endian 16-bit fields at offsets 24 to 35, read as year, month, day,
                // hour, minute and second.
                sb.append(String.format(Locale.US, "%04d:%02d:%02d %02d:%02d:%02d UTC", Integer.valueOf(readUint16(this.iccProfile, 24)), Integer.valueOf(readUint16(this.iccProfile, 26)), Integer.valueOf(readUint16(this.iccProfile, 28)), Integer.valueOf(readUint16(this.iccProfile, 30)), Integer.valueOf(readUint16(this.iccProfile, 32)), Integer.valueOf(readUint16(this.iccProfile, 34))));
                sb.append('\n');
                // The platform line appears only when all four bytes at offset 40 are non-zero.
                // Known codes are replaced by display names, and any other code is printed as its
                // raw four characters.
                if (this.iccProfile[40] != 0 && this.iccProfile[41] != 0 && this.iccProfile[42] != 0 && this.iccProfile[43] != 0) {
                    try {
                        String plat = new String(this.iccProfile, 40, 4, StandardCharsets.US_ASCII);
                        if ("APPL".equals(plat)) {
                            plat = "Apple Computer, Inc.";
                        } else if ("MSFT".equals(plat)) {
                            plat = "Microsoft Corporation";
                        } else if ("SGI ".equals(plat)) {
                            plat = "Silicon Graphics, Inc.";
                        } else if ("SUNW".equals(plat)) {
                            plat = "Sun Microsystems, Inc.";
                        } else if ("TGNT".equals(plat)) {
                            plat = "Taligent, Inc.";
                        }
                        sb.append("PrimaryPlatform: ");
                        sb.append(plat);
                        sb.append('\n');
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                sb.append("Intent: ");
                // The rendering intent is a 32-bit value at offset 64; only 0 to 3 have names.
                int intent = readInt32(this.iccProfile, 64);
                if (intent == 0) {
                    sb.append("Perceptual");
                } else if (intent == 1) {
                    sb.append("Relative");
                } else if (intent == 2) {
                    sb.append("Saturation");
                } else if (intent == 3) {
                    sb.append("Absolute");
                } else {
                    sb.append("Unknown");
                }
                sb.append('\n');
                try {
                    // Finds the first non-zero byte among the 16 at offset 84, printing the field
                    // as hex only if one exists, so 16 zero bytes produce no ProfileID line.
                    int k = 0;
                    while (true) {
                        if (k >= 16) {
                            break;
                        } else if (this.iccProfile[k + 84] != 0) {
                            break;
                        } else {
                            k++;
                        }
                    }
                    if (k < 16) {
                        String pid = ByteUtils.toHex(this.iccProfile, 84, 16);
                        sb.append("ProfileID: ");
                        sb.append(pid);
                        sb.append('\n');
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                // The tag table begins at 128 with a 32-bit count, followed by 12-byte entries
                // from 132, each holding a signature, a data offset and a data size.
                if (len >= 132) {
                    int tagCount = readInt32(this.iccProfile, 128);
                    // The four wanted signatures pair by index with tagNames and tagValues; a
                    // later entry with the same signature overwrites an earlier value.
                    byte[][] tagSigs = {new byte[]{100, 101, 115, 99}, new byte[]{100, 109, 110, 100}, new byte[]{100, 109, 100, 100}, new byte[]{99, 112, 114, 116}};
                    String[] tagNames = {"Description", "Manufacturer", "Model", "Copyright"};
                    String[] tagValues = new String[4];
                    int pos = 132;
                    int i = 0;
                    // Bounded by both the declared count and the array length, so a large count
                    // stops at the last complete 12-byte entry.
                    while (i < tagCount && pos + 12 <= len) {
                        int s2 = 0;
                        while (s2 < 4) {
                            if (this.iccProfile[pos] != tagSigs[s2][0] || this.iccProfile[pos + 1] != tagSigs[s2][1] || this.iccProfile[pos + 2] != tagSigs[s2][2] || this.iccProfile[pos + 3] != tagSigs[s2][3]) {
                                s2++;
                            } else {
                                int toff = readInt32(this.iccProfile, pos + 4);
                                int tlen = readInt32(this.iccProfile, pos + 8);
                                // The tag data must start past zero, hold at least its 4-byte
                                // type, and end within the profile.
                                if (toff > 0 && tlen >= 4 && toff + tlen <= len) {
                                    // This type stores a length at +8 that includes a terminator,
                                    // and text from +12, so descLen - 1 bytes are decoded; descLen
                                    // 5 gives 4 characters.
                                    if (this.iccProfile[toff] == 100 && this.iccProfile[toff + 1] == 101 && this.iccProfile[toff + 2] == 115 && this.iccProfile[toff + 3] == 99) {
                                        if (tlen > 12) {
                                            int descLen = readInt32(this.iccProfile, toff + 8);
                                            if (descLen > 1 && descLen + 12 <= tlen) {
                                                try {
                                                    tagValues[s2] = new String(this.iccProfile, toff + 12, descLen - 1, StandardCharsets.US_ASCII);
                                                } catch (Exception e2) {
                                                    Logger.error(e2);
                                                }
                                            }
                                        }
                                    } else if (this.iccProfile[toff] == 116 && this.iccProfile[toff + 1] == 101 && this.iccProfile[toff + 2] == 120 && this.iccProfile[toff + 3] == 116) {
                                        // This type stores text from +8 to the end of the tag, and
                                        // the last byte is dropped; tlen 20 gives 11 bytes.
                                        if (tlen > 8 && tlen - 8 > 1) {
                                            try {
                                                tagValues[s2] = new String(this.iccProfile, toff + 8, tlen - 9, StandardCharsets.US_ASCII);
                                            } catch (Exception e3) {
                                                Logger.error(e3);
                                            }
                                        }
                                    } else if (this.iccProfile[toff] == 109 && this.iccProfile[toff + 1] == 108 && this.iccProfile[toff + 2] == 117 && this.iccProfile[toff + 3] == 99 && tlen >= 16) {
                                        // This type stores a record count at +8 and a record size
                                        // at +12, with records from +16. A record whose first two
                                        // bytes match supplies a length at +4 and an offset at +8,
                                        // measured from the tag start, which is decoded as
                                        // UTF-16BE; the first match ends the scan.
                                        int rec = readInt32(this.iccProfile, toff + 8);
                                        int rs = readInt32(this.iccProfile, toff + 12);
                                        if (rec > 0 && rs >= 12) {
                                            int pos2 = toff + 16;
                                            int r = 0;
                                            while (r < rec && pos2 + rs <= len) {
                                                if (this.iccProfile[pos2] == 101 && this.iccProfile[pos2 + 1] == 110) {
                                                    int sl = readInt32(this.iccProfile, pos2 + 4);
                                                    int so = readInt32(this.iccProfile, pos2 + 8);
                                                    if (so > 0 && sl > 0 && so + toff + sl <= len) {
                                                        try {
                                                            tagValues[s2] = new String(this.iccProfile, so + toff, sl, StandardCharsets.UTF_16BE);
                                                            break;
                                                        } catch (Exception e4) {
                                                            Logger.error(e4);
                                                            break;
                                                        }
                                                    }
                                                }
                                                r++;
                                                pos2 += rs;
                                            }
                                        }
                                    }
                                }
                                // An entry can match at most one wanted signature, so the scan of
                                // signatures stops here.
                                break;
                            }
                        }
                        pos += 12;
                        i++;
                    }
                    // Output follows the fixed tagNames order, not the order of entries in the
                    // table.
                    for (int s3 = 0; s3 < 4; s3++) {
                        if (tagValues[s3] != null) {
                            sb.append(tagNames[s3]);
                            sb.append(": ");
                            sb.append(tagValues[s3].trim());
                            sb.append('\n');
                        }
                    }
                    sb.append("Size: ");
                    // The size is shown both in FormatUtils' byte-unit form and as a plain number.
                    sb.append(FormatUtils.formatBytesDefault((long) len));
                    sb.append(" / ");
                    sb.append(FormatUtils.formatNumber((long) len));
                    sb.append('\n');
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return sb.toString();
        }
        // Only the first intent byte is read; an empty array still yields "sRGB" with no intent.
        byte[] bArr = this.srgbIntent;
        if (bArr != null) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("sRGB");
            if (bArr.length > 0) {
                sb2.append(" - Intent: ");
                byte b = bArr[0];
                if (b == 0) {
                    sb2.append("Perceptual");
                } else if (b == 1) {
                    sb2.append("Relative");
                } else if (b == 2) {
                    sb2.append("Saturation");
                } else if (b == 3) {
                    sb2.append("Absolute");
                } else {
                    sb2.append("Unknown");
                }
            }
            sb2.append('\n');
            return sb2.toString();
        } else if (this.nclxData != null) {
            StringBuilder sb3 = new StringBuilder();
            byte[] bArr2 = this.nclxData;
            // NCLX needs at least 7 bytes: three 16-bit values, then a byte whose top bit is the
            // full-range flag. Shorter data yields an empty string.
            if (bArr2.length >= 7) {
                sb3.append("[NCLX]\n");
                sb3.append("\tColor Primaries: ");
                sb3.append(readUint16(this.nclxData, 0));
                sb3.append('\n');
                sb3.append("\tTransfer Characteristics: ");
                sb3.append(readUint16(this.nclxData, 2));
                sb3.append('\n');
                sb3.append("\tMatrix Coefficients: ");
                sb3.append(readUint16(this.nclxData, 4));
                sb3.append('\n');
                sb3.append("\tFull Range: ");
                sb3.append((bArr2[6] & 128) != 0 ? "1" : "0");
                sb3.append('\n');
            }
            return sb3.toString();
        } else {
            return "";
        }
    }

    /**
     * The signature is not consulted, so an instance returned by createFor for WEBP counts as
     * empty.
     */
    public boolean isEmpty() {
        return this.iccProfile == null && this.srgbIntent == null && this.linearTrc == null && this.primaryMatrix == null && this.nclxData == null;
    }

    public void setIccProfile(byte[] iccProfile) {
        // Passing null returns the instance to the same state as reset.
        this.signature = iccProfile != null ? ICC_PROFILE_SIG : UNKNOWN_SIG;
        this.iccProfile = iccProfile;
        this.srgbIntent = null;
        this.linearTrc = null;
        this.primaryMatrix = null;
        this.nclxData = null;
    }

    public void setNclxData(byte[] nclxData) {
        this.signature = UNKNOWN_SIG;
        this.iccProfile = null;
        this.srgbIntent = null;
        this.linearTrc = null;
        this.primaryMatrix = null;
        this.nclxData = nclxData;
    }

    /**
     * The caller's signature is used only alongside non-null ICC bytes, and is replaced when
     * empty. Without ICC bytes the signature becomes SRGB_SIG if srgbIntent is non-null and
     * UNKNOWN_SIG otherwise, whatever was passed.
     */
    public void setProfiles(byte[] signature, byte[] iccProfile, byte[] srgbIntent, byte[] linearTrc, byte[] primaryMatrix) {
        if (iccProfile != null) {
            if (signature == null || signature.length <= 0) {
                signature = ICC_PROFILE_SIG;
            }
        } else {
            signature = srgbIntent != null ? SRGB_SIG : UNKNOWN_SIG;
        }
        this.signature = signature;
        this.iccProfile = iccProfile;
        this.srgbIntent = srgbIntent;
        this.linearTrc = linearTrc;
        this.primaryMatrix = primaryMatrix;
        this.nclxData = null;
    }

    public void reset() {
        this.signature = UNKNOWN_SIG;
        this.iccProfile = null;
        this.srgbIntent = null;
        this.linearTrc = null;
        this.primaryMatrix = null;
        this.nclxData = null;
    }
}
