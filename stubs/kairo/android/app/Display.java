// Stand-in for the maker's kairo framework, written from the project's calls (not the original).
package kairo.android.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BiConsumer;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import kairo.android.ui.Graphics;

/**
 * The screen: a back buffer (e.g. 240x320) shown scaled up in a window. Creating it opens no
 * window (tests can draw on it headless); run(frame) opens the window and runs the frame loop.
 */
public final class Display {
    private static final int FRAME_MS = 33; // about 30 frames a second

    private static Display instance;

    private final int width, height, scale;
    private final BufferedImage buffer;
    private Graphics2D current;

    public Display(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = Math.max(1, scale);
        this.buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        instance = this;
    }

    /** The display created last. */
    public static Display getInstance() {
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** How many window pixels show one display pixel. */
    public int getScale() {
        return scale;
    }

    /** Vertical scroll of the view; the stand-in does not scroll. */
    public int getScroll() {
        return 0;
    }

    /** Left inset of the 240-wide layout area; none here. */
    public int getOffsetX() {
        return 0;
    }

    /** A fresh drawing context on the back buffer (origin 0,0, no clip, black, default font). */
    public Graphics graphics() {
        if (current != null) {
            current.dispose();
        }
        current = buffer.createGraphics();
        return new Graphics(current);
    }

    /**
     * Opens the window and, about 30 times a second on the Swing event thread, polls the Input,
     * clears the back buffer, calls frame.run() (update and paint the screen stack) and shows
     * the result. A click on the window goes to touch as its position on the display, between
     * two frames. Returns at once; closing the window ends the program.
     */
    public void run(Runnable frame, BiConsumer<Integer, Integer> touch) {
        SwingUtilities.invokeLater(() -> {
            JPanel view = new JPanel() {
                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    g2.drawImage(buffer, 0, 0, width * scale, height * scale, null);
                }
            };
            view.setPreferredSize(new Dimension(width * scale, height * scale));
            view.setFocusable(true);
            view.setFocusTraversalKeysEnabled(false);
            view.addKeyListener(Input.getInstance());
            view.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    touch.accept(e.getX() / scale, e.getY() / scale);
                }
            });
            JFrame window = new JFrame("Village");
            window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            window.setResizable(false);
            window.add(view);
            window.pack();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
            view.requestFocusInWindow();
            Timer timer = new Timer(FRAME_MS, e -> {
                Input.getInstance().poll();
                Graphics2D g = buffer.createGraphics();
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, width, height);
                g.dispose();
                try {
                    frame.run();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                view.repaint();
            });
            timer.setCoalesce(true);
            timer.start();
        });
    }
}
