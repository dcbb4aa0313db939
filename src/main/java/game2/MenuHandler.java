package game2;

public final class MenuHandler {
    private GameCanvas game;
    private GameData data;

    public MenuHandler(GameCanvas game, GameData data) {
        this.game = game;
        this.data = data;
    }

    /**
     * Puts the terrain and the match timer back to their start so that a
     * match load, begun or broken off, builds again from its first step.
     */
    public final void reset() {
        this.game.matchScreen.stopTimer();
        this.data.terrain.initState();
    }
}
