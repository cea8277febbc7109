package lib.core.load;

import app.game.MenuScene;

/** The last loading step before the menus: cuts the menu frames from their sheet in advance. */
public final class Loader {

    public static void load() {
        MenuScene.resources.prepare();
    }
}
