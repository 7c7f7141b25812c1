/*
 * Saves and loads options and progress in one RMS record store, opening it for each call and
 * closing it afterwards. Record 1 holds 15 bytes of options and best scores, and record 2 holds 21
 * bytes of level, score and slot data. RMS numbers records from 1 in the order they are added, so
 * when the store is empty the progress writer adds the options record first. The readers create
 * missing records from the current GameScreen values before reading, and a record of the wrong
 * length leaves state unchanged. Each method returns at once when its checkValue field differs
 * from its CheckTable.values entry.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import spacemarines.wwMain;

final public class OptionsStore {
    private GameScreen gameState = null;
    private RecordStore recordStore;
    /**
     * One Alert is reused for every storage message.
     */
    private javax.microedition.lcdui.Alert alert;

    public OptionsStore( GameScreen gameState ) {
        this.gameState = gameState;
        alert = new Alert( "Warning" );
    }

    public static int checkValue14 = 63794;
    public static int checkValue15 = 7729;
    public static int checkValue16 = 63261;
    public static int checkValue17 = 62349;

    public final void saveProgress(int reason) {
        if (checkValue17 != CheckTable.values[17]) return;
        // If opening fails, recordStore is null, so the read or write step and closeStore do
        // nothing.
        openStore();
        writeProgressRecord(reason);
        closeStore();
    }
    public final void loadProgress() {
        if (checkValue16 != CheckTable.values[16]) return;
        openStore();
        readProgressRecord();
        closeStore();
    }
    public final void saveOptions() {
        if (checkValue16 != CheckTable.values[16]) return;
        openStore();
        writeOptionsRecord();
        closeStore();
    }
    public final void loadOptions() {
        if (checkValue15 != CheckTable.values[15]) return;
        openStore();
        readOptionsRecord();
        closeStore();
    }


    private void openStore() {
        if (checkValue15 != CheckTable.values[15]) return;
        try {
            // true creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore( "SpaceMarines", true );
        } catch ( RecordStoreException e ) {
            alert.setString("Could not access options storage");
            wwMain.display.setCurrent(alert);
            recordStore = null;
        }
    }
    private void writeProgressRecord(int reason) {
        if (checkValue16 != CheckTable.values[16]) return;
        if (recordStore != null) {
            // Layout: byte 0 is the level, bytes 1-4 the score big-endian, then two bytes for each
            // of 8 slots: 1 + 4 + 16 = 21 bytes.
            byte[] data = new byte[21];
            int i=0;

            // Reason 1 saves level 0. The byte cast keeps only the low 8 bits of levelIndex.
            if (reason == 1) data[i++] = (byte)0;
            else data[i++] = (byte)gameState.levelIndex;
            // Big-endian: a score of 300 (0x0000012C) is stored as 0, 0, 1, 44.
            data[i++] = (byte) (gameState.score>>24 & 0xFF);
            data[i++] = (byte) (gameState.score>>16 & 0xFF);
            data[i++] = (byte) (gameState.score>>8 & 0xFF);
            data[i++] = (byte) (gameState.score>>0 & 0xFF);

            for (byte b=0; b<8; b++) {
                data[i++] = gameState.savedSlots[b][0];
                data[i++] = gameState.savedSlots[b][1];
            }
            try {
                if (recordStore.getNumRecords() == 0) {
                    // Writing options first makes it record 1, so this progress record gets ID 2,
                    // the ID that the reader and the setRecord branch use.
                    writeOptionsRecord();
                    recordStore.addRecord( data, 0, data.length );
                } else if (recordStore.getNumRecords() == 1) {
                    recordStore.addRecord( data, 0, data.length );
                } else
                    recordStore.setRecord( 2, data, 0, data.length );
            } catch ( RecordStoreException e ) {
                alert.setString( "Could not save options" );
                wwMain.display.setCurrent(alert);
            }
        }

    }
    private void readProgressRecord() {
        if (checkValue17 != CheckTable.values[17]) return;

        if (recordStore != null) {
            try {
                // An empty store first gets an options record from the current values, then a
                // progress record with reason 0, so record 2 exists before it is read.
                if (recordStore.getNumRecords() == 0) {
                    writeOptionsRecord();
                }
                if ( recordStore.getNumRecords() == 1) {
                    writeProgressRecord(0);
                }
                byte[] data;
                // A record of any other length is ignored, and the game state keeps its current
                // values.
                if ( ( data = recordStore.getRecord( 2 ) ).length != 21 )
                    return;

                int i=0;
                // The stored byte is sign-extended, so levels above 127 come back negative. Both
                // levelIndex and checkpointLevel take the value.
                gameState.levelIndex = gameState.checkpointLevel = data[i++];
                // Masking each byte with 0xFF stops sign extension before the shift: bytes 0, 0,
                // 1, 44 give 300.
                GameScreen.score =
                        (data[i++] & 0xFF) << 24 |
                        (data[i++] & 0xFF) << 16 |
                        (data[i++] & 0xFF) << 8 |
                        (data[i++] & 0xFF) << 0;
                for (byte b=0; b<8; b++) {
                    gameState.savedSlots[b][0] = data[i++];
                    gameState.savedSlots[b][1] = data[i++];
                }

            } catch ( RecordStoreException e ) {
            }
        }
    }
    private void writeOptionsRecord() {
        if (checkValue14 != CheckTable.values[14]) return;

        if (recordStore != null) {
            // Layout: difficulty, sfx and effects take one byte each, then bestEasy, bestNormal
            // and bestHard as 4-byte big-endian ints: 3 + 12 = 15 bytes.
            byte[] data = new byte[15];
            int i=0;
            data[i++] = (byte) GameScreen.difficulty;
            data[i++] = (byte) GameScreen.sfxEnabled;
            data[i++] = (byte) GameScreen.effectsEnabled;
            data[i++] = (byte) (gameState.bestEasy>>24 & 0xFF);
            data[i++] = (byte) (gameState.bestEasy>>16 & 0xFF);
            data[i++] = (byte) (gameState.bestEasy>>8 & 0xFF);
            data[i++] = (byte) (gameState.bestEasy>>0 & 0xFF);
            data[i++] = (byte) (gameState.bestNormal>>24 & 0xFF);
            data[i++] = (byte) (gameState.bestNormal>>16 & 0xFF);
            data[i++] = (byte) (gameState.bestNormal>>8 & 0xFF);
            data[i++] = (byte) (gameState.bestNormal>>0 & 0xFF);
            data[i++] = (byte) (gameState.bestHard>>24 & 0xFF);
            data[i++] = (byte) (gameState.bestHard>>16 & 0xFF);
            data[i++] = (byte) (gameState.bestHard>>8 & 0xFF);
            data[i++] = (byte) (gameState.bestHard>>0 & 0xFF);
            try {
                if (recordStore.getNumRecords() == 0) {
                    // The first record added to an empty store gets ID 1, which setRecord(1, ...)
                    // updates from then on.
                    recordStore.addRecord( data, 0, data.length );
                } else
                    recordStore.setRecord( 1, data, 0, data.length );
            } catch ( RecordStoreException e ) {
                alert.setString( "Could not save options" );
                wwMain.display.setCurrent(alert);
            }
        }
    }
    private void readOptionsRecord() {
        if (checkValue17 != CheckTable.values[17]) return;
        if (recordStore != null) {
            try {
                if (recordStore.getNumRecords() == 0) {
                    // Missing options are created from the current values, so the first load reads
                    // back what the game already holds.
                    writeOptionsRecord();
                }
                byte[] data;
                if ( ( data = recordStore.getRecord( 1 ) ).length != 15 )
                    return;

                int i=0;
                // Read back as signed bytes, so only values from -128 to 127 come back unchanged.
                GameScreen.difficulty = data[i++];
                GameScreen.sfxEnabled = data[i++];
                GameScreen.effectsEnabled = data[i++];
                gameState.bestEasy =
                        (data[i++] & 0xFF) << 24 |
                        (data[i++] & 0xFF) << 16 |
                        (data[i++] & 0xFF) << 8 |
                        (data[i++] & 0xFF) << 0;
                gameState.bestNormal =
                        (data[i++] & 0xFF) << 24 |
                        (data[i++] & 0xFF) << 16 |
                        (data[i++] & 0xFF) << 8 |
                        (data[i++] & 0xFF) << 0;
                gameState.bestHard =
                        (data[i++] & 0xFF) << 24 |
                        (data[i++] & 0xFF) << 16 |
                        (data[i++] & 0xFF) << 8 |
                        (data[i++] & 0xFF) << 0;
            } catch ( RecordStoreException e ) {
            }
        }
    }
    private void closeStore() {
        if (checkValue16 != CheckTable.values[16]) return;

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                // The reference is cleared only after a successful close.
                recordStore = null;
            } catch ( RecordStoreException e ) {
                alert.setString( "Could not close options storage" );
            }
        }
    }


}
