// Stand-in helper for the stub servers (no outside service of its own): makes the small images the
// stand-ins serve (scene pictures, thumbnails, avatars, nubbin icons, Flickr photos, YouTube
// thumbnails) with javax.imageio, so no image file has to be shipped.
package com.raldator.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;

final class Images {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {}

    /** "#rrggbb" or, when missing, a colour derived from the seed text. */
    static int color(String hex, String seed) {
        if (hex != null && hex.matches("#?[0-9a-fA-F]{6}")) return Integer.parseInt(hex.replace("#", ""), 16);
        return Color.HSBtoRGB((seed == null ? 0 : seed.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f) & 0xffffff;
    }

    /** A picture of the given size: the colour, with a lighter disc and a darker band. */
    static BufferedImage draw(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(rgb);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        int d = Math.min(w, h) / 2;
        g.fillOval(w / 2 - d / 2, h / 2 - d / 2, d, d);
        g.setColor(c.darker());
        g.fillRect(0, h - Math.max(1, h / 8), w, Math.max(1, h / 8));
        g.dispose();
        return img;
    }

    static byte[] png(int w, int h, int rgb) {
        return encode(draw(w, h, rgb), "png");
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The decoded image, or null when the bytes are no image ImageIO knows. */
    static BufferedImage read(byte[] data) {
        try {
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Scales to the width (height keeps the ratio); boxes (x1,y1,x2,y2 in 0..1) are outlined. */
    static BufferedImage scaleToWidth(BufferedImage src, int width, List<double[]> boxes) {
        int h = Math.max(1, (int) Math.round((double) src.getHeight() * width / src.getWidth()));
        BufferedImage img = new BufferedImage(width, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, h, null);
        if (boxes != null) {
            g.setColor(Color.WHITE);
            for (double[] b : boxes) {
                g.drawOval((int) (b[0] * width), (int) (b[1] * h),
                        Math.max(4, (int) ((b[2] - b[0]) * width)), Math.max(4, (int) ((b[3] - b[1]) * h)));
            }
        }
        g.dispose();
        return img;
    }
}
