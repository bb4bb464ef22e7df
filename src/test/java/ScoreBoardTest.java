/*
 * Checks ScoreBoard against MicroEmulator's in-memory record stores: a stored table of another
 * shape gives way to the defaults, and a track's best time changes only for a strictly faster one,
 * which then survives a save and a reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The best-times board's rules, on MicroEmulator's record stores. */
public class ScoreBoardTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.boot();
    }

    @Test
    public void aStoredTableOfAnotherShapeGivesWayToTheDefaults() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Odd", true);
        byte[] header = {2, 1, 0};
        store.addRecord(header, 0, header.length);
        store.closeRecordStore();
        ScoreBoard board = new ScoreBoard("Odd", "aaa", 300000, 4, 1, false);
        assertEquals(300000, board.getKey(3, 0));
    }

    @Test
    public void onlyAFasterNewTimeTakesTheTrack() throws Exception {
        ScoreBoard board = new ScoreBoard("Times", "aaa", 300000, 4, 1, false);
        // A time equal to the default 300000 does not qualify; one millisecond less does.
        assertFalse(board.qualifies(1, 300000));
        assertTrue(board.qualifies(1, 299999));
        board.insert(1, "", 90000);
        // The same time twice in a row is taken once only, even on another track.
        board.insert(2, "", 90000);
        assertEquals(300000, board.getKey(2, 0));
        board.insert(1, "", 95000);
        // Neither the slower 95000 nor a zero time displaces 90000.
        board.insert(1, "", 0);
        assertEquals(90000, board.getKey(1, 0));
        // A new board on the same store reads back what save wrote.
        board.save();
        assertEquals(90000, new ScoreBoard("Times", "aaa", 300000, 4, 1, false).getKey(1, 0));
    }
}
