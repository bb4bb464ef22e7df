import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps a fixed 4x1 table of names and integer keys, persisted as record 1 of a record store; the
 * layout is a header of row count, column count and sort order, then each cell as a UTF name
 * followed by an int key.
 */
public final class ScoreBoard {
        public ScoreBoard(String name, String defaultNames, int defaultScore, int space, int g1,
                          boolean logoGroup) {
                try {
                        storeName = name;
                        DataInputStream dataInputStream1 = null;
                        int counter = 0;
                        RecordStore s;

                        try {
                                s = RecordStore.openRecordStore(name, true);
                        } catch (Exception e) {
                                RecordStore.deleteRecordStore(name);
                                s = RecordStore.openRecordStore(name, true);
                                counter = 1;
                        }

                        if (s.getNumRecords() != 0) {
                                byte[] data = s.getRecord(1);

                                try {
                                        dataInputStream1 = new DataInputStream(new ByteArrayInputStream(data));

                                        byte v = dataInputStream1.readByte();
                                        byte text = dataInputStream1.readByte();
                                        boolean i = dataInputStream1.readBoolean();

                                        // Only a stored header of 4 rows, 1 column and ascending
                                        // order is accepted; any other header, or a read that
                                        // throws, deletes the store and falls through to the
                                        // defaults below.
                                        if (v == 4 && text == 1 && false == i) {
                                        values = new String[4][];
                                        keys = new int[4][];

                                        for (int i2 = 0; i2 < 4; i2++) {
                                                values[i2] = new String[1];
                                                keys[i2] = new int[1];

                                                for (int i3 = 0; i3 < 1; i3++) {
                                                values[i2][i3] = dataInputStream1.readUTF();
                                                keys[i2][i3] = dataInputStream1.readInt();
                                                }
                                        }

                                        dataInputStream1.close();
                                        } else {
                                        dataInputStream1.close();
                                        dataInputStream1 = null;
                                        s.closeRecordStore();

                                        RecordStore.deleteRecordStore(name);
                                        s = RecordStore.openRecordStore(name, true);
                                        counter = 1;
                                        }
                                } catch (Exception e) {
                                        s.closeRecordStore();

                                        RecordStore.deleteRecordStore(name);
                                        s = RecordStore.openRecordStore(name, true);
                                        counter = 1;
                                } finally {
                                        if (dataInputStream1 != null) {
                                        dataInputStream1.close();
                                        }

                                }
                        }

                        // Counts are assigned here rather than read from the header, so a loaded
                        // table and a default table end up with the same shape.
                        this.rowCount = 4;
                        this.columnCount = 1;
                        this.descending = false;

                        // The counter flags a recreated store, so defaults are written even though
                        // the emptiness check alone would also catch it.
                        if (s.getNumRecords() == 0 || counter != 0) {
                                values = new String[4][];
                                keys = new int[4][];

                                for (int i = 0; i < 4; i++) {
                                        values[i] = new String[1];
                                        keys[i] = new int[1];

                                        for (int i2 = 0; i2 < 1; i2++) {
                                        values[i][i2] = defaultNames;
                                        keys[i][i2] = defaultScore;
                                        }
                                }

                                byte[] data1 = this.serialize();
                                s.addRecord(data1, 0, data1.length);
                        }

                        s.closeRecordStore();
                } catch (Throwable t) {
                        throw rethrow(t);
                }
        }

        public final void save() {
                try {
                        try {
                                // Saving replaces the whole store so the data always sits in
                                // record 1; if the delete throws, record 1 is overwritten in place
                                // instead.
                                RecordStore.deleteRecordStore(this.storeName);
                                RecordStore s = RecordStore.openRecordStore(this.storeName, true);
                                byte[] data = this.serialize();
                                s.addRecord(data, 0, data.length);
                                s.closeRecordStore();
                        } catch (Exception e) {
                                RecordStore s = RecordStore.openRecordStore(this.storeName, true);
                                byte[] data = this.serialize();
                                s.setRecord(1, data, 0, data.length);
                                s.closeRecordStore();
                        }
                } catch (Throwable t) {
                        throw rethrow(t);
                }
        }

        private byte[] serialize() {
                try {
                        ByteArrayOutputStream bos = null;

                        byte[] result;
                        try {
                                bos = new ByteArrayOutputStream();
                                DataOutputStream os = new DataOutputStream(bos);
                                // Counts are written as single bytes, so values above 127 would
                                // read back negative and fail the header check on load.
                                os.writeByte(this.rowCount);
                                os.writeByte(this.columnCount);
                                os.writeBoolean(this.descending);

                                for (int i = 0; i < this.rowCount; i++) {
                                        for (int i2 = 0; i2 < this.columnCount; i2++) {
                                                os.writeUTF(this.values[i][i2]);
                                                os.writeInt(this.keys[i][i2]);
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

        public final boolean qualifies(int lowestScore, int highestScore) {
                // The first argument picks the row, and the threshold is that row's last column;
                // with descending false, a second argument below it qualifies.
                int threshold = this.keys[lowestScore][this.columnCount - 1];
                if (this.descending) {
                        if (highestScore > threshold) {
                                return true;
                        }

                        return false;
                } else if (highestScore < threshold) {
                        return true;
                } else {
                        return false;
                }
        }

        public final int getKey(int score, int player) {
                return this.keys[score][player];
        }


  public final void insert(int row, String playerName, int score) {
        // A score equal to the previous call's score, or zero, is ignored; the starting value
        // makes the first call with any other nonzero score go through.
        if (this.lastScore != score && score!= 0) {
                // Empty or null names become a single space, because writeUTF is called with every
                // stored name during serialize.
                if (playerName == null || playerName.equals("")) playerName = " ";
                int targetRow = this.columnCount - 1;
                if (this.descending) {
                        // Walks from the last column toward the front while the new score ranks
                        // ahead, so equal scores are placed after existing ones.
                        while (targetRow >= 0 && score > keys[row][targetRow]) {
                                targetRow--;
                        }
                } else {
                        while (targetRow >= 0 && score < keys[row][targetRow]) {
                                targetRow--;
                        }
                }
                // Shifts entries one column right from the insertion point; the last column's
                // entry falls off.
                for(int i = columnCount -2; i >= (targetRow +1); i--) {
                          this.values[row][i+1] = this.values[row][i]; 
                          this.keys[row][i+1] = this.keys[row][i]; 
                }
                // When targetRow ends at the last column the score ranks behind everything and
                // nothing is stored.
                if (targetRow+1 < columnCount) {
                        this.values[row][targetRow+1] = playerName;
                        this.keys[row][targetRow+1] = score;  
                }
        }
        // Updated even when the insert was skipped, so a repeated score is rejected on the
        // following call as well.
        this.lastScore = score;       
  }

        // Rethrows checked exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
        }

        private String[][] values;
        private int[][] keys;
        private String storeName;
        private int rowCount;
        private int columnCount;
        private boolean descending;
        private int lastScore = 300000; 

          
}
