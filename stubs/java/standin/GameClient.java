/*
 * Builds the client before running the mods' entrypoints, then wires the panel's paint, key, mouse
 * and drop events to it and drives ticks and repaints from two Swing timers.
 */
package standin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Stand-in game client: loads the mods as the loader does, then shows the game's screens in an AWT
 * window at GUI scale 2, ticks 20 times a second and hands the window's input to the game client
 * stand-in. Everything runs on the AWT event thread.
 */
public final class GameClient {
    private static final int SCALE = 2;
    private static final int WIDTH = 600;
    private static final int HEIGHT = 380;

    private GameClient() {
    }

    public static void main(String[] args) throws Exception {
        class_310 client = new class_310(WIDTH, HEIGHT);
        FabricLoader.getInstance().invokeEntrypoints();

        JFrame frame = new JFrame("Stand-in game client");
        int[] mouse = new int[2];
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D graphics = (Graphics2D) g;
                graphics.setColor(new Color(0x2B2B33));
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics.scale(SCALE, SCALE);
                client.render(graphics, mouse[0], mouse[1]);
            }
        };
        panel.setPreferredSize(new Dimension(WIDTH * SCALE, HEIGHT * SCALE));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The AWT key code is passed as the scan code, where GLFW would give a platform
                // scan code.
                client.keyPressed(glfwKey(e.getKeyCode()), e.getKeyCode(), modifiers(e));
            }

            @Override
            public void keyTyped(KeyEvent e) {
                client.charTyped(e.getKeyChar(), modifiers(e));
            }
        });
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                panel.requestFocusInWindow();
                client.mousePressed(e.getX() / (double) SCALE, e.getY() / (double) SCALE, e.getButton() - 1);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                client.mouseReleased(e.getX() / (double) SCALE, e.getY() / (double) SCALE, e.getButton() - 1);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int x = e.getX() / SCALE, y = e.getY() / SCALE;
                // The button is always given as 0, whichever mouse button drags.
                client.mouseDragged(e.getX() / (double) SCALE, e.getY() / (double) SCALE, 0, x - mouse[0], y - mouse[1]);
                mouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mouse[0] = e.getX() / SCALE;
                mouse[1] = e.getY() / SCALE;
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                client.mouseScrolled(e.getX() / (double) SCALE, e.getY() / (double) SCALE, -e.getPreciseWheelRotation());
            }
        };
        panel.addMouseListener(mouseAdapter);
        panel.addMouseMotionListener(mouseAdapter);
        panel.addMouseWheelListener(mouseAdapter);
        new DropTarget(panel, new DropTargetAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent event) {
                try {
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> files = (List<File>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    client.filesDropped(files.stream().map(File::toPath).toList());
                    event.dropComplete(true);
                } catch (Exception e) {
                    event.dropComplete(false);
                }
            }
        });

        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                client.stop();
                System.exit(0);
            }
        });
        frame.setResizable(false);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        panel.requestFocusInWindow();

        new Timer(50, e -> {
            client.tick();
            frame.setTitle(client.field_1755 == null ? "Stand-in game client" : client.field_1755.method_25440().getString());
        }).start();
        new Timer(16, e -> panel.repaint()).start();
    }

    private static int glfwKey(int awtKey) {
        return switch (awtKey) {
            case KeyEvent.VK_ESCAPE -> 256;
            case KeyEvent.VK_ENTER -> 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            case KeyEvent.VK_SHIFT -> 340;
            case KeyEvent.VK_CONTROL -> 341;
            case KeyEvent.VK_ALT -> 342;
            // Unlisted keys keep their AWT code, which matches GLFW for letters and digits but not
            // for others, such as F1: 112 here against GLFW's 290.
            default -> awtKey;
        };
    }

    private static int modifiers(InputEvent e) {
        // No bit is set for the Super key, which GLFW gives as 8.
        return (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0);
    }
}
