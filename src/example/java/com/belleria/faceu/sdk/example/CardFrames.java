package com.belleria.faceu.sdk.example;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Camera frames for the example and the tests, as the preview callback delivers them (NV21):
 * an ID card's front or back, drawn in the machine's CJK font, and a face.
 */
public class CardFrames {

    /**
     * The front: the text on the left, the portrait on the right (where the scan screen cuts the
     * card portrait), the number along the bottom.
     */
    public static byte[] front(int width, int height, String name, String idNo) {
        BufferedImage image = card(width, height);
        Graphics2D g = text(image);
        String birth = idNo.substring(6, 10) + "年" + Integer.parseInt(idNo.substring(10, 12)) + "月" + Integer.parseInt(idNo.substring(12, 14)) + "日";
        String[] lines = {"姓名 " + name, "性别 男  民族 汉", "出生 " + birth, "住址 北京市朝阳区", "建国路1号"};
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width / 20, height * (2 + i) / 10);
        }
        g.drawString("公民身份号码 " + idNo, width / 20, height * 85 / 100);
        drawFace(g, width * 70 / 100, height / 10, width * 25 / 100, height * 60 / 100);
        return toNv21(image);
    }

    public static byte[] back(int width, int height) {
        BufferedImage image = card(width, height);
        Graphics2D g = text(image);
        g.drawString("签发机关 北京市公安局朝阳分局", width / 20, height * 6 / 10);
        g.drawString("有效期限 2010.01.01-2030.01.01", width / 20, height * 75 / 100);
        return toNv21(image);
    }

    /**
     * A face filling the frame; shift moves it, as a head does between actions.
     */
    public static byte[] face(int width, int height, int shift) {
        BufferedImage image = card(width, height);
        Graphics2D g = image.createGraphics();
        drawFace(g, width / 4 + shift, height / 8, width / 2, height * 3 / 4);
        return toNv21(image);
    }

    /**
     * A frame with nothing on it.
     */
    public static byte[] blank(int width, int height) {
        return toNv21(card(width, height));
    }

    private static BufferedImage card(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static Graphics2D text(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setFont(new Font("WenQuanYi Zen Hei", Font.PLAIN, image.getHeight() / 22));
        return g;
    }

    private static void drawFace(Graphics2D g, int x, int y, int w, int h) {
        g.setColor(new Color(0xE0B090));
        g.fillOval(x, y, w, h);
        g.setColor(new Color(0x303030));
        g.fillOval(x + w / 4, y + h / 3, w / 8, h / 12);
        g.fillOval(x + w * 5 / 8, y + h / 3, w / 8, h / 12);
        g.fillRect(x + w / 3, y + h * 3 / 4, w / 3, h / 20);
    }

    /**
     * RGB to NV21 (BT.601): the Y plane, then V and U interleaved for each 2x2 block.
     */
    static byte[] toNv21(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y >> 1) * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
