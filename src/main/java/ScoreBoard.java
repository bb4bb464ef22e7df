/*
 * Keeps a high-score table in a MIDP record store. The constructor loads record 1 or writes
 * defaults, insert changes cells in memory, and save writes the table back, so call save after
 * insert for changes to persist. One byte layout links them: row count, column count and ordering
 * flag, then each cell's UTF name and int score, row by row. The table is fixed at 4 rows of 1
 * column with lower scores ranking first. A stored record with another header, or one that fails
 * to read, makes the constructor delete the store and start over with defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreBoard {
        /**
         * Checked exceptions from the record store API escape unchecked through rethrow.
         */
        public ScoreBoard(String name, String defaultNames, int defaultScore, int rows, int columns,
                          boolean descending) {
                try {
                        storeName = name;
                        DataInputStream in = null;
                        boolean recreated = false;
                        RecordStore store;

                        try {
                                store = RecordStore.openRecordStore(name, true);
                        } catch (Exception e) {
                                // A store that cannot be opened is deleted and created empty,
                                // losing any saved scores.
                                RecordStore.deleteRecordStore(name);
                                store = RecordStore.openRecordStore(name, true);
                                recreated = true;
                        }

                        // Only record 1 is read, because save keeps the whole table in that one
                        // record.
                        if (store.getNumRecords() != 0) {
                                byte[] data = store.getRecord(1);

                                try {
                                        in = new DataInputStream(new ByteArrayInputStream(data));

                                        byte storedRows = in.readByte();
                                        byte storedColumns = in.readByte();
                                        boolean storedDescending = in.readBoolean();

                                        // Accepts only the layout this class writes: header bytes
                                        // 4, 1 and false, then four UTF/int pairs.
                                        if (storedRows == 4 && storedColumns == 1 && !storedDescending) {
                                        values = new String[4][];
                                        keys = new int[4][];

                                        for (int row = 0; row < 4; row++) {
                                                values[row] = new String[1];
                                                keys[row] = new int[1];

                                                for (int column = 0; column < 1; column++) {
                                                values[row][column] = in.readUTF();
                                                keys[row][column] = in.readInt();
                                                }
                                        }

                                        in.close();
                                        } else {
                                        // The stream is nulled so the finally block does not close
                                        // it twice, and the store is closed before it is deleted.
                                        in.close();
                                        in = null;
                                        store.closeRecordStore();

                                        RecordStore.deleteRecordStore(name);
                                        store = RecordStore.openRecordStore(name, true);
                                        recreated = true;
                                        }
                                } catch (Exception e) {
                                        // Truncated or malformed data lands here, and the store is
                                        // rebuilt the same way.
                                        store.closeRecordStore();

                                        RecordStore.deleteRecordStore(name);
                                        store = RecordStore.openRecordStore(name, true);
                                        recreated = true;
                                } finally {
                                        if (in != null) {
                                        in.close();
                                        }

                                }
                        }

                        // These are the values serialize writes and the header check above
                        // demands.
                        this.rowCount = 4;
                        this.columnCount = 1;
                        this.descending = false;

                        // recreated marks a store made anew, so defaults are written even though
                        // the emptiness check alone would also catch it.
                        if (store.getNumRecords() == 0 || recreated) {
                                // Every cell gets the same default, so the first real score must
                                // beat defaultScore to be stored.
                                values = new String[4][];
                                keys = new int[4][];

                                for (int row = 0; row < 4; row++) {
                                        values[row] = new String[1];
                                        keys[row] = new int[1];

                                        for (int column = 0; column < 1; column++) {
                                        values[row][column] = defaultNames;
                                        keys[row][column] = defaultScore;
                                        }
                                }

                                byte[] data = this.serialize();
                                // In a freshly created store this becomes record 1, the record
                                // read above.
                                store.addRecord(data, 0, data.length);
                        }

                        store.closeRecordStore();
                } catch (Throwable t) {
                        throw rethrow(t);
                }
        }

        /**
         * Deleting and re-creating the store leaves one record whose ID restarts at 1.
         */
        public final void save() {
                try {
                        try {
                                RecordStore.deleteRecordStore(this.storeName);
                                RecordStore store = RecordStore.openRecordStore(this.storeName, true);
                                byte[] data = this.serialize();
                                store.addRecord(data, 0, data.length);
                                store.closeRecordStore();
                        } catch (Exception e) {
                                // Reached if the delete or open fails, for instance while the
                                // store is open elsewhere; record 1 is then overwritten in place,
                                // which needs that record to exist.
                                RecordStore store = RecordStore.openRecordStore(this.storeName, true);
                                byte[] data = this.serialize();
                                store.setRecord(1, data, 0, data.length);
                                store.closeRecordStore();
                        }
                } catch (Throwable t) {
                        throw rethrow(t);
                }
        }

        /**
         * The byte layout must match the constructor's reading loop. writeUTF throws on a null
         * name, so insert stores a space instead.
         */
        private byte[] serialize() {
                try {
                        ByteArrayOutputStream bos = null;

                        byte[] result;
                        try {
                                bos = new ByteArrayOutputStream();
                                DataOutputStream os = new DataOutputStream(bos);
                                os.writeByte(this.rowCount);
                                os.writeByte(this.columnCount);
                                os.writeBoolean(this.descending);

                                for (int row = 0; row < this.rowCount; row++) {
                                        for (int column = 0; column < this.columnCount; column++) {
                                                os.writeUTF(this.values[row][column]);
                                                os.writeInt(this.keys[row][column]);
                                        }
                                }

                                result = bos.toByteArray();
                        } catch (Exception e) {
                                throw e;
                        } finally {
                                if (bos != null) {
                                        bos.close();
                                }

                        }

                        return result;
                } catch (Throwable t) {
                        throw rethrow(t);
                }
        }

        public final int getRowCount() {
                return this.rowCount;
        }

        public final int getColumnCount() {
                return this.columnCount;
        }

        /**
         * With one column holding 120, a score of 95 returns true, and 120 or 130 returns false,
         * matching what insert stores.
         */
        public final boolean qualifies(int row, int score) {
                // The threshold is the row's last column; with descending false, a score below it
                // qualifies.
                int threshold = this.keys[row][this.columnCount - 1];
                if (this.descending) {
                        return score > threshold;
                } else {
                        return score < threshold;
                }
        }

        public final int getKey(int row, int column) {
                return this.keys[row][column];
        }


  public final void insert(int row, String playerName, int score) {
        // Zero, or a score equal to the previous call's, is ignored. lastScore is updated even
        // then, so a repeated score is never inserted twice in a row.
        if (this.lastScore != score && score!= 0) {
                // A space stands in for a missing name, so serialize always has a string to write.
                if (playerName == null || playerName.equals("")) playerName = " ";
                int targetColumn = this.columnCount - 1;
                if (this.descending) {
                        // Walks left past every entry the score beats; targetColumn stops at the
                        // nearest entry it does not beat, or at -1.
                        while (targetColumn >= 0 && score > keys[row][targetColumn]) {
                                targetColumn--;
                        }
                } else {
                        // Example with key 120 in the only column: score 95 moves targetColumn
                        // from 0 to -1, so it is stored in column 0.
                        while (targetColumn >= 0 && score < keys[row][targetColumn]) {
                                targetColumn--;
                        }
                }
                // Shifts entries right, starting from the end so none is overwritten before it is
                // copied; the last entry falls off. With one column the loop starts at -1 and does
                // nothing.
                for(int i = columnCount -2; i >= (targetColumn +1); i--) {
                          this.values[row][i+1] = this.values[row][i]; 
                          this.keys[row][i+1] = this.keys[row][i]; 
                }
                // When targetColumn ends at the last column the score ranks behind everything and
                // nothing is stored.
                if (targetColumn+1 < columnCount) {
                        this.values[row][targetColumn+1] = playerName;
                        this.keys[row][targetColumn+1] = score;  
                }
        }
        this.lastScore = score;       
  }

        // Rethrows checked exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
        }

        /**
         * Player names by row and rank; keys holds their scores at the same indices.
         */
        private String[][] values;
        private int[][] keys;
        private String storeName;
        private int rowCount;
        private int columnCount;
        private boolean descending;
        /**
         * Score from the previous insert call; its starting value lets any first nonzero score
         * other than 300000 through.
         */
        private int lastScore = 300000; 

          
}
