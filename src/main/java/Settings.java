/*
 * Holds the user preferences as static fields shared across the app and keeps them as one
 * fixed-width text record in the "prefs" record store. Construction resets the defaults and then
 * loads record 1; saveSettings writes only after markDirty or a failed load.
 */
import javax.microedition.rms.RecordStore;

public final class Settings {
    /**
     * True until markDirty or a failed load; while it is set, saveSettings writes nothing.
     */
    private static boolean clean;

    public static int selected;

    public static int variantIndex;
    public static int refreshIndex;
    private static boolean trueFlag;
    public static int autoUpdate;

    public static int mode;
    public static int rowCount;
    public static int taxAmount;

    public static int fullScreen;

    public Settings() {
        clean = true;
        resetDefaults();
        loadSettings();
    }

    private static void resetDefaults() {
        selected = 0;
        variantIndex = 0;
        refreshIndex = 1;
        trueFlag = false;
        autoUpdate = 0;

        mode = 2;
        rowCount = 5;
        taxAmount = 15;

        fullScreen = 0;
    }

    public static void markDirty() {
        clean = false;
    }

    private boolean loadSettings() {
        try {
            // Opened without creating, so on a first run with no store this throws and the
            // defaults below apply.
            RecordStore store = RecordStore.openRecordStore("prefs", false);
            byte b[] = new byte[store.getRecordSize(1)];
            store.getRecord(1, b, 0);
            String repr = new String(b);

            // record: 'a', selected+2440 (4 digits), variant, refresh, flag, autoUpdate, mode, rows, tax+100 (3 digits), full screen
            if (repr.charAt(0) >= 'a') {
                // Example: "a244301f0251150" gives selected 3, variant 0, refresh 1, flag false,
                // autoUpdate 0, mode 2, 5 rows, tax 15 and full screen 0.
                selected = Integer.parseInt(repr.substring(1, 5)) - 2440;
                variantIndex = Integer.parseInt(repr.substring(5, 6));
                refreshIndex = Integer.parseInt(repr.substring(6, 7));
                trueFlag = repr.charAt(7) != 'f';
                autoUpdate = repr.charAt(8) == '1' ? 1 : 0;
                mode = Integer.parseInt(repr.substring(9, 10));
                rowCount = Integer.parseInt(repr.substring(10, 11), 16);
                taxAmount = Integer.parseInt(repr.substring(11, 14)) - 100;
                fullScreen = Integer.parseInt(repr.substring(14, 15));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including a short or malformed record, restores every default and marks
            // the settings dirty so the next save writes a full record.
            resetDefaults();
            clean = false;
            return false;
        }
        return true;
    }

    public static boolean saveSettings() {
        if (!clean) {
            // Fixed widths hold only while selected + 2440 has four digits, tax + 100 has three,
            // rowCount is one hex digit and the rest are one digit each.
            final String repr = new String(
                "a" + Integer.toString(2440 + selected) + 
                Integer.toString(variantIndex) + Integer.toString(refreshIndex) + (trueFlag ? "t" : "f") +
                Integer.toString(autoUpdate) + Integer.toString(mode) + Integer.toHexString(rowCount) +
                Integer.toString(100 + taxAmount) + Integer.toString(fullScreen)
            );

            try {
                RecordStore store = RecordStore.openRecordStore("prefs", true);
                // Record 1 is rewritten if it exists; otherwise it is added, and the first record
                // in a store gets id 1.
                if (store.getNumRecords() >= 1) {
                    store.setRecord(1, repr.getBytes(), 0, repr.length());
                } else {
                    store.addRecord(repr.getBytes(), 0, repr.length());
                }

                store.closeRecordStore();
            } catch (Exception e) {
                // On failure clean stays false, so a later call tries again.
                return false;
            }
        }
        return true;
    }
}
