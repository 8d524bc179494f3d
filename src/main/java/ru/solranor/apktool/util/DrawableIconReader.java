/*
 * Classifies bytes as an image or a vector drawable and converts vectors to SVG. Every constructor
 * ends in parse, which first asks BitmapFactory for the bounds only and, when the bytes are no
 * image, reads them as UTF-8 XML and runs toSvg. The results land in fields that the getters only
 * read, so a reader is filled once. toSvg walks the pull parser a single time. It writes drawing
 * elements to a local body, and clip paths and gradients to the shared defs builder, both named
 * from the ids counter. gradient consumes its own child elements from the same parser, and every
 * colour value passes through color, which loads the project's colours lazily.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an image or a vector drawable XML of a decoded project. A vector is converted to SVG (groups,
 * paths, clip paths, linear and radial gradients; @color/ references looked up in the project's
 * res/values*&#47;colors.xml) and drawn from it; an image is decoded.
 */
public class DrawableIconReader {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private File file;
    private byte[] data;
    private String xml, svg;
    private boolean vector, gradients;
    private int width, height;
    private final StringBuilder defs = new StringBuilder();
    /**
     * One counter serves clip paths and gradients, so ids such as clip1 and grad2 never collide in
     * the shared defs.
     */
    private int ids;
    private Map<String, String> colors;

    public DrawableIconReader(Context context, File file) {
        this.context = context;
        this.file = file;
        try {
            read(new FileInputStream(file));
        } catch (IOException e) {
            data = null;
        }
    }

    public DrawableIconReader(Context context, byte[] bytes) {
        this.context = context;
        data = bytes;
        parse();
    }

    public DrawableIconReader(Context context, InputStream in) {
        this.context = context;
        try {
            read(in);
        } catch (IOException e) {
            data = null;
        }
    }

    private void read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        data = out.toByteArray();
        parse();
    }

    private void parse() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // outWidth stays at or below 0 when BitmapFactory doesn't recognise the bytes, and only
        // then is XML tried.
        if (options.outWidth > 0) {
            width = options.outWidth;
            height = options.outHeight;
            return;
        }
        try {
            String text = new String(data, StandardCharsets.UTF_8);
            svg = toSvg(text);
            // Assigned only after toSvg returns, so a failed conversion leaves both xml and svg
            // null.
            xml = text;
            vector = true;
        } catch (Exception e) {
            vector = false;
            // toSvg may have set width and height before throwing; resetting them makes isValid
            // report false.
            width = height = 0;
        }
    }

    public File getFile() {
        return file;
    }

    public boolean isVector() {
        return vector;
    }

    /** A vector, or an image that decodes. */
    public boolean isValid() {
        return vector || width > 0;
    }

    public String getSvgContent() {
        return svg;
    }

    public String getXmlContent() {
        return xml;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasGradients() {
        return gradients;
    }

    /** The vector has SVG but no XML text to save. */
    public boolean hasSvgOnly() {
        return svg != null && xml == null;
    }

    public boolean isXmlConvertible() {
        return xml != null;
    }

    /** The vector drawn at its size, or the decoded image. */
    public Bitmap getImage() throws Exception {
        if (vector) return BitmapUtils.renderSvg(svg, width, height);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private String toSvg(String text) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new StringReader(text));
        StringBuilder body = new StringBuilder();
        // A stack of counters, one for the root and one per open group, of the clip-path wrappers
        // still open at that level. A group holding two clip-paths closes three g elements at its
        // end: the two wrappers and its own.
        List<Integer> clipDepth = new ArrayList<>();
        clipDepth.add(0);
        Map<String, String> path = null;
        String attrName = null;
        String viewBox = null;
        int event;
        while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = p.getName();
                if (p.getDepth() == 1) {
                    if (!tag.equals("vector")) throw new IOException("not a vector drawable");
                    float vw = number(p, "viewportWidth", 0), vh = number(p, "viewportHeight", 0);
                    // width falls back to the viewport: viewportWidth 24 with no width gives 24,
                    // and width 48dp gives 48. Any size or viewport of 0 or less makes this no
                    // vector.
                    width = Math.round(number(p, "width", vw));
                    height = Math.round(number(p, "height", vh));
                    if (width <= 0 || height <= 0 || vw <= 0 || vh <= 0) throw new IOException("no size");
                    // The root alpha becomes an outer group whose opacity covers everything. The
                    // final closing tag in the returned string ends it.
                    body.append("<g opacity=\"").append(number(p, "alpha", 1)).append("\">\n");
                    viewBox = "0 0 " + fmt(vw) + " " + fmt(vh);
                } else if (tag.equals("group")) {
                    float px = number(p, "pivotX", 0), py = number(p, "pivotY", 0);
                    // The group is translated by its translate plus its pivot, then rotated and
                    // scaled, then translated back by the pivot, so rotation and scale work around
                    // the pivot. Pivot 12,12 with rotation 90 gives translate(12,12) rotate(90)
                    // scale(1,1) translate(-12,-12).
                    body.append("<g transform=\"translate(").append(fmt(number(p, "translateX", 0) + px)).append(',')
                        .append(fmt(number(p, "translateY", 0) + py)).append(") rotate(").append(fmt(number(p, "rotation", 0)))
                        .append(") scale(").append(fmt(number(p, "scaleX", 1))).append(',').append(fmt(number(p, "scaleY", 1)))
                        .append(") translate(").append(fmt(-px)).append(',').append(fmt(-py)).append(")\">\n");
                    clipDepth.add(0);
                } else if (tag.equals("clip-path")) {
                    String id = "clip" + (++ids);
                    // A clip-path has no children of its own. Its wrapper stays open and clips the
                    // following siblings until the enclosing group or the document ends.
                    defs.append("<clipPath id=\"").append(id).append("\"><path d=\"").append(attr(p, "pathData")).append("\"/></clipPath>\n");
                    body.append("<g clip-path=\"url(#").append(id).append(")\">\n");
                    clipDepth.set(clipDepth.size() - 1, clipDepth.get(clipDepth.size() - 1) + 1);
                } else if (tag.equals("path")) {
                    path = new HashMap<>();
                    // With namespace processing on, attribute names arrive without their prefix,
                    // so the map holds keys such as pathData and fillColor.
                    for (int i = 0; i < p.getAttributeCount(); i++) path.put(p.getAttributeName(i), p.getAttributeValue(i));
                } else if (tag.equals("attr")) {
                    attrName = p.getAttributeValue(null, "name");
                } else if (tag.equals("gradient") && path != null && attrName != null) {
                    // An inline gradient replaces the named attribute: an attr element named
                    // android:fillColor stores fillColor as url(#grad3), and paint writes that
                    // value through.
                    path.put(attrName.substring(attrName.indexOf(':') + 1), "url(#" + gradient(p) + ")");
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = p.getName();
                if (tag.equals("path") && path != null) {
                    // A path is written at its end tag, not its start, because gradient children
                    // may still change its fill or stroke.
                    appendPath(body, path);
                    path = null;
                } else if (tag.equals("group")) {
                    for (int i = clipDepth.remove(clipDepth.size() - 1); i > 0; i--) body.append("</g>\n");
                    body.append("</g>\n");
                } else if (tag.equals("attr")) {
                    attrName = null;
                }
            }
        }
        // Wrappers of clip-paths outside any group are closed here, before the alpha group.
        for (int i = clipDepth.get(0); i > 0; i--) body.append("</g>\n");
        if (viewBox == null) throw new IOException("no vector");
        String definitions = defs.toString();
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height + "\" viewBox=\""
            + viewBox + "\">\n" + (definitions.isEmpty() ? "" : "<defs>\n" + definitions + "</defs>\n") + body + "</g>\n</svg>\n";
    }

    private String gradient(XmlPullParser p) throws Exception {
        gradients = true;
        String id = "grad" + (++ids);
        boolean radial = "radial".equals(attr(p, "type"));
        StringBuilder g = new StringBuilder();
        if (radial) {
            // userSpaceOnUse keeps the coordinates in viewport units, as the drawable gives them.
            g.append("<radialGradient id=\"").append(id).append("\" gradientUnits=\"userSpaceOnUse\" cx=\"")
                .append(fmt(number(p, "centerX", 0))).append("\" cy=\"").append(fmt(number(p, "centerY", 0)))
                .append("\" r=\"").append(fmt(number(p, "gradientRadius", 0))).append("\">");
        } else {
            g.append("<linearGradient id=\"").append(id).append("\" gradientUnits=\"userSpaceOnUse\" x1=\"")
                .append(fmt(number(p, "startX", 0))).append("\" y1=\"").append(fmt(number(p, "startY", 0)))
                .append("\" x2=\"").append(fmt(number(p, "endX", 0))).append("\" y2=\"").append(fmt(number(p, "endY", 0))).append("\">");
        }
        List<String> stops = new ArrayList<>();
        // The colour attributes are read now, before the loop moves the parser past this element.
        String start = attr(p, "startColor"), center = attr(p, "centerColor"), end = attr(p, "endColor");
        int depth = p.getDepth();
        // Reads up to this gradient's own end tag, the first END_TAG back at its depth, and takes
        // each nested item as a stop.
        while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
            if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("item")) {
                stops.add(stop(attr(p, "offset"), attr(p, "color")));
            }
        }
        // Without items, the start, center and end attributes become stops at 0, 0.5 and 1; a
        // missing one is left out.
        if (stops.isEmpty()) {
            if (start != null) stops.add(stop("0", start));
            if (center != null) stops.add(stop("0.5", center));
            if (end != null) stops.add(stop("1", end));
        }
        for (String s : stops) g.append(s);
        defs.append(g).append(radial ? "</radialGradient>\n" : "</linearGradient>\n");
        return id;
    }

    private String stop(String offset, String color) {
        int c = color(color);
        // SVG stop colours carry no alpha, so it moves into stop-opacity: #80FF0000 gives #FF0000
        // with opacity 128/255, written as 0.5019608.
        return "<stop offset=\"" + offset + "\" stop-color=\"" + rgb(c) + "\" stop-opacity=\"" + fmt(((c >>> 24) & 0xFF) / 255f) + "\"/>";
    }

    private void appendPath(StringBuilder body, Map<String, String> a) {
        body.append("<path d=\"").append(a.getOrDefault("pathData", "")).append('"');
        // A missing colour is written as none, since SVG would otherwise fill with black where the
        // drawable paints nothing.
        paint(body, "fill", a.get("fillColor"), a.get("fillAlpha"));
        paint(body, "stroke", a.get("strokeColor"), a.get("strokeAlpha"));
        if (a.containsKey("strokeColor")) {
            // Stroke details matter only with a stroke, and the width defaults to 0 as in the
            // drawable.
            body.append(" stroke-width=\"").append(a.getOrDefault("strokeWidth", "0")).append('"');
            if (a.containsKey("strokeLineCap")) body.append(" stroke-linecap=\"").append(a.get("strokeLineCap")).append('"');
            if (a.containsKey("strokeLineJoin")) body.append(" stroke-linejoin=\"").append(a.get("strokeLineJoin")).append('"');
            if (a.containsKey("strokeMiterLimit")) body.append(" stroke-miterlimit=\"").append(a.get("strokeMiterLimit")).append('"');
        }
        // Only evenOdd needs writing, because the drawable's other fill type matches SVG's default
        // nonzero rule.
        if ("evenOdd".equals(a.get("fillType"))) body.append(" fill-rule=\"evenodd\"");
        body.append("/>\n");
    }

    private void paint(StringBuilder body, String what, String value, String alpha) {
        if (value == null) {
            body.append(' ').append(what).append("=\"none\"");
            return;
        }
        // Opacity multiplies the alpha attribute by the colour's own alpha: fillAlpha 0.5 with
        // #80000000 gives 0.5 x 128/255, about 0.251. A gradient keeps only the attribute.
        float opacity = alpha == null ? 1 : Float.parseFloat(alpha);
        if (value.startsWith("url(")) {
            body.append(' ').append(what).append("=\"").append(value).append('"');
        } else {
            int c = color(value);
            body.append(' ').append(what).append("=\"").append(rgb(c)).append('"');
            opacity *= ((c >>> 24) & 0xFF) / 255f;
        }
        if (opacity != 1) body.append(' ').append(what).append("-opacity=\"").append(fmt(opacity)).append('"');
    }

    private static String rgb(int c) {
        return String.format(Locale.US, "#%06X", c & 0xFFFFFF);
    }

    /** #RGB, #ARGB, #RRGGBB, #AARRGGBB, @color/ of the project or @android:color/; black when unknown. */
    private int color(String value) {
        value = value.trim();
        if (value.startsWith("#")) {
            String hex = value.substring(1);
            // Short forms double each digit: #F0A becomes FF00AA, and #8F0A becomes 88FF00AA.
            if (hex.length() <= 4) {
                StringBuilder b = new StringBuilder();
                for (char ch : hex.toCharArray()) b.append(ch).append(ch);
                hex = b.toString();
            }
            long c = Long.parseLong(hex, 16);
            // Six digits carry no alpha and are made opaque, while eight keep theirs. Digits that
            // aren't hex throw, which makes parse treat the file as no vector.
            return (int) (hex.length() == 6 ? 0xFF000000L | c : c);
        }
        if (value.startsWith("@android:color/")) {
            // 15 is the length of the @android:color/ prefix. getIdentifier gives 0 for an unknown
            // name, which falls through to black.
            int id = context.getResources().getIdentifier(value.substring(15), "color", "android");
            if (id != 0) return context.getResources().getColor(id, null);
        } else if (value.startsWith("@color/")) {
            String ref = projectColors().get(value.substring(7));
            // References are followed through the map, so @color/a naming @color/b naming #FFFFFF
            // resolves to white. A name that points at itself is not followed.
            if (ref != null && !ref.equals(value)) return color(ref);
        }
        return 0xFF000000;
    }

    /** name -> value of the colors in res/values*&#47;colors.xml beside this drawable's folder. */
    private Map<String, String> projectColors() {
        if (colors != null) return colors;
        colors = new HashMap<>();
        File res = file == null || file.getParentFile() == null ? null : file.getParentFile().getParentFile();
        File[] dirs = res == null ? null : res.listFiles((dir, name) -> name.startsWith("values"));
        if (dirs == null) return colors;
        for (File dir : dirs) {
            File f = new File(dir, "colors.xml");
            if (!f.isFile()) continue;
            try (InputStream in = new FileInputStream(f)) {
                XmlPullParser p = Xml.newPullParser();
                p.setInput(in, null);
                while (p.next() != XmlPullParser.END_DOCUMENT) {
                    if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("color")) {
                        String name = p.getAttributeValue(null, "name");
                        String value = p.nextText().trim();
                        // The plain values folder always wins. Qualified folders such as
                        // values-night only fill in names still missing, and the first one listed
                        // takes each name.
                        if (dir.getName().equals("values") || !colors.containsKey(name)) colors.put(name, value);
                    }
                }
            } catch (Exception e) {
                // a colors file that doesn't parse leaves its colors unresolved
            }
        }
        return colors;
    }

    private static String attr(XmlPullParser p, String name) {
        return p.getAttributeValue(ANDROID, name);
    }

    /** An android: number attribute ("24dp", "1.5"), or def when absent. */
    private static float number(XmlPullParser p, String name, float def) {
        String v = attr(p, name);
        if (v == null) return def;
        // Trailing lower-case letters are a unit and are dropped, so 24dp gives 24. Anything else
        // that Float.parseFloat can't read throws.
        return Float.parseFloat(v.replaceAll("[a-z]+$", ""));
    }

    private static String fmt(float f) {
        return f == (long) f ? String.valueOf((long) f) : String.valueOf(f);
    }
}
