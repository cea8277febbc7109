package lib.engine.game;

import engine.core.entity.SpriteSet;

/** Makes the Renderers of the menu portraits. */
public final class RenderFactory {

    /** Frames per NPC in the "npc" set. */
    private static final int NPC_FRAMES = 12;

    /**
     * Character characterType of the hero in state mode (1 standing, the only mode the menus draw):
     * the steps of its "role" sequence, as Hero numbers them (character * 32 + state).
     */
    public static Renderer createHero(int mode, int characterType) {
        int[] seq = SpriteSet.get("role").sequence(characterType * 32 + mode);
        return new Renderer(seq[5], seq.length - 5);
    }

    /** NPC npcId, animated over its first `frames` frames ("npc" set). */
    public static Renderer createNpc(int npcId, int frames) {
        return new Renderer(npcId * NPC_FRAMES, frames);
    }
}
