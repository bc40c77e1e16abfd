// Stand-in for the vendor's cloud API, used by the tests and the example; not part of the SDK.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The stub's "vision": card text through Debian's tesseract (chi_sim), card field parsing, and two
 * simple image measures standing in for liveness and face comparison.
 */
final class StubVision {
    private StubVision() {
    }

    /** 18 characters that look like an ID number, allowing the usual OCR confusions. */
    private static final Pattern ID_CANDIDATE = Pattern.compile("[0-9OoDQIl|]{17}[0-9OoDQIl|Xx]");
    private static final Pattern ID_NO = Pattern.compile("\\d{17}[\\dXx]");
    private static final Pattern BIRTH = Pattern.compile("\\d{4}年\\d{1,2}月\\d{1,2}日");
    private static final Pattern VALID = Pattern.compile("(\\d{4}\\.\\d{2}\\.\\d{2})\\D?(\\d{4}\\.\\d{2}\\.\\d{2}|长期)");

    /** Runs tesseract on the image and returns its text, each line with all spaces removed. */
    static String ocr(byte[] image) throws IOException {
        File tmp = File.createTempFile("stub-card", ".jpg");
        try {
            Files.write(tmp.toPath(), image);
            Process p = new ProcessBuilder("tesseract", tmp.getAbsolutePath(), "stdout", "-l", "chi_sim", "--psm", "6")
                    .redirectError(ProcessBuilder.Redirect.appendTo(new File("/dev/null"))).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            return clean(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            tmp.delete();
        }
    }

    /** Removes spaces (ASCII, full-width and tabs) inside each line and drops empty lines. */
    static String clean(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\\R")) {
            String l = line.replaceAll("[\\s\u3000]+", "");
            if (!l.isEmpty()) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    static boolean isFront(String text) {
        String t = clean(text);
        return t.contains("公民身份号码") || ID_NO.matcher(t).find();
    }

    static boolean isBack(String text) {
        String t = clean(text);
        return t.contains("发机关") || t.contains("有效期限");
    }

    /**
     * Reads the front fields (name, gender, race, birth, address, id_no) from OCR text laid out like
     * the card. Only fields that were found are in the map, so a complete read has six entries.
     */
    static Map<String, String> readFront(String text) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        String[] lines = clean(text).split("\n");
        String idSource = null;
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            put(m, "name", after(l, "姓名"));
            String g = after(l, "性别");
            if (g != null && !g.isEmpty() && "男女".indexOf(g.charAt(0)) >= 0) m.put("gender", g.substring(0, 1));
            put(m, "race", after(l, "民族"));
            String birth = after(l, "出生");
            Matcher d = BIRTH.matcher(birth == null ? "" : birth);
            put(m, "birth", d.find() ? d.group() : birth);
            String addr = after(l, "住址");
            if (addr != null) {
                StringBuilder sb = new StringBuilder(addr);
                // The address may wrap; it ends at the number line.
                for (int j = i + 1; j < lines.length && !lines[j].contains("公民") && !lines[j].contains("身份")
                        && !ID_CANDIDATE.matcher(lines[j]).find(); j++) {
                    sb.append(trim(lines[j]));
                }
                put(m, "address", sb.toString());
            }
            String id = after(l, "身份号码");
            if (id != null) idSource = id;
        }
        Matcher c = ID_CANDIDATE.matcher(idSource != null ? idSource : clean(text));
        if (c.find()) {
            String id = c.group().replaceAll("[OoDQ]", "0").replaceAll("[Il|]", "1").toUpperCase(Locale.ROOT);
            if (ID_NO.matcher(id).matches()) m.put("id_no", id);
        }
        return m;
    }

    /** Reads the back fields (issued_by, valid_date); only those found are in the map. */
    static Map<String, String> readBack(String text) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String l : clean(text).split("\n")) {
            put(m, "issued_by", after(l, "机关")); // "签发" is sometimes misread
            String v = after(l, "期限");
            if (v != null) {
                // Inside the date only: dashes read as 一/—/~, zeros as O, ones as l.
                v = v.replaceAll("[一—–~_至]", "-").replaceAll("[OoDQ]", "0").replaceAll("[Il|]", "1").replaceAll("[,，。]", ".");
                Matcher d = VALID.matcher(v);
                put(m, "valid_date", d.find() ? d.group(1) + "-" + d.group(2) : v);
            }
        }
        return m;
    }

    private static void put(Map<String, String> m, String key, String value) {
        if (value != null && !value.isEmpty() && !m.containsKey(key)) m.put(key, value);
    }

    /** The text after label on the line, up to the next label, trimmed of punctuation; null without the label. */
    private static String after(String line, String label) {
        int i = line.indexOf(label);
        if (i < 0) return null;
        String v = line.substring(i + label.length());
        for (String next : new String[]{"性别", "民族", "出生", "住址", "公民身份号码"}) {
            int j = v.indexOf(next);
            if (j >= 0) v = v.substring(0, j);
        }
        return trim(v);
    }

    private static String trim(String s) {
        return s.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
    }

    // ---------------------------------------------------------------- image measures

    /** The image as an n x n grid of grey levels (0-255), each cell the mean of its source pixels; null if undecodable. */
    static double[] grey(byte[] jpeg, int n) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (img == null) return null;
        int w = img.getWidth(), h = img.getHeight();
        double[] sum = new double[n * n];
        int[] count = new int[n * n];
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = rgb[y * w + x], cell = (y * n / h) * n + x * n / w;
                sum[cell] += 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
                count[cell]++;
            }
        }
        for (int i = 0; i < sum.length; i++) sum[i] = count[i] == 0 ? 0 : sum[i] / count[i];
        return sum;
    }

    /**
     * 0-100 from the grey-level spread and the edge energy of a 64x64 grid: a flat or blank frame
     * scores near 0, a textured scene such as a face scores high. Null if the image is undecodable.
     */
    static Double livenessScore(byte[] jpeg) {
        int n = 64;
        double[] g = grey(jpeg, n);
        if (g == null) return null;
        double mean = 0, var = 0, edge = 0;
        for (double v : g) mean += v / g.length;
        for (double v : g) var += (v - mean) * (v - mean) / g.length;
        for (int y = 0; y < n - 1; y++) {
            for (int x = 0; x < n - 1; x++) {
                edge += Math.abs(g[y * n + x + 1] - g[y * n + x]) + Math.abs(g[(y + 1) * n + x] - g[y * n + x]);
            }
        }
        edge /= (n - 1) * (n - 1);
        return Math.min(100, Math.sqrt(var) * 1.2 + edge * 2);
    }

    /** 0-100: the correlation of the two images as 32x32 grey grids (negative counts as 0). Null if either is undecodable. */
    static Double similarity(byte[] a, byte[] b) {
        double[] x = grey(a, 32), y = grey(b, 32);
        if (x == null || y == null) return null;
        double mx = 0, my = 0, sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < x.length; i++) {
            mx += x[i] / x.length;
            my += y[i] / y.length;
        }
        for (int i = 0; i < x.length; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        if (sxx == 0 || syy == 0) return 0.0; // a flat image carries nothing to compare
        return Math.max(0, Math.min(100, 100 * sxy / Math.sqrt(sxx * syy)));
    }

    /** A score as a plain decimal string with one digit, e.g. "87.5". */
    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
