package app.game;

import app.text.Draw;

import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the community and ranking service that GameScreen builds as its overlay. The
 * service is not part of this project: each of its pages shows that the service is not there,
 * and the back or confirm key returns to the menu it was opened from.
 */
public class Overlay {
    /** While true the page takes the whole frame. */
    public boolean visible;

    private int backKey;
    private int okKey;
    private int width;
    private int height;
    private String title;
    private int screen;

    public Overlay(STA midlet, String communityId, String communityKey, int okKey, int backKey,
            int width, int height, int badgeX, int badgeY, GameScreen host) {
        this.okKey = okKey;
        this.backKey = backKey;
        this.width = width;
        this.height = height;
    }

    /** The community page, from the main menu. */
    public void openCommunity(int page) {
        open("\u793e\u533a");
    }

    /** The ranking page, from the main menu. */
    public void openRanking(int page) {
        open("\u79ef\u5206\u699c\u5355");
    }

    /** The community page, from the in-game menu. */
    public void setMode(int mode) {
        open("\u793e\u533a");
    }

    /** Would send a new best score to the ranking; the page says it is not there. */
    public void submitScore(int score) {
        open("\u79ef\u5206\u699c\u5355");
    }

    /** GameScreen tells the screen it has entered. */
    public void update(int screenState) {
        screen = screenState;
    }

    /** The service would draw its entry badge over the screen; absent, it draws nothing. */
    public void draw(int screenState, Graphics g) {
    }

    /** The page: its title, "service unavailable" and the back key. */
    public void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(Draw.font);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u670d\u52a1\u6682\u4e0d\u53ef\u7528", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u8fd4\u56de", width - 6, height - 19, Graphics.TOP | Graphics.RIGHT);
        if (Draw.keyCode == backKey || Draw.keyCode == okKey || Draw.keyCode == -5 || Draw.keyCode == 53) {
            close();
        }
    }

    private void open(String title) {
        this.title = title;
        visible = true;
        GameScreen.resetKeys();
    }

    /** Back to the menu; the main menu gets its music again, which opening had stopped. */
    private void close() {
        visible = false;
        GameScreen.resetKeys();
        if (screen == 2) {
            GameScreen.playBgm("cover");
        }
    }
}
