/**
 * Loader thread: mode 0 loads what a new or continued game needs (the data.d tables, the save
 * records, the world and its map), mode 1 what a battle needs (backgrounds, pet sprites). When it
 * is done it sets phase to -1, which GameCanvas screen state 20 and BattleScreen screen -30 wait on.
 */
public final class BattleMenu implements Runnable {
    private BattleScreen screen;
    private int mode;

    public BattleMenu(BattleScreen screen, int mode) {
        this.screen = screen;
        this.mode = mode;
        // phase is cleared before the thread starts, so a screen waiting for -1 never sees one
        // left from an earlier load.
        screen.phase = 0;
        new Thread(this).start();
    }

    public void run() {
        try {
            if (mode == 0) {
                screen.loadData();
                screen.loadCounters();
                screen.loadLevels();
                screen.loadItemTable();
                screen.loadPets(0);
                screen.loadPets(1);
            } else {
                screen.loadBattleAssets();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is reached even when a load throws, so the waiting screens never hang; the loads
        // after the failing one are skipped.
        screen.phase = -1;
    }
}
