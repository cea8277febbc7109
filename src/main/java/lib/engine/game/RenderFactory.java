package lib.engine.game;

/** Makes the Renderers of the menu portraits. */
public final class RenderFactory {

    /** Frames per NPC in the "npc" set. */
    private static final int NPC_FRAMES = 12;

    /** First of the 8 "role" frames the hero stands in; every character type shares them. */
    private static final int HERO_STANDING = 1;

    /** The hero standing (mode 1, the only mode the menus draw) in the "role" set. */
    public static Renderer createHero(int mode, int characterType) {
        return new Renderer(HERO_STANDING, 8);
    }

    /** NPC npcId, animated over its first `frames` frames ("npc" set). */
    public static Renderer createNpc(int npcId, int frames) {
        return new Renderer(npcId * NPC_FRAMES, frames);
    }
}
