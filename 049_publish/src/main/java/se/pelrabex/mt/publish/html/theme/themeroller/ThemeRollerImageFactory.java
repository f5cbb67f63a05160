/*
 * Builds the image files that a theme roller stylesheet refers to, writing each one under the
 * given output directory. createImages takes the relative paths found in the CSS and hands each to
 * the first of three makers whose regex accepts it. One maker recolours a bundled icon sheet, one
 * paints a flat colour with a bundled texture drawn over it, and one copies a bundled animated GIF
 * unchanged. The static TEXTURES map is shared by the background maker and the static lookup
 * helpers. Paths that no maker accepts are only reported on standard output.
 */
package se.pelrabex.mt.publish.html.theme.themeroller;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Creates the images referenced by a jQuery theme roller theme.
 *
 */
public class ThemeRollerImageFactory {

    /**
     * Keys are texture names as they appear inside ui-bg_ file names, and values are classpath
     * resource paths. Being a HashMap, its iteration order is unspecified.
     */
    private static final Map<String, String> TEXTURES = new HashMap<String, String>();

    static {
        TEXTURES.put("flat", "/resources/themeroller/textures/01_flat.png");
        TEXTURES.put("glass", "/resources/themeroller/textures/02_glass.png");
        TEXTURES.put("highlight-soft", "/resources/themeroller/textures/03_highlight_soft.png");
        TEXTURES.put("highlight-hard", "/resources/themeroller/textures/04_highlight_hard.png");
        TEXTURES.put("inset-soft", "/resources/themeroller/textures/05_inset_soft.png");
        TEXTURES.put("inset-hard", "/resources/themeroller/textures/06_inset_hard.png");
        TEXTURES.put("diagonals-small", "/resources/themeroller/textures/07_diagonals_small.png");
        TEXTURES.put("diagonals-medium", "/resources/themeroller/textures/07_diagonals_medium.png");
        TEXTURES.put("diagonals-thick", "/resources/themeroller/textures/08_diagonals_thick.png");
        TEXTURES.put("dots-small", "/resources/themeroller/textures/09_dots_small.png");
        TEXTURES.put("dots-medium", "/resources/themeroller/textures/10_dots_medium.png");
        TEXTURES.put("white-lines", "/resources/themeroller/textures/11_white_lines.png");
        TEXTURES.put("gloss-wave", "/resources/themeroller/textures/12_gloss_wave.png");
        TEXTURES.put("diamond", "/resources/themeroller/textures/13_diamond.png");
        TEXTURES.put("loop", "/resources/themeroller/textures/14_loop.png");
        TEXTURES.put("carbon-fiber", "/resources/themeroller/textures/15_carbon_fiber.png");
        TEXTURES.put("diagonal-maze", "/resources/themeroller/textures/16_diagonal_maze.png");
        TEXTURES.put("diamond-ripple", "/resources/themeroller/textures/17_diamond_ripple.png");
        TEXTURES.put("hexagon", "/resources/themeroller/textures/18_hexagon.png");
        TEXTURES.put("layered-circles", "/resources/themeroller/textures/19_layered_circles.png");
        TEXTURES.put("3D-boxes", "/resources/themeroller/textures/20_3D_boxes.png");
        TEXTURES.put("glow-ball", "/resources/themeroller/textures/21_glow_ball.png");
        TEXTURES.put("spotlight", "/resources/themeroller/textures/22_spotlight.png");
        TEXTURES.put("fine-grain", "/resources/themeroller/textures/23_fine_grain.png");
    }

    /**
     * Returns the map's own key set view, not a copy.
     */
    public static Collection<String> getTextureKeys() {
        return TEXTURES.keySet();
    }

    /**
     * Keeps only the text after the last '/', so "flat" gives "01_flat.png". An unknown key makes
     * the path null, and the substring call then throws a NullPointerException.
     */
    public static String getTextureName(String key) {
        String path = getTexturePath(key);

        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static String getTexturePath(String key) {
        return TEXTURES.get(key);
    }

    /**
     * Matches by path suffix, so "01_flat.png" gives "flat". The fallback is whichever key the
     * HashMap yields first, which is not a fixed texture.
     */
    public static String getTextureKey(String textureName) {

        for (Map.Entry<String, String> entry: TEXTURES.entrySet()) {
            if (entry.getValue().endsWith(textureName)) {
                return entry.getKey();
            }
        }

        // no match, fall back to the first key
        return TEXTURES.keySet().iterator().next();
    }

    /**
     * Each maker works on a path relative to the output directory, such as "images/...". accept
     * reports whether the maker handles that path, and create writes the file for it.
     */
    private interface ImageMaker {

        public boolean accept(String path);

        public void create(String path, File dir) throws IOException;
    }

    private static final ImageMaker iconImageMaker = new ImageMaker() {

        // For a name like images/ui-icons_ff0000_16x16.png, group 1 is the hex colour ("ff0000"),
        // and groups 2 and 3 are the width and height (16 and 16).
        private Pattern pattern = Pattern.compile("^images/ui-icons_([\\da-f]{6,})_(\\d+)x(\\d+)\\.png");

        @Override
        public boolean accept(String name) {
            return pattern.matcher(name).find();
        }

        @Override
        public void create(String name, File dir)
                throws IOException {

            Matcher m = pattern.matcher(name);

            if (m.find()) {

                // The hex text becomes the RGB value with full opacity. More than eight hex digits
                // would overflow int and throw a NumberFormatException.
                Color color = new Color(Integer.parseInt(m.group(1), 16));
                int width = Integer.parseInt(m.group(2));
                int height = Integer.parseInt(m.group(3));

                BufferedImage icons = getIcons(color);

                // The icon sheet is never scaled, so the size in the name must equal the bundled
                // sheet's size exactly.
                if (icons.getWidth() != width) {
                    throw new RuntimeException("writing ui-icons...png: missmatched width");
                }

                if (icons.getHeight() != height) {
                    throw new RuntimeException("writing ui-icons...png: missmatched height");
                }

                // The target lies under dir/images, which createImages creates before any maker
                // runs.
                ImageIO.write(icons, "png", new File(dir, name));

            } else {
                throw new RuntimeException("writing ui-icons...png: regex failed");
            }
        }

        private BufferedImage getIcons(Color color) throws IOException {
            // The bundled sheet is read again on every call.
            BufferedImage img = ImageIO.read(getClass().getResource("/resources/themeroller/ui-icons.png"));
            BufferedImage other = new BufferedImage(
                    img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2 = other.createGraphics();

            g2.setColor(color);
            g2.fillRect(0, 0, other.getWidth(), other.getHeight());
            // DstIn keeps the solid fill only where the sheet is opaque, scaled by the sheet's
            // alpha, so the icons take the sheet's shapes in the requested colour.
            g2.setComposite(AlphaComposite.DstIn);

            g2.drawImage(img, 0, 0, null);

            g2.dispose();

            return other;
        }
    };
    private static final ImageMaker patternImageMaker = new ImageMaker() {

        // For images/ui-bg_glass_75_e6e6e6_1x400.png the groups are: texture key "glass", opacity
        // 75, colour "e6e6e6", width 1 and height 400.
        private Pattern pattern = Pattern.compile("^images/ui-bg_([\\w\\-]+)_(\\d+)_([\\da-f]{6,})_(\\d+)x(\\d+)\\.png");

        private Map<String, String> textures;

        @Override
        public boolean accept(String name) {
            return pattern.matcher(name).find();
        }

        @Override
        public void create(String file, File dir)
                throws IOException {

            Matcher m = pattern.matcher(file);

            if (m.find()) {

                String texture = TEXTURES.get(m.group(1));

                if (texture == null) {
                    throw new RuntimeException("Unknown texture: " + m.group(1));
                }

                int opacity = Integer.parseInt(m.group(2));
                // The opacity is clamped to 0..100 and then scaled, so 75 gives 0.75 and 150 gives
                // 1.0.
                float alpha = Math.min(100, Math.max(0, opacity)) / 100f;

                Color color = new Color(Integer.parseInt(m.group(3), 16));
                int width = Integer.parseInt(m.group(4));
                int height = Integer.parseInt(m.group(5));

                BufferedImage icons = getImage(color, alpha, texture);

                // The output takes the texture's own pixel size, so the size in the name must
                // match the texture resource.
                if (icons.getWidth() != width) {
                    throw new RuntimeException("writing ui-bg_...png: missmatched width");
                }

                if (icons.getHeight() != height) {
                    throw new RuntimeException("writing ui-bg_...png: missmatched height");
                }

                ImageIO.write(icons, "png", new File(dir, file));

            } else {
                throw new RuntimeException("writing ui-bg_...png: regex failed");
            }
        }

        private BufferedImage getImage(Color color, float alpha, String texturePath) throws IOException {
            BufferedImage texture = ImageIO.read(getClass().getResource(texturePath));
            BufferedImage image = new BufferedImage(
                    texture.getWidth(), texture.getHeight(), BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2 = image.createGraphics();

            g2.setColor(color);
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
            // The colour is already laid down opaque, and the texture is drawn over it at this
            // alpha. Alpha 0 leaves plain colour, and 1 shows the texture fully wherever it is
            // opaque.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

            g2.drawImage(texture, 0, 0, null);
            g2.dispose();

            return image;
        }
    };
    private static final ImageMaker animationImageMaker = new ImageMaker() {

        private Pattern pattern = Pattern.compile("^images/ui-anim_basic_16x16.gif");

        @Override
        public boolean accept(String name) {
            return pattern.matcher(name).find();
        }

        @Override
        public void create(String name, File dir)
                throws IOException {
            // Copies the bundled GIF byte for byte; the output file name comes from the requested
            // path.
            FileUtil.copy(
                    getClass().getResourceAsStream("/resources/themeroller/ui-anim_basic_16x16.gif"),
                    new File(dir, name));
        }
    };

    /**
     * The order decides which maker runs, because createImages stops at the first maker that
     * accepts a path.
     */
    private List<ImageMaker> imageMakers = Arrays.asList(
            iconImageMaker,
            patternImageMaker,
            animationImageMaker);

    public void createImages(Set<String> images, File dir)
            throws IOException {

        // Every accepted name starts with "images/", so this subdirectory must exist before
        // ImageIO or the copy writes into it.
        new File(dir, "images").mkdirs();

        for (String name: images) {

            boolean created = false;

            for (ImageMaker im: imageMakers) {
                if (im.accept(name)) {
                    im.create(name, dir);

                    created = true;
                    break;
                }
            }

            // A path no maker accepts is only logged and then skipped, so createImages still
            // returns normally without that file.
            if (!created) {
                System.out.println("No maker found: " + name);
            }
        }
    }
}
