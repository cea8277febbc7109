package lib.core.gfx;

/** A palette swap: each colour of `from` becomes the colour at the same index of `to`. */
public class ColorScheme {

    private final int[] from;
    private final int[] to;

    public ColorScheme(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    /** Recolours ARGB pixels in place; alpha is kept. */
    public void apply(int[] argb) {
        for (int p = 0; p < argb.length; p++) {
            for (int k = 0; k < from.length; k++) {
                if ((argb[p] & 0xFFFFFF) == from[k]) {
                    argb[p] = argb[p] & 0xFF000000 | to[k];
                    break;
                }
            }
        }
    }
}
