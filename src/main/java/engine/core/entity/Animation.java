package engine.core.entity;

/**
 * The playing sequence of a sprite: its step (called the frame by the callers), one step per
 * tick. A sequence that does not loop stops on its last step and is then finished.
 */
public class Animation {

    private int[] sequence;
    private int step;
    private boolean loop;
    private boolean finished;

    Animation(int[] sequence) {
        play(sequence);
    }

    /** Starts sequence from its first step. */
    void play(int[] sequence) {
        this.sequence = sequence;
        loop = sequence[0] == 1;
        step = 0;
        finished = false;
    }

    /** The frame of the set the current step shows. */
    int image() {
        return sequence[5 + step];
    }

    /** The sequence's body box: {anchor, width, height, reach}. */
    int box(int field) {
        return sequence[1 + field];
    }

    public int getFrame() {
        return step;
    }

    // Other names its callers use for getFrame.
    public int frame() {
        return getFrame();
    }

    public int count() {
        return getFrame();
    }

    /** Jumps to step, which plays on from there. */
    public void setFrame(int step) {
        if (step >= getFrameCount()) {
            step = getFrameCount() - 1;
        }
        this.step = step < 0 ? 0 : step;
        finished = false;
    }

    public void setSequence(int step) {
        setFrame(step);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isDone() {
        return isFinished();
    }

    public int getFrameCount() {
        return sequence.length - 5;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** Moves on one step: a looping sequence wraps, another stops finished on its last step. */
    public void advance() {
        if (step + 1 < getFrameCount()) {
            step++;
        } else if (loop) {
            step = 0;
        } else {
            finished = true;
        }
    }
}
