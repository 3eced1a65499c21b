import static org.junit.Assert.*;

import org.junit.Test;

public class MiniGameTest {
    @Test
    public void explore() throws Exception {
        BattleScreen s = MapWalk.toMap1();
        MapWalk.walk(-3, -3, -3);
        java.lang.reflect.Field fx = BattleView.class.getDeclaredField("posX"); fx.setAccessible(true);
        java.lang.reflect.Field fy = BattleView.class.getDeclaredField("posY"); fy.setAccessible(true);
        System.out.println("pos " + fx.get(s.player) + "," + fy.get(s.player) + " map " + s.player.mapIndex + " dir " + s.player.direction + " sdir " + s.direction);
        try { MapWalk.talk(-2, 69); } finally {
        System.out.println("pos " + fx.get(s.player) + "," + fy.get(s.player) + " map " + s.player.mapIndex + " dir " + s.player.direction+ " sdir " + s.direction + " mode " + s.player.mode + " id " + BattleScreen.screenId + " msg " + s.message); }
        System.out.println("gold " + s.gold);
    }
}
