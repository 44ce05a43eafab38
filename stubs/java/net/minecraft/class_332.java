// Stand-in for Minecraft 1.20's DrawContext (class_332): draws with Java2D in GUI coordinates when the host has a window,
// and keeps every text it draws, so a frame without a window can still be read.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class class_332 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
    private static final Map<class_2960, BufferedImage> TEXTURES = new ConcurrentHashMap<>();
    public final List<String> texts = new ArrayList<>();
    private final Graphics2D graphics;
    private final AffineTransform base;
    private final class_4587 matrices = new class_4587();
    private final List<Shape> scissors = new ArrayList<>();

    public class_332(Graphics2D graphics) {
        this.graphics = graphics;
        this.base = graphics == null ? null : graphics.getTransform();
        if (graphics != null) {
            graphics.setFont(FONT);
        }
    }

    public class_4587 method_51448() {
        return matrices;
    }

    private boolean prepare() {
        if (graphics == null) {
            return false;
        }
        AffineTransform transform = new AffineTransform(base);
        transform.concatenate(matrices.peek());
        graphics.setTransform(transform);
        return true;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (prepare()) {
            graphics.setColor(new Color(color, true));
            graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        }
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        texts.add(text);
        if (prepare()) {
            // Minecraft treats a color without alpha as opaque.
            int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
            graphics.setColor(new Color(argb, true));
            graphics.drawString(text, x, y + 8);
        }
        return x + renderer.method_1727(text);
    }

    public void drawCentered(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        String value = text.getString();
        method_25303(renderer, value, centerX - renderer.method_1727(value) / 2, y, color);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        BufferedImage image = TEXTURES.computeIfAbsent(texture, class_332::load);
        // A texture that can't be loaded draws nothing here, whereas the game draws its
        // missing-texture pattern in its place.
        if (image == null || !prepare()) {
            return;
        }
        int sx1 = Math.round(u / textureWidth * image.getWidth());
        int sy1 = Math.round(v / textureHeight * image.getHeight());
        int sx2 = Math.round((u + width) / textureWidth * image.getWidth());
        int sy2 = Math.round((v + height) / textureHeight * image.getHeight());
        graphics.drawImage(image, x, y, x + width, y + height, sx1, sy1, sx2, sy2, null);
    }

    private static BufferedImage load(class_2960 texture) {
        try (InputStream in = class_332.class.getClassLoader().getResourceAsStream(texture.resourcePath())) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception ex) {
            return null;
        }
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        if (graphics != null) {
            graphics.setTransform(base);
            scissors.add(graphics.getClip());
            graphics.clip(new Rectangle(x1, y1, x2 - x1, y2 - y1));
        }
    }

    public void method_44380() {
        // Disabling the scissor with none open does nothing here, whereas the game throws an
        // IllegalStateException for the stack underflow.
        if (graphics != null && !scissors.isEmpty()) {
            graphics.setTransform(base);
            graphics.setClip(scissors.remove(scissors.size() - 1));
        }
    }
}
