import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The score menu from the title: its pages, the QQ-number input, the upload's success and failure, the best score kept. */
public class ScoreMenuTest {
    /** From the score menu's upload item, pages on to the QQ input screen -125. */
    static void toInput() {
        // Each press pages on, until the input screen is reached.
        while (BattleScreen.screenId != -125) {
            GameDriver.key(-6);
        }
    }

    @Test
    public void uploadSucceedsOrFailsAndTheBestScoreIsKept() throws Exception {
        TitleMenuTest.toTitle();
        GameCanvas canvas = TitleMenuTest.canvas;
        BattleScreen screen = TitleMenuTest.screen;
        screen.loadCounters();
        screen.catchRecords[85] = 42; // 42 of 84 caught: 100 game points, 50 QQ points
        TitleMenuTest.choose(6);
        assertEquals(8, canvas.subState);
        PhoneInputScreen input = screen.phoneInput;
        assertTrue(input.messages[0].contains("累计最高游戏积分为100分"));
        GameDriver.key(-1); // up wraps to the last item
        assertEquals(3, input.messageIndex);
        GameDriver.key(-2);
        GameDriver.key(-2);
        assertEquals(1, input.messageIndex);
        toInput();

        // Digits 1, 2, 3 and 9 go in as character codes 49 to 51 and 57. The other keys between
        // them leave the text 293.
        for (int k : new int[]{49, 50, 51, -3, 57, -3, -3, -8, -4, -4}) {
            GameDriver.key(k);
        }
        assertEquals("293", screen.inputText);
        GameDriver.key(-6); // asks, then uploads: success leads on to the PK item
        GameDriver.key(-6);
        GameDriver.key(-5);
        assertEquals(-127, BattleScreen.screenId);
        assertEquals(2, input.messageIndex);

        RecordStore store = RecordStore.openRecordStore("baijinSMS", false);
        // Record 1 holds the best score as a 4-byte big-endian int, as DataInputStream.readInt
        // reads it.
        assertEquals(100, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        // A fresh canvas reads the best score from the store, as the next start does.
        GameCanvas next = new GameCanvas(canvas.midlet); // as the next start reads it
        Field f = GameCanvas.class.getDeclaredField("battleScreen");
        f.setAccessible(true);
        assertEquals(100, ((BattleScreen) f.get(next)).bestScore);

        // Launcher.answer is static. It stays false for the rest of this JVM, which surefire gives
        // to this class alone.
        Launcher.answer = false; // failure: a key goes back to the input
        GameDriver.key(-1);
        toInput();
        GameDriver.key(-6);
        GameDriver.key(-6);
        GameDriver.key(-5);
        assertEquals(-125, BattleScreen.screenId);
        assertEquals(1, input.messageIndex);
        GameDriver.key(-7); // back from the input, then back to the title
        GameDriver.key(-7);
        assertEquals(40, canvas.screenState);
        assertEquals(0, canvas.subState);
    }
}
