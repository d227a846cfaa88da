package org.melsavo.lucli.ui;

import java.util.Locale;

/**
 * A one-line text progress bar on {@code System.out}, redrawn in place with {@code \r} so a long
 * download shows it is moving without scrolling the terminal. With a known total it shows the bar,
 * the percentage and the bytes; with an unknown total (-1) only the bytes so far.
 */
public final class ProgressBar {

    private static final int WIDTH = 30;

    private final String label;
    private final long total;

    /** @param total the expected number of bytes, or -1 when the size is not known */
    public ProgressBar(String label, long total) {
        this.label = label;
        this.total = total;
    }

    /** Redraw the line for {@code done} bytes so far. */
    public void update(long done) {
        if (total > 0) {
            final int percent = (int) Math.min(100, done * 100 / total);
            final int filled = percent * WIDTH / 100;
            System.out.print(String.format(Locale.ROOT, "\r%s [%s%s] %3d%% %d/%d bytes",
                    label, "=".repeat(filled), " ".repeat(WIDTH - filled), percent, done, total));
        } else {
            System.out.print(String.format(Locale.ROOT, "\r%s %d bytes", label, done));
        }
        System.out.flush();
    }

    /** End the bar's line and print {@code message} below it. */
    public void complete(String message) {
        System.out.println();
        System.out.println(message);
    }
}
