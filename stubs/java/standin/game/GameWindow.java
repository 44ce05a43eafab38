// Stand-in host (for Minecraft's window, not served here): an AWT window at a GUI scale of 2 that shows the current
// screen, ticks the client 20 times a second and passes the mouse and keys (as GLFW key codes) to it.
package standin.game;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.minecraft.class_310;

final class GameWindow extends JPanel {
    /**
     * Fixed here; Minecraft picks the scale from the window size and its options.
     */
    private static final int SCALE = 2;
    private static final Map<Integer, Integer> GLFW_KEYS = Map.of(KeyEvent.VK_ENTER, 257, KeyEvent.VK_ESCAPE, 256,
            KeyEvent.VK_BACK_SPACE, 259, KeyEvent.VK_TAB, 258, KeyEvent.VK_DELETE, 261);
    private final class_310 client;
    private double mouseX;
    private double mouseY;

    private GameWindow(class_310 client) {
        this.client = client;
        setPreferredSize(new Dimension(class_310.GUI_WIDTH * SCALE, class_310.GUI_HEIGHT * SCALE));
        setFocusable(true);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                move(e);
                requestFocusInWindow();
                // Only left presses reach the client, without a button index; Minecraft passes
                // every button.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    client.mouseClicked(mouseX, mouseY);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                double lastX = mouseX;
                double lastY = mouseY;
                move(e);
                client.mouseDragged(mouseX, mouseY, mouseX - lastX, mouseY - lastY);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                move(e);
                if (SwingUtilities.isLeftMouseButton(e)) {
                    client.mouseReleased(mouseX, mouseY);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                move(e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                move(e);
                client.mouseScrolled(mouseX, mouseY, -e.getPreciseWheelRotation());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only these five are translated; other AWT codes pass unchanged, matching GLFW
                // for letters, digits and Space, not arrows or F keys.
                client.keyPressed(GLFW_KEYS.getOrDefault(e.getKeyCode(), e.getKeyCode()));
            }

            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() >= ' ' && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getKeyChar() != 127) {
                    client.charTyped(e.getKeyChar());
                }
            }
        });
    }

    private void move(MouseEvent e) {
        mouseX = e.getX() / (double) SCALE;
        mouseY = e.getY() / (double) SCALE;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D graphics = (Graphics2D) g.create();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.scale(SCALE, SCALE);
        client.render(graphics, (int) mouseX, (int) mouseY);
        graphics.dispose();
    }

    static void open(class_310 client) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Minecraft 1.20.1 (stand-in) with Velvovio");
            GameWindow window = new GameWindow(client);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(window);
            frame.pack();
            frame.setVisible(true);
            window.requestFocusInWindow();
            new Timer(50, event -> {
                client.tick();
                if (!client.running) {
                    System.exit(0);
                }
                // Repaints once per tick, about 20 frames a second, not at Minecraft's frame rate.
                window.repaint();
            }).start();
        });
    }
}
