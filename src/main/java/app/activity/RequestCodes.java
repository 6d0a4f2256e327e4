/*
 * Builds a readable label for an activity request code, keeping the number and adding a name in
 * parentheses. Codes are grouped in blocks of ten, so every code in a block shares that block's
 * name, e.g. 2043 gives "2043(HOME_SAVE_STORAGE)".
 */
package app.activity;

/**
 * Abstract with only a static method, so it is used without instances.
 */
public abstract class RequestCodes {

    public static String describeRequestCode(int i) {
        String str;
        // Integer division truncates toward zero, so 2047 and 2040 both map to 2040 and 95 maps to
        // 90, while 9 maps to 0 and -15 to -10, and neither matches a case.
        int i2 = (i / 10) * 10;
        switch (i2) {
            // The smallest named block is 90; every other named block starts at 1000 or above.
            case 90:
                str = "ABS_GET_PHOTOS";
                break;
            case 1000:
                str = "MAIN_GET_PHOTOS";
                break;
            case 1010:
                str = "MAIN_TAKE_PHOTO";
                break;
            case 2000:
                str = "HOME_GET_PHOTO";
                break;
            case 2010:
                str = "HOME_TAKE_PHOTO";
                break;
            case 2020:
                str = "OBJECT_GET_PHOTO";
                break;
            case 2030:
                str = "FILTER_GET_PHOTO";
                break;
            case 2040:
                str = "HOME_SAVE_STORAGE";
                break;
            case 2050:
                str = "HOME_SAVE_OVERWRITE_PERM";
                break;
            case 3000:
                str = "BATCH_OBJECT_GET_PHOTO";
                break;
            case 5000:
                str = "CROP_PUZZLE_GET_PHOTO";
                break;
            case 5010:
                str = "PDF_CAPTURE_GET_FILE";
                break;
            case 5020:
                str = "VIDEO_CAPTURE_GET_FILE";
                break;
            case 5030:
                str = "COMPARE_GET_PHOTO0";
                break;
            case 5040:
                str = "COMPARE_GET_PHOTO1";
                break;
            case 5050:
                str = "SVG_RASTERIZER_GET_FILE";
                break;
            case 6000:
                str = "CURVES_EXPORT_ACV";
                break;
            case 6010:
                str = "CURVES_IMPORT_ACV";
                break;
            case 6020:
                str = "LEVELS_EXPORT_ALV";
                break;
            case 6030:
                str = "LEVELS_IMPORT_ALV";
                break;
            case 6040:
                str = "OBJECT_EXPORT_PPL";
                break;
            case 6050:
                str = "OBJECT_IMPORT_PPL";
                break;
            case 6060:
                str = "ZIP_SAVE_FILE";
                break;
            case 6070:
                str = "PDF_SAVE_FILE";
                break;
            case 6080:
                str = "GIF_EXPORT_GIF";
                break;
            case 6090:
                str = "BACKUP_EXPORT_PEC";
                break;
            case 6100:
                str = "BACKUP_IMPORT_PEC";
                break;
            case 6110:
                str = "BACKUP_EXPORT_PEP";
                break;
            case 6120:
                str = "BACKUP_IMPORT_PEP";
                break;
            case 6130:
                str = "TT_EXPORT_STRINGS";
                break;
            case 6140:
                str = "TT_EXPORT_STRINGS_CURRENT";
                break;
            case 6150:
                str = "TT_IMPORT_STRINGS";
                break;
            case 7000:
                str = "FONT_MANAGER_ADD_FONT";
                break;
            case 7010:
                str = "FONT_IMPORT_TTF";
                break;
            case 7020:
                str = "STORAGE_SELECT_ROOT";
                break;
            case 8000:
                str = "PATH_PICKER_OPEN_FOLDER";
                break;
            // Any block without a name, including 0, negatives and gaps such as 1020 or 4000, is
            // labelled UNKNOWN.
            default:
                str = "UNKNOWN";
                break;
        }
        // The label keeps the exact code rather than the rounded block, e.g. 6095 gives
        // "6095(BACKUP_EXPORT_PEC)".
        return i + "(" + str + ")";
    }
}
