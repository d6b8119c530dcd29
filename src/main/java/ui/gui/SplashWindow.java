/*
 * Keeps start-up progress as two static counters, total units reserved and units done, and redraws
 * the bar from both whenever either changes. showSplash pushes the current counts at once, so
 * shares reserved before the window appears still count. Static methods lock the class. A share
 * locks itself and then calls advance, which locks the class. Display queues all its component
 * work on the Swing event thread, so progress may be reported from any thread.
 */
package ui.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import pipeline.Constants;

/**
 * The start-up splash with its progress bar. Parts of the start reserve a share of the bar with
 * allocSplashWindowProgress and fill it as they go. While no splash is shown (CLI and server
 * mode), the progress calls only count and no AWT class is loaded: the window lives in the nested
 * Display class, which is loaded by showSplash alone.
 */
public final class SplashWindow {

    /**
     * Only grows. Two shares of 30 and 70 give a bar maximum of 100.
     */
    private static int totalUnits = 0;
    private static int doneUnits = 0;
    private static Display display = null;

    private SplashWindow() {
    }

    /** Shows the splash; called by the GUI start. */
    public static synchronized void showSplash() {
        if (display == null) {
            display = new Display();
            // Catches the new bar up with progress made before the splash was shown.
            display.update(doneUnits, totalUnits);
        }
    }

    /** Closes the splash, if shown. */
    public static synchronized void closeSplash() {
        if (display != null) {
            display.close();
            display = null;
        }
    }

    public static synchronized SplashWindowProgress allocSplashWindowProgress(int units) {
        totalUnits += units;
        changed();
        return new SplashWindowProgress(units);
    }

    private static synchronized void advance(int units) {
        doneUnits += units;
        changed();
    }

    /**
     * Called only from synchronized methods, so both counters are read under the class lock.
     */
    private static void changed() {
        if (display != null) {
            display.update(doneUnits, totalUnits);
        }
    }

    /**
     * One share of the progress bar.
     */
    public static class SplashWindowProgress {

        private int unitsLeft;

        private SplashWindowProgress(int units) {
            unitsLeft = units;
        }

        /** Fills units of this share, never more than is left of it. */
        public synchronized void increaseProgress(int units) {
            // Clamps to what is left of the share. A share of 10 with 7 left advances by 7 for
            // increaseProgress(9). Zero or negative units change nothing.
            int n = Math.min(units, unitsLeft);
            if (n > 0) {
                unitsLeft -= n;
                advance(n);
            }
        }

        /** Fills whatever is left of this share. */
        public synchronized void release() {
            // A second release does nothing, because nothing is left.
            increaseProgress(unitsLeft);
        }
    }

    private static final class Display {

        private final JWindow window = new JWindow();
        private final JProgressBar bar = new JProgressBar();

        Display() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JPanel panel = new JPanel(new BorderLayout(8, 8));
                    panel.setBorder(BorderFactory.createEmptyBorder(24, 24, 16, 24));
                    JLabel label = new JLabel(
                            "Pipeline " + Constants.completeVersion,
                            SwingConstants.CENTER);
                    panel.add(label, BorderLayout.CENTER);
                    panel.add(bar, BorderLayout.SOUTH);
                    window.setContentPane(panel);
                    window.setSize(360, 120);
                    window.setLocationRelativeTo(null);
                    window.setVisible(true);
                }
            });
        }

        void update(final int done, final int total) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Keeps the maximum at least 1, so a bar with no shares reserved still has a
                    // valid range.
                    bar.setMaximum(Math.max(total, 1));
                    bar.setValue(done);
                }
            });
        }

        void close() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    window.dispose();
                }
            });
        }
    }
}
