// Stand-in for the client library of the score-upload service (not rebuilt, not served): nothing
// is sent anywhere. checkPoints writes the upload it receives (QQ number and points) to standard
// output and answers whether it handed it on: yes, unless a test sets Launcher.answer to false.
import javax.microedition.midlet.MIDlet;

public class Launcher {
    /** What checkPoints answers; tests set it to false to see the failure screen. */
    public static boolean answer = true;

    /** The real client set itself up for the MIDlet here; the stand-in has nothing to set up. */
    public static void init(MIDlet midlet) {
    }

    public static Launcher forConnection(MIDlet midlet) {
        return new Launcher();
    }

    /** The three codes are the service's own (the game passes 1, 0, 0); true means uploaded. */
    public boolean checkPoints(int code1, int code2, int code3, String qq, int points) {
        System.out.println("Launcher upload: qq=" + qq + " points=" + points
                + " codes=" + code1 + "," + code2 + "," + code3 + " answer=" + answer);
        return answer;
    }
}
