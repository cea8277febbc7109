package app.game;

import engine.core.entity.Guardian;

/**
 * The stage in play. Its objects are Game.objects under another name (see Game.setObjects).
 */
public final class Stage {
    public static Guardian[] objects;
}
