/*
 * Turns the text of a WebVTT, SRT or TTML document into Subtitle objects laid out in pixels,
 * passing each to the helper through addSubtitle after reporting the layout root's size through
 * setRootSize. parse fixes the root size and cell grid, normalises line endings and dispatches on
 * the type. WebVTT and SRT text is cut into blank-line-separated blocks; parseCue reads each
 * block's timing, places it with layoutCue and splits its text into styled spans with
 * parseCueText. TTML is read as a DOM: root parameters and style, region and image definitions go
 * into fields, then walk descends body, div and p, carrying times, inherited style maps, region
 * and div background to addParagraph. The root size and cell grid are reset by every parse and the
 * definition maps and rates by every TTML parse; the length, font size and time helpers read them.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer.ParserException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The subtitle parser behind {@link SubtitleParserHelper}: reads a WebVTT, SRT or TTML document and
 * hands the helper one {@link Subtitle} per cue (TTML: per paragraph or image), laid out in a root
 * container whose size it reports through {@code setRootSize}. Line breaks in span texts are
 * {@code <br/>} tags, as {@link TextFormatter} splits them.
 */
class SubtitleParser {

    private static final String TAG = "SubtitleParser";
    private static final String BR = "<br/>";

    private static final int DEFAULT_ROOT_WIDTH = 1280;
    private static final int DEFAULT_ROOT_HEIGHT = 720;
    /** The default font is one cell of the default 32x15 grid high, and lines are 125% of it. */
    private static final int DEFAULT_CELL_ROWS = 15;
    private static final int DEFAULT_CELL_COLUMNS = 32;
    private static final float LINE_HEIGHT_NORMAL = 1.25f;
    private static final int DEFAULT_COLOR = 0xFFFFFFFF;
    /** WebVTT and SRT cues get the WebVTT default cue background, black at 80%. */
    private static final int DEFAULT_CUE_BACKGROUND = 0xCC000000;
    /**
     * End given to each body when nothing bounds it, so an element with no end or dur lasts from
     * its begin to this value.
     */
    private static final long UNBOUNDED_US = Long.MAX_VALUE / 2;

    /**
     * Groups: 1 optional hours, 2 minutes, 3 seconds, 4 fraction after a dot or comma; "01:02.500"
     * leaves hours empty and gives minutes 01, seconds 02, fraction 500.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+)(?:[.,](\\d+))?");
    /**
     * Group 1 is the start, group 2 the end and group 3 everything after the end, which holds the
     * WebVTT cue settings.
     */
    private static final Pattern TIMING = Pattern.compile("\\s*(\\S+)\\s*-->\\s*(\\S+)(.*)");
    /**
     * A newline followed by one or more lines holding only spaces or tabs; splitting on it yields
     * the cue blocks.
     */
    private static final Pattern BLANK_LINES = Pattern.compile("\\n(?:[ \\t]*\\n)+");
    /**
     * Matches an override block such as {\an8}; group 1 is its content without the braces and
     * backslash.
     */
    private static final Pattern ASS_TAG = Pattern.compile("\\{\\\\([^}]*)\\}");
    /**
     * An attribute name and its value in double quotes (group 2), single quotes (group 3) or bare
     * (group 4).
     */
    private static final Pattern TAG_ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|(\\S+))");
    /**
     * hh:mm:ss followed either by a fraction whose group 4 keeps the dot, or by :frames in group 5
     * with optional .subframes in group 6.
     */
    private static final Pattern CLOCK_TIME = Pattern.compile("(\\d+):(\\d+):(\\d+)(?:(\\.\\d+)|:(\\d+)(?:\\.(\\d+))?)?");
    /**
     * A decimal number and a unit: hours, milliseconds, minutes, seconds, frames or ticks.
     */
    private static final Pattern OFFSET_TIME = Pattern.compile("(\\d+(?:\\.\\d+)?)(h|ms|m|s|f|t)");
    /**
     * rgb with three components or rgba with four; parseColor checks that the function name agrees
     * with the count.
     */
    private static final Pattern RGB = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)");
    /**
     * A signed decimal number and a unit: pixels, percent, cells or em.
     */
    private static final Pattern LENGTH = Pattern.compile("([+-]?\\d+(?:\\.\\d+)?)(px|%|c|em)");

    /** TTML styles that apply to their own element only, so they are not handed to its children. */
    private static final List<String> NOT_INHERITED = Arrays.asList("backgroundColor", "origin", "extent",
            "padding", "displayAlign", "showBackground", "overflow", "opacity", "zIndex", "writingMode");

    /**
     * Lower-case colour names to ARGB, used by WebVTT colour classes and by parseColor.
     */
    private static final Map<String, Integer> NAMED_COLORS = new HashMap<>();

    static {
        // Names and values are paired by position, so both arrays must keep the same length and
        // order.
        String[] names = {"transparent", "black", "silver", "gray", "grey", "white", "maroon", "red", "purple",
                "fuchsia", "magenta", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "cyan"};
        int[] colors = {0x00000000, 0xFF000000, 0xFFC0C0C0, 0xFF808080, 0xFF808080, 0xFFFFFFFF, 0xFF800000,
                0xFFFF0000, 0xFF800080, 0xFFFF00FF, 0xFFFF00FF, 0xFF008000, 0xFF00FF00, 0xFF808000, 0xFFFFFF00,
                0xFF000080, 0xFF0000FF, 0xFF008080, 0xFF00FFFF, 0xFF00FFFF};
        for (int i = 0; i < names.length; i++) {
            NAMED_COLORS.put(names[i], colors[i]);
        }
    }

    /**
     * Receives the root size and every finished subtitle.
     */
    private final SubtitleParserHelper helper;
    /**
     * Size in pixels that all layout is computed against: the view's size, else the default,
     * possibly replaced by the TTML extent.
     */
    private int rootWidth;
    private int rootHeight;
    /**
     * Cell grid that turns the c unit and the default font size into pixels; one cell is rootWidth
     * / cellColumns wide and rootHeight / cellRows high.
     */
    private int cellColumns;
    private int cellRows;

    // TTML document state
    private final Map<String, Element> styles = new HashMap<>();
    /**
     * Definitions of the current TTML document keyed by xml:id, filled by collectDefinitions
     * before the body is walked.
     */
    private final Map<String, Element> regions = new HashMap<>();
    private final Map<String, Element> images = new HashMap<>();
    /**
     * Frames per second after the frameRateMultiplier is applied; converts frame counts in time
     * expressions.
     */
    private double frameRate;
    /**
     * Sub-frames per frame, used by the sub-frame part of clock times.
     */
    private double subFrameRate;
    /**
     * Ticks per second, used by the t unit of offset times.
     */
    private double tickRate;

    SubtitleParser(SubtitleParserHelper helper) {
        this.helper = helper;
    }

    /**
     * @param type {@link SubtitleParserHelper#TYPE_WEBVTT}, {@code TYPE_SRT} or {@code TYPE_TTML}.
     * @param width width of the view the subtitles are shown in, or 0 when not known yet.
     * @param height height of that view, or 0 when not known yet.
     */
    void parse(int type, String text, int width, int height) throws Exception {
        // Both sizes must be positive for the view's size to be used; a width of 1920 with a
        // height of 0 falls back to 1280x720 entirely.
        boolean sized = width > 0 && height > 0;
        rootWidth = sized ? width : DEFAULT_ROOT_WIDTH;
        rootHeight = sized ? height : DEFAULT_ROOT_HEIGHT;
        cellColumns = DEFAULT_CELL_COLUMNS;
        cellRows = DEFAULT_CELL_ROWS;
        // Drops byte-order marks and turns CR LF and lone CR into LF; CR LF goes first, since
        // replacing CR alone would turn it into two newlines, read as a blank line that splits the
        // cue.
        text = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
        switch (type) {
            case SubtitleParserHelper.TYPE_WEBVTT:
                // WebVTT and SRT report the size at once; TTML reports it later, after its own
                // extent has been read.
                helper.setRootSize(rootWidth, rootHeight);
                parseWebVtt(text);
                break;
            case SubtitleParserHelper.TYPE_SRT:
                helper.setRootSize(rootWidth, rootHeight);
                parseSrt(text);
                break;
            case SubtitleParserHelper.TYPE_TTML:
                parseTtml(text);
                break;
            default:
                throw new ParserException("Unknown subtitle type: " + type);
        }
    }

    // WebVTT and SRT

    private void parseWebVtt(String text) throws ParserException {
        // A trimmed empty document gives a single empty block, which fails the header check below.
        String[] blocks = BLANK_LINES.split(text.trim());
        // The first block must be WEBVTT alone or followed by a space, tab or newline; "WEBVTTX"
        // is rejected.
        if (!blocks[0].matches("WEBVTT(?:[ \\t\\n][\\s\\S]*)?")) {
            throw new ParserException("Not a WebVTT file: it does not start with WEBVTT");
        }
        // Starts at one because block zero is the header.
        for (int i = 1; i < blocks.length; i++) {
            Subtitle subtitle = parseCue(blocks[i], true);
            if (subtitle != null) {
                emit(subtitle);
            }
        }
    }

    private void parseSrt(String text) {
        // SRT has no header, so every block is tried; the cue number becomes the optional
        // identifier line in parseCue.
        for (String block : BLANK_LINES.split(text.trim())) {
            Subtitle subtitle = parseCue(block, false);
            if (subtitle != null) {
                emit(subtitle);
            }
        }
    }

    /**
     * Parses one cue block: an optional identifier line, the timing line and the text lines. Returns
     * null for blocks that are no cue (WebVTT NOTE, STYLE, REGION) or whose timing is malformed.
     */
    private Subtitle parseCue(String block, boolean webVtt) {
        String[] lines = block.split("\n");
        // The timing is looked for in the first or second line only; for "1\n00:00:01,000 -->
        // 00:00:02,000\nHi" it is the second, and a block without an arrow in either is skipped.
        int timingLine = lines[0].contains("-->") ? 0 : lines.length > 1 && lines[1].contains("-->") ? 1 : -1;
        if (timingLine < 0) {
            return null;
        }
        Matcher timing = TIMING.matcher(lines[timingLine]);
        // The end is read only once the start parsed, since reading a group from a failed matcher
        // would throw.
        long startUs = timing.matches() ? parseTimestampUs(timing.group(1)) : -1;
        long endUs = startUs >= 0 ? parseTimestampUs(timing.group(2)) : -1;
        // Cues of zero or negative length are dropped as well as unparsable ones.
        if (startUs < 0 || endUs <= startUs) {
            Log.w(TAG, "Skipping cue with malformed timing: " + lines[timingLine]);
            return null;
        }
        StringBuilder cueText = new StringBuilder();
        for (int i = timingLine + 1; i < lines.length; i++) {
            // Joins the text lines with newlines, none before the first; parseCueText later turns
            // each newline into a break.
            cueText.append(i > timingLine + 1 ? "\n" : "").append(lines[i]);
        }

        Subtitle subtitle = newSubtitle(startUs, endUs);
        Map<String, String> settings = new HashMap<>();
        if (webVtt) {
            // Splits "align:start line:0" into align=start and line=0; tokens without a colon, or
            // starting with one, are ignored.
            for (String setting : timing.group(3).trim().split("\\s+")) {
                int colon = setting.indexOf(':');
                if (colon > 0) {
                    settings.put(setting.substring(0, colon), setting.substring(colon + 1));
                }
            }
        } else {
            // SRT override tags such as {\an8} place the cue on a 3x3 grid (numeric keypad layout).
            Matcher assTag = ASS_TAG.matcher(cueText);
            while (assTag.find()) {
                String tag = assTag.group(1);
                if (tag.matches("an[1-9]")) {
                    // Maps digits 1 to 9 to 0 to 8: an % 3 gives the column, 3 to 5 the middle row
                    // and 6 to 8 the top row, while the bottom row keeps the default. {\an8} gives
                    // 7: centred text at 10% from the top.
                    int an = tag.charAt(2) - '1';
                    settings.put("align", new String[]{"left", "center", "right"}[an % 3]);
                    if (an >= 3) {
                        settings.put("line", an < 6 ? "50%,center" : "10%,start");
                    }
                }
            }
            // All override blocks are removed from the shown text once read.
            cueText = new StringBuilder(ASS_TAG.matcher(cueText).replaceAll(""));
        }
        // The base style passed on is the placeholder span made by newSubtitle, so WebVTT and SRT
        // spans start from its cue background.
        layoutCue(subtitle, settings);
        parseCueText(cueText.toString(), subtitle.spanList.get(0).style, subtitle.spanList, webVtt);
        return subtitle;
    }

    /** Parses "[hh:]mm:ss[.fff]" (WebVTT) or "hh:mm:ss,fff" (SRT); returns -1 when malformed. */
    private static long parseTimestampUs(String timestamp) {
        Matcher m = TIMESTAMP.matcher(timestamp);
        if (!m.matches()) {
            return -1;
        }
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        long seconds = hours * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
        // The fraction is read as a decimal and rounded to microseconds, so "5" and "500" both
        // give 500000; "01:02.500" returns 62500000.
        long fractionUs = m.group(4) == null ? 0 : (long) (Double.parseDouble("0." + m.group(4)) * 1000000 + 0.5);
        return seconds * 1000000 + fractionUs;
    }

    /**
     * Places the cue after the WebVTT cue settings align, position, size, line and vertical. Without
     * them the cue is centred at the bottom, between 10% and 90% of the root's width and height.
     */
    private void layoutCue(Subtitle subtitle, Map<String, String> settings) {
        Subtitle.RegionStyle region = subtitle.region;
        // A missing align centres the cue, and "middle" is treated as "center".
        String align = settings.containsKey("align") ? settings.get("align") : "center";
        align = align.equals("middle") ? "center" : align;
        subtitle.pTag.textAlignString = align;

        // Width as a percentage of the root, 80 by default, so a default cue starts at (100 - 80)
        // / 2 = 10.
        float size = percent(settings.get("size"), 80f);
        String position = settings.get("position");
        float x = (100f - size) / 2;
        if (position != null) {
            float p = percent(position.split(",")[0], 50f);
            // The position is the anchor of the alignment: centre puts it mid-box, end or right at
            // the box's right edge, start or left at its left edge. position:30% size:40% gives x
            // 10 centred, 30 at start.
            x = align.equals("center") ? p - size / 2 : align.equals("end") || align.equals("right") ? p - size : p;
        }
        // Clamps the box inside the root: x stays between 0 and 100 - size.
        x = Math.max(0, Math.min(100f - size, x));
        // On a 1280-wide root x 10 and size 80 give origin 128 and width 1024.
        region.originPx.x = Math.round(rootWidth * x / 100);
        region.extentPx.x = Math.round(rootWidth * size / 100);

        // Default vertical band is 10% to 90% of the root: 72 to 648 on a 720-high root.
        int top = rootHeight / 10;
        int bottom = rootHeight - top;
        String line = settings.get("line");
        if (line != null) {
            String[] parts = line.split(",");
            String lineAlign = parts.length > 1 ? parts[1] : "start";
            int lineHeight = subtitle.pTag.lineHeightPx;
            if (parts[0].endsWith("%")) {
                // Centred bands are made symmetric around y using the distance to the nearer edge;
                // 50% of 720 gives y 360 and the full height.
                int y = Math.round(rootHeight * percent(parts[0], 100f) / 100);
                if (lineAlign.equals("center")) {
                    int half = Math.min(y, rootHeight - y);
                    top = y - half;
                    bottom = y + half;
                    region.displayAlignString = "center";
                } else if (lineAlign.equals("end")) {
                    // The band ends at y and keeps the default after alignment, so the text sits
                    // just above y.
                    top = 0;
                    bottom = y;
                } else {
                    // The band starts at y and the text is aligned to its top.
                    top = y;
                    bottom = rootHeight;
                    region.displayAlignString = "before";
                }
            } else if (parts[0].matches("-?\\d+")) {
                // Line numbers count line heights: 0 and up from the top, -1 and down from the
                // bottom. With 60-pixel lines line:2 starts at 120 and line:-2 ends at 660; other
                // values keep the default band.
                int n = Integer.parseInt(parts[0]);
                top = n >= 0 ? Math.min(n * lineHeight, rootHeight) : 0;
                bottom = n >= 0 ? rootHeight : Math.max(rootHeight + (n + 1) * lineHeight, 0);
                region.displayAlignString = n >= 0 ? "before" : "after";
            }
        }
        region.originPx.y = top;
        region.extentPx.y = bottom - top;
        // The WebVTT vertical settings are expressed as the TTML writing modes.
        if ("rl".equals(settings.get("vertical"))) {
            region.writingModeString = "tbrl";
        } else if ("lr".equals(settings.get("vertical"))) {
            region.writingModeString = "tblr";
        }
    }

    private static float percent(String value, float defaultValue) {
        // Only unsigned decimal percentages count and are capped at 100; "150%" gives 100, while
        // "50" or "-5%" give the default.
        if (value != null && value.matches("\\d+(?:\\.\\d+)?%")) {
            return Math.min(100f, Float.parseFloat(value.substring(0, value.length() - 1)));
        }
        return defaultValue;
    }

    /**
     * Turns cue text into spans: tags b, i, u, c.classes (WebVTT colour classes), font (SRT color
     * and face) start a styled span up to their end tag, newlines and br become {@code <br/>}, other
     * tags (v, lang, ruby, timestamps) keep the style and are dropped. The first span of {@code
     * spans} (the base style) is replaced.
     */
    private static void parseCueText(String text, Subtitle.SpanStyle base, List<Subtitle.TextSpan> spans, boolean webVtt) {
        // The placeholder span is removed; its style survives as base.
        spans.clear();
        // Holds the style to return to at each end tag.
        Deque<Subtitle.SpanStyle> stack = new ArrayDeque<>();
        Subtitle.SpanStyle style = base;
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A less-than sign with no later greater-than sign is kept as text.
            int close = c == '<' ? text.indexOf('>', i) : -1;
            if (close > i) {
                String tag = text.substring(i + 1, close).trim();
                // The tag name ends at the first space or dot and is lower-cased:
                // "c.yellow.bg_blue" gives "c", "font color=red" gives "font".
                String name = tag.split("[\\s.]", 2)[0].toLowerCase(Locale.US);
                i = close + 1;
                // Covers <br>, <br/> and <br />.
                if (name.equals("br") || name.equals("br/")) {
                    run.append(BR);
                } else if (name.startsWith("/")) {
                    addSpan(spans, run, style);
                    style = stack.isEmpty() ? style : stack.pop();
                } else if (!name.isEmpty() && !Character.isDigit(name.charAt(0))) {
                    addSpan(spans, run, style);
                    stack.push(style);
                    // A copy, so changes made for the tag leave the spans already flushed in the
                    // outer style unchanged.
                    style = copyStyle(style);
                    applyTag(name, tag, style);
                }
            } else if (c == '\n') {
                run.append(BR);
                i++;
            } else if (c == '&' && webVtt && text.indexOf(';', i) > i) {
                int semicolon = text.indexOf(';', i);
                String entity = text.substring(i, semicolon + 1);
                String decoded = entity.equals("&amp;") ? "&" : entity.equals("&lt;") ? "<" : entity.equals("&gt;") ? ">"
                        : entity.equals("&nbsp;") ? "\u00A0" : entity.equals("&lrm;") ? "\u200E"
                        : entity.equals("&rlm;") ? "\u200F" : null;
                run.append(decoded != null ? decoded : "&");
                i += decoded != null ? entity.length() : 1;
            } else {
                run.append(c);
                i++;
            }
        }
        // Flushes the text after the last tag.
        addSpan(spans, run, style);
    }

    private static void applyTag(String name, String tag, Subtitle.SpanStyle style) {
        if (name.equals("b")) {
            style.isFontBold = true;
        } else if (name.equals("i")) {
            style.fontStyleString = "italic";
        } else if (name.equals("u")) {
            style.textDecoration.isUnderline = true;
        } else if (name.equals("c")) {
            // Classes come from the first token: "c.yellow.bg_blue" splits into c, yellow and
            // bg_blue, and index zero, the tag name, is skipped; unknown colour names are ignored.
            String[] classes = tag.split("\\s")[0].split("\\.");
            for (int k = 1; k < classes.length; k++) {
                String cls = classes[k].toLowerCase(Locale.US);
                boolean background = cls.startsWith("bg_");
                Integer color = NAMED_COLORS.get(background ? cls.substring(3) : cls);
                if (color != null && background) {
                    style.backgroundColorARGB = color;
                } else if (color != null) {
                    style.colorARGB = color;
                }
            }
        } else if (name.equals("font")) {
            Matcher attribute = TAG_ATTRIBUTE.matcher(tag);
            while (attribute.find()) {
                // The value comes from whichever quoting form matched.
                String value = attribute.group(2) != null ? attribute.group(2)
                        : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                if (attribute.group(1).equalsIgnoreCase("color")) {
                    style.colorARGB = parseColor(value, style.colorARGB);
                } else if (attribute.group(1).equalsIgnoreCase("face")) {
                    // Only the first family of a comma-separated list is kept.
                    style.fontFamily = value.split(",")[0].trim();
                }
            }
        }
    }

    private static void addSpan(List<Subtitle.TextSpan> spans, StringBuilder run, Subtitle.SpanStyle style) {
        // Empty runs make no span; the builder is emptied to collect the next run.
        if (run.length() > 0) {
            Subtitle.TextSpan span = new Subtitle.TextSpan();
            span.text = run.toString();
            span.style = style;
            spans.add(span);
            run.setLength(0);
        }
    }

    // TTML

    private void parseTtml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements and attributes local names and namespace URIs, which
        // the local-name checks and ownStyle rely on.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        Element tt = document.getDocumentElement();
        if (!"tt".equals(tt.getLocalName())) {
            throw new ParserException("Not a TTML document: the root element is " + tt.getLocalName());
        }
        // Definitions of a previously parsed document are dropped.
        styles.clear();
        regions.clear();
        images.clear();
        // Frame rate defaults to 30 and is scaled by the multiplier pair: 30 with "1000 1001"
        // gives about 29.97.
        frameRate = parseDouble(attribute(tt, "frameRate", null), 30);
        String[] multiplier = attribute(tt, "frameRateMultiplier", "1 1").trim().split("\\s+");
        frameRate = frameRate * parseDouble(multiplier[0], 1) / parseDouble(multiplier.length > 1 ? multiplier[1] : "1", 1);
        subFrameRate = parseDouble(attribute(tt, "subFrameRate", null), 1);
        // Without tickRate, a document that sets frameRate ticks at frameRate * subFrameRate,
        // otherwise once per second; frameRate 25 alone gives 25.
        tickRate = parseDouble(attribute(tt, "tickRate", null), attribute(tt, "frameRate", null) != null ? frameRate * subFrameRate : 1);
        String[] cells = attribute(tt, "cellResolution", "32 15").trim().split("\\s+");
        // The grid is used only when both values are integers; the minimum of 1 keeps the cell
        // size division from dividing by zero.
        if (cells.length == 2 && cells[0].matches("\\d+") && cells[1].matches("\\d+")) {
            cellColumns = Math.max(1, Integer.parseInt(cells[0]));
            cellRows = Math.max(1, Integer.parseInt(cells[1]));
        }
        String[] extent = attribute(tt, "extent", "").trim().split("\\s+");
        // Only a pixel extent replaces the root size, truncated to whole pixels; other forms keep
        // the view's size.
        if (extent.length == 2 && extent[0].matches("\\d+(\\.\\d+)?px") && extent[1].matches("\\d+(\\.\\d+)?px")) {
            rootWidth = (int) Float.parseFloat(extent[0].replace("px", ""));
            rootHeight = (int) Float.parseFloat(extent[1].replace("px", ""));
        }
        // Reported after the extent, so the helper gets the size every later length is computed
        // against.
        helper.setRootSize(rootWidth, rootHeight);

        // Definitions are indexed first so that references resolve wherever they appear; each body
        // starts at time zero with no inherited style, no region and a zero div background.
        collectDefinitions(tt);
        for (Element body : children(tt, "body")) {
            walk(body, 0, UNBOUNDED_US, new HashMap<String, String>(), null, 0);
        }
    }

    /** Indexes the styles, regions and (SMPTE-TT) images by their xml:id. */
    private void collectDefinitions(Element element) {
        for (Element child : children(element, null)) {
            // Elements without an xml:id give an empty string and are not indexed.
            String id = child.getAttributeNS("http://www.w3.org/XML/1998/namespace", "id");
            if (!id.isEmpty()) {
                String name = child.getLocalName();
                if (name.equals("style")) {
                    styles.put(id, child);
                } else if (name.equals("region")) {
                    regions.put(id, child);
                } else if (name.equals("image")) {
                    images.put(id, child);
                }
            }
            // Everything outside the body is searched at any depth; the body's contents are not.
            if (!child.getLocalName().equals("body")) {
                collectDefinitions(child);
            }
        }
    }

    /**
     * Walks body and div elements down to paragraphs, timing each element within its parent. The
     * inherited styles are those of the ancestors; the div background applies to the paragraphs
     * and images below.
     */
    private void walk(Element element, long parentBeginUs, long parentEndUs, Map<String, String> inherited,
                      String region, int divBackground) throws ParserException {
        // Begin is an offset from the parent's begin: parent at 10 s and begin="2s" gives 12 s.
        long beginUs = parentBeginUs + parseTimeUs(attribute(element, "begin", null), 0);
        // An end attribute also counts from the parent's begin, a dur from the element's own
        // begin, and without either the parent's end holds; parent at 10 s, begin 2s, dur 3s gives
        // 12 to 15 s.
        long endUs = attribute(element, "end", null) != null ? parentBeginUs + parseTimeUs(attribute(element, "end", null), 0)
                : attribute(element, "dur", null) != null ? beginUs + parseTimeUs(attribute(element, "dur", null), 0) : parentEndUs;
        endUs = Math.min(endUs, parentEndUs);
        // Elements cut to nothing by their own times or by the parent's end are skipped with all
        // their descendants.
        if (endUs <= beginUs) {
            return;
        }
        // The region is inherited until an element names its own.
        region = attribute(element, "region", region);
        Map<String, String> own = ownStyle(element);
        Map<String, String> style = inheritStyle(inherited, own);
        if (element.getLocalName().equals("p")) {
            addParagraph(element, beginUs, endUs, style, own, region, divBackground);
            return;
        }
        // Background colours do not inherit through the style map, so the nearest div or body
        // background is carried down here.
        divBackground = parseColor(own.get("backgroundColor"), divBackground);
        String image = attribute(element, "backgroundImage", null);
        // A background image becomes its own subtitle with no text; null span list and paragraph
        // style mark it so emit keeps it.
        if (image != null) {
            Subtitle subtitle = newSubtitle(beginUs, endUs);
            layoutRegion(subtitle, region);
            subtitle.spanList = null;
            subtitle.pTag = null;
            subtitle.divTag.backgroundColorARGB = divBackground;
            // A reference starting with # names an embedded image, whose text is Base64 data;
            // anything else is handed on as a URI.
            Element embedded = image.startsWith("#") ? images.get(image.substring(1)) : null;
            if (embedded != null) {
                byte[] data = Base64.decode(embedded.getTextContent().trim(), Base64.DEFAULT);
                subtitle.buildImage(data, data.length);
            } else {
                subtitle.buildImageFromURI(image);
            }
            emit(subtitle);
        }
        // Only div and p children are descended into.
        for (Element child : children(element, null)) {
            if (child.getLocalName().equals("div") || child.getLocalName().equals("p")) {
                walk(child, beginUs, endUs, style, region, divBackground);
            }
        }
    }

    private void addParagraph(Element p, long beginUs, long endUs, Map<String, String> chain, Map<String, String> own,
                              String region, int divBackground) throws ParserException {
        Subtitle subtitle = newSubtitle(beginUs, endUs);
        // The subtitle is placed in its region first; the region's styles come back for
        // inheritance.
        Map<String, String> regionStyle = layoutRegion(subtitle, region);
        // The region's inheritable styles sit beneath those of body, div and p.
        Map<String, String> style = inheritStyle(inheritStyle(new HashMap<String, String>(), regionStyle), chain);
        // The vertical font size is the em base for the lengths below.
        int fontSize = fontSize(style).vertical;
        subtitle.divTag.backgroundColorARGB = divBackground;
        // Only the paragraph's own background counts here, since backgroundColor does not inherit.
        subtitle.pTag.backgroundColorARGB = parseColor(own.get("backgroundColor"), 0);
        subtitle.pTag.textAlignString = valueOf(style.get("textAlign"), "center");
        subtitle.pTag.ebuttsMultiRowAlignString = valueOf(style.get("multiRowAlign"), "auto");
        // Cell widths measure the padding: 1280 / 32 = 40 pixels per cell, so "0.5c" gives 20.
        subtitle.pTag.ebuttsLinePaddingPx = Math.max(0, length(style.get("linePadding"), 0, rootWidth / cellColumns, fontSize, 0));
        String lineHeight = style.get("lineHeight");
        // normal is 125% of the font size; percentages are of the font size, and an unreadable
        // value also gives the normal height.
        subtitle.pTag.lineHeightPx = lineHeight == null || lineHeight.equals("normal") ? Math.round(fontSize * LINE_HEIGHT_NORMAL)
                : length(lineHeight, fontSize, rootHeight / cellRows, fontSize, Math.round(fontSize * LINE_HEIGHT_NORMAL));

        // The placeholder span with the cue background is dropped; TTML spans get their own
        // styles.
        subtitle.spanList.clear();
        collectSpans(p, style, subtitle.spanList);
        trimSpans(subtitle.spanList);
        // A paragraph holding only white space or breaks is not emitted.
        if (!subtitle.spanList.isEmpty()) {
            emit(subtitle);
        }
    }

    private void collectSpans(Node parent, Map<String, String> style, List<Subtitle.TextSpan> spans) throws ParserException {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Each white-space run becomes one space; spaces at line ends are removed later by
                // trimSpans.
                spans.add(newSpan(node.getNodeValue().replaceAll("\\s+", " "), style));
            } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("br")) {
                spans.add(newSpan(BR, style));
            } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("span")) {
                Map<String, String> own = ownStyle((Element) node);
                Map<String, String> spanStyle = inheritStyle(style, own);
                if (own.containsKey("backgroundColor")) {
                    // A span's background shows behind the spans nested in it as well.
                    spanStyle.put("backgroundColor", own.get("backgroundColor"));
                } else if (style.containsKey("backgroundColor")) {
                    // Without a background of its own a span keeps its parent span's, which
                    // inheritStyle would otherwise drop.
                    spanStyle.put("backgroundColor", style.get("backgroundColor"));
                }
                collectSpans(node, spanStyle, spans);
            }
        }
    }

    /** Drops the white space at the start and end of each line, and the spans left empty. */
    private static void trimSpans(List<Subtitle.TextSpan> spans) {
        // True at the start and after each break, while the spans seen so far on the line are
        // empty.
        boolean lineStart = true;
        for (int i = 0; i < spans.size(); i++) {
            Subtitle.TextSpan span = spans.get(i);
            if (span.text.equals(BR)) {
                lineStart = true;
                continue;
            }
            if (lineStart) {
                span.text = span.text.replaceAll("^ +", "");
                // A span emptied by trimming leaves the next span at line start: [" ", " Hi"]
                // becomes ["", "Hi"].
                lineStart = span.text.isEmpty();
            }
            boolean lineEnd = true;
            // A span ends its line when every span after it up to the next break is white space:
            // ["Hi ", " ", break] turns "Hi " into "Hi".
            for (int j = i + 1; j < spans.size() && lineEnd; j++) {
                lineEnd = spans.get(j).text.equals(BR) || spans.get(j).text.trim().isEmpty();
                if (spans.get(j).text.equals(BR)) {
                    break;
                }
            }
            if (lineEnd) {
                span.text = span.text.replaceAll(" +$", "");
            }
        }
        // Removes emptied spans from the back so the indices still to visit stay valid.
        for (int i = spans.size() - 1; i >= 0; i--) {
            if (spans.get(i).text.isEmpty()) {
                spans.remove(i);
            }
        }
        // A paragraph left with nothing but breaks counts as empty.
        boolean hasText = false;
        for (Subtitle.TextSpan span : spans) {
            hasText |= !span.text.equals(BR);
        }
        if (!hasText) {
            spans.clear();
        }
    }

    private Subtitle.TextSpan newSpan(String text, Map<String, String> style) {
        Subtitle.TextSpan span = new Subtitle.TextSpan();
        span.text = text;
        span.style = newSpanStyle(fontSize(style).vertical);
        Subtitle.SpanStyle s = span.style;
        s.fontSizePx = fontSize(style);
        // Text falls back to DEFAULT_COLOR and background to zero when the style sets none or an
        // unreadable one.
        s.colorARGB = parseColor(style.get("color"), DEFAULT_COLOR);
        s.backgroundColorARGB = parseColor(style.get("backgroundColor"), 0);
        String family = style.get("fontFamily");
        if (family != null) {
            // Only the first family is kept, without its quotes: "\"Foo\", serif" gives Foo.
            s.fontFamily = family.split(",")[0].trim().replaceAll("^[\"']|[\"']$", "");
        }
        s.fontStyleString = valueOf(style.get("fontStyle"), "normal");
        s.isFontBold = "bold".equals(style.get("fontWeight"));
        // Wrapping is off only for noWrap.
        s.isWordWrapped = !"noWrap".equals(style.get("wrapOption"));
        String decoration = style.get("textDecoration");
        if (decoration != null) {
            List<String> values = Arrays.asList(decoration.trim().split("\\s+"));
            s.textDecoration.isUnderline = values.contains("underline");
            s.textDecoration.isLineThrough = values.contains("lineThrough");
            s.textDecoration.isOverline = values.contains("overline");
        }
        String outline = style.get("textOutline");
        if (outline != null && !outline.trim().equals("none")) {
            List<String> values = new ArrayList<>(Arrays.asList(outline.trim().split("\\s+")));
            // If the first token is a length the outline has no colour of its own and takes the
            // text's: "red 2px" gives red and 2, "2px 1px" the text colour, thickness 2 and blur
            // 1.
            s.textOutline.colorARGB = LENGTH.matcher(values.get(0)).matches() ? s.colorARGB : parseColor(values.remove(0), s.colorARGB);
            int cell = rootHeight / cellRows;
            // Percent and em lengths are of the span's vertical font size, c of the cell height.
            s.textOutline.thicknessPx = values.isEmpty() ? 0 : Math.max(0, length(values.get(0), s.fontSizePx.vertical, cell, s.fontSizePx.vertical, 0));
            s.textOutline.blurRadiusPx = values.size() < 2 ? 0 : Math.max(0, length(values.get(1), s.fontSizePx.vertical, cell, s.fontSizePx.vertical, 0));
        }
        return span;
    }

    /**
     * Resolves the chain of tts:fontSize values (one or two lengths each, the last one vertical),
     * each relative to the one before, starting from one cell.
     */
    private Subtitle.FontSizePx fontSize(Map<String, String> style) {
        int cell = rootHeight / cellRows;
        Subtitle.FontSizePx size = new Subtitle.FontSizePx();
        size.horizontal = cell;
        size.vertical = cell;
        // Each entry of the chain built by inheritStyle scales the result of the one before; with
        // 48-pixel cells "150%|50%" gives 72 then 36, and "2c 1c" gives 96 wide by 48 high.
        for (String fontSize : valueOf(style.get("fontSize"), "1c").split("\\|")) {
            String[] values = fontSize.trim().split("\\s+");
            // Sizes stay at least one pixel; unreadable values keep the previous size.
            size.horizontal = Math.max(1, length(values[0], size.horizontal, cell, size.horizontal, size.horizontal));
            size.vertical = Math.max(1, length(values[values.length - 1], size.vertical, cell, size.vertical, size.vertical));
        }
        return size;
    }

    /**
     * Lays the subtitle out in the named region (its origin, extent, padding, colours, alignment and
     * clipping), or in the default bottom region when the document names none. Returns the region's
     * styles, whose inheritable ones apply to the region's content.
     */
    private Map<String, String> layoutRegion(Subtitle subtitle, String regionId) throws ParserException {
        // An unnamed or unknown region falls back to the default cue layout with no region styles.
        Element element = regionId != null ? regions.get(regionId) : null;
        if (element == null) {
            layoutCue(subtitle, new HashMap<String, String>());
            return new HashMap<>();
        }
        // Styles nested in the region are applied after its attributes and override them.
        Map<String, String> style = ownStyle(element);
        for (Element child : children(element, "style")) {
            style.putAll(ownStyle(child));
        }
        Subtitle.RegionStyle region = subtitle.region;
        region.id = regionId;
        // The origin defaults to the root's corner and the extent to auto.
        String[] origin = valueOf(style.get("origin"), "0px 0px").trim().split("\\s+");
        String[] extent = valueOf(style.get("extent"), "auto").trim().split("\\s+");
        int cellWidth = rootWidth / cellColumns;
        int cellHeight = rootHeight / cellRows;
        // Origins need both values; percentages are of the root, c of the cells and em of one cell
        // height: "10% 80%" on 1280x720 gives 128, 576.
        if (origin.length == 2) {
            region.originPx.set(length(origin[0], rootWidth, cellWidth, cellHeight, 0), length(origin[1], rootHeight, cellHeight, cellHeight, 0));
        }
        // The default extent reaches the root's right and bottom edges, so auto or unreadable
        // extents fill the rest: origin 128, 576 gives 1152x144.
        region.extentPx.set(rootWidth - region.originPx.x, rootHeight - region.originPx.y);
        if (extent.length == 2) {
            region.extentPx.set(length(extent[0], rootWidth, cellWidth, cellHeight, region.extentPx.x),
                    length(extent[1], rootHeight, cellHeight, cellHeight, region.extentPx.y));
        }
        String[] padding = valueOf(style.get("padding"), "0px").trim().split("\\s+");
        // One to four values: all; before/after and start/end; before, start/end, after; before, end, after, start.
        int[] index = padding.length == 1 ? new int[]{0, 0, 0, 0} : padding.length == 2 ? new int[]{0, 1, 0, 1}
                : padding.length == 3 ? new int[]{0, 1, 2, 1} : new int[]{0, 1, 2, 3};
        int[] sides = new int[4];
        for (int k = 0; k < 4; k++) {
            boolean vertical = k % 2 == 0;
            // Top and bottom padding are measured against the region's height, left and right
            // against its width.
            sides[k] = length(padding[index[k]], vertical ? region.extentPx.y : region.extentPx.x,
                    vertical ? cellHeight : cellWidth, cellHeight, 0);
        }
        // sides holds before, end, after and start, and Rect takes left, top, right, bottom: "10px
        // 20px" gives top and bottom 10, left and right 20.
        region.paddingPx = new Rect(sides[3], sides[0], sides[1], sides[2]);
        region.backgroundColorARGB = parseColor(style.get("backgroundColor"), 0);
        region.opacity = parseDouble(style.get("opacity"), 1);
        // Region text defaults to the top, unlike the bottom default of newSubtitle.
        region.displayAlignString = valueOf(style.get("displayAlign"), "before");
        region.writingModeString = valueOf(style.get("writingMode"), "lrtb");
        // The background shows at all times unless the region asks for whenActive.
        region.isBackgroundAlwaysShown = !"whenActive".equals(style.get("showBackground"));
        region.isOverflowClipped = "hidden".equals(style.get("overflow"));
        // Only an integer zIndex is read; a missing one is compared as the empty string and gives
        // 0.
        region.zIndex = valueOf(style.get("zIndex"), "").matches("-?\\d+") ? Integer.parseInt(style.get("zIndex")) : 0;
        return style;
    }

    /**
     * The styles an element sets itself: those of the styles it references, in order, then its own
     * style attributes (tts:*, ebutts:*), which win.
     */
    private Map<String, String> ownStyle(Element element) {
        Map<String, String> style = new HashMap<>();
        // Referenced styles apply in the listed order, later ones overriding; they are resolved
        // recursively, and a style naming itself is skipped.
        for (String id : attribute(element, "style", "").trim().split("\\s+")) {
            Element referenced = styles.get(id);
            if (referenced != null && referenced != element) {
                style.putAll(ownStyle(referenced));
            }
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String namespace = attribute.getNamespaceURI();
            // Only attributes in a namespace ending in #styling or in the EBU-TT style namespace
            // count.
            if (namespace != null && (namespace.endsWith("#styling") || namespace.equals("urn:ebu:tt:style"))) {
                // Stored by local name, so the prefix used in the document does not matter.
                style.put(attribute.getLocalName(), attribute.getNodeValue().trim());
            }
        }
        return style;
    }

    /** The styles a child sees: the inherited ones and its own, less those that don't inherit. */
    private Map<String, String> inheritStyle(Map<String, String> inherited, Map<String, String> own) {
        // Works on a copy so the parent's map stays unchanged for the siblings.
        Map<String, String> style = new HashMap<>(inherited);
        for (Map.Entry<String, String> entry : own.entrySet()) {
            if (!NOT_INHERITED.contains(entry.getKey())) {
                style.put(entry.getKey(), entry.getValue());
            }
        }
        // A span of 150% under a div of 2c stores "2c|150%", which fontSize resolves to three
        // cells.
        if (own.containsKey("fontSize") && inherited.containsKey("fontSize")) {
            // Percentages and em are relative to the parent's size, so the chain of sizes is kept.
            style.put("fontSize", inherited.get("fontSize") + "|" + own.get("fontSize"));
        }
        return style;
    }

    /**
     * Resolves a length: px as is, % of {@code percentBase}, c in cells of {@code cell} pixels, em
     * of {@code fontSize}; {@code defaultValue} when missing or malformed.
     */
    private static int length(String value, int percentBase, int cell, int fontSize, int defaultValue) {
        Matcher m = value == null ? null : LENGTH.matcher(value.trim());
        // Missing values and numbers without a unit, such as "10", give the default.
        if (m == null || !m.matches()) {
            return defaultValue;
        }
        float number = Float.parseFloat(m.group(1));
        String unit = m.group(2);
        // With a 720 base, 48-pixel cells and a 48-pixel font: "50%" gives 360, "2c" 96, "1.5em"
        // 72 and "10px" 10, each rounded.
        float base = unit.equals("px") ? 1 : unit.equals("%") ? percentBase / 100f : unit.equals("c") ? cell : fontSize;
        return Math.round(number * base);
    }

    /** Parses a TTML time expression (clock time or offset time) into µs. */
    private long parseTimeUs(String time, long defaultUs) throws ParserException {
        if (time == null) {
            return defaultUs;
        }
        time = time.trim();
        Matcher clock = CLOCK_TIME.matcher(time);
        if (clock.matches()) {
            // "00:00:01.5" gives 1.5 s; at 25 fps "00:00:01:12" gives 1 + 12 / 25 = 1.48 s, and
            // ".1" with two sub-frames per frame adds 1 / 2 / 25 = 0.02 s.
            double seconds = Long.parseLong(clock.group(1)) * 3600 + Long.parseLong(clock.group(2)) * 60
                    + Long.parseLong(clock.group(3));
            seconds += clock.group(4) != null ? Double.parseDouble(clock.group(4)) : 0;
            seconds += clock.group(5) != null ? Long.parseLong(clock.group(5)) / frameRate : 0;
            seconds += clock.group(6) != null ? Long.parseLong(clock.group(6)) / subFrameRate / frameRate : 0;
            return Math.round(seconds * 1000000);
        }
        Matcher offset = OFFSET_TIME.matcher(time);
        if (offset.matches()) {
            double value = Double.parseDouble(offset.group(1));
            String unit = offset.group(2);
            // "2.5s" gives 2.5 s, "50f" at 25 fps 2 s, and "10000t" at 10000 ticks per second 1 s.
            double seconds = unit.equals("h") ? value * 3600 : unit.equals("m") ? value * 60 : unit.equals("s") ? value
                    : unit.equals("ms") ? value / 1000 : unit.equals("f") ? value / frameRate : value / tickRate;
            return Math.round(seconds * 1000000);
        }
        // An unreadable time ends the whole parse with this exception.
        throw new ParserException("Malformed time expression: " + time);
    }

    /** The attribute with this local name in any namespace (or none). */
    private static String attribute(Element element, String localName, String defaultValue) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Attributes made without namespace support have no local name, so their node name is
            // used; the first attribute in the map with the name wins, whatever its prefix.
            String name = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName();
            if (name.equals(localName)) {
                return attribute.getNodeValue();
            }
        }
        return defaultValue;
    }

    private static List<Element> children(Element element, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // A null name accepts every element child; text and comment nodes never count.
            if (node.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(node.getLocalName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    // Shared

    /**
     * A subtitle with the plain defaults: centred at the bottom of the root, white text of one cell
     * (a fifteenth of the root's height) on the WebVTT cue background, wrapped to the region.
     */
    private Subtitle newSubtitle(long startUs, long endUs) {
        Subtitle subtitle = new Subtitle();
        subtitle.startUs = startUs;
        // For an element left unbounded the duration runs up to UNBOUNDED_US.
        subtitle.durationUs = endUs - startUs;
        Subtitle.RegionStyle region = new Subtitle.RegionStyle();
        region.id = "";
        region.originPx = new Point();
        region.extentPx = new Point();
        region.paddingPx = new Rect();
        region.opacity = 1;
        // New subtitles sit at the bottom of their region; layoutCue and layoutRegion may change
        // this.
        region.displayAlignString = "after";
        region.writingModeString = "lrtb";
        subtitle.region = region;
        subtitle.divTag = new Subtitle.DivStyle();
        // One cell of the root's height: 720 / 15 = 48 pixels, giving 60-pixel lines.
        int fontSize = rootHeight / cellRows;
        subtitle.pTag = new Subtitle.PStyle();
        subtitle.pTag.lineHeightPx = Math.round(fontSize * LINE_HEIGHT_NORMAL);
        subtitle.pTag.textAlignString = "center";
        subtitle.pTag.ebuttsMultiRowAlignString = "auto";
        Subtitle.TextSpan span = new Subtitle.TextSpan();
        span.text = "";
        span.style = newSpanStyle(fontSize);
        // Only this base span has the cue background; WebVTT and SRT spans inherit it through
        // copies, TTML spans replace it.
        span.style.backgroundColorARGB = DEFAULT_CUE_BACKGROUND;
        subtitle.spanList = new ArrayList<>();
        subtitle.spanList.add(span);
        return subtitle;
    }

    private static Subtitle.SpanStyle newSpanStyle(int fontSize) {
        Subtitle.SpanStyle style = new Subtitle.SpanStyle();
        style.colorARGB = DEFAULT_COLOR;
        style.fontFamily = "default";
        style.fontSizePx = new Subtitle.FontSizePx();
        style.fontSizePx.horizontal = fontSize;
        style.fontSizePx.vertical = fontSize;
        style.fontStyleString = "normal";
        style.textOutline = new Subtitle.TextOutline();
        style.isWordWrapped = true;
        style.textDecoration = new Subtitle.TextDecoration();
        return style;
    }

    /** A copy whose decoration can change without changing the original's. */
    private static Subtitle.SpanStyle copyStyle(Subtitle.SpanStyle style) {
        Subtitle.SpanStyle copy = new Subtitle.SpanStyle(style);
        // Font style and decoration are set explicitly, the decoration as a new object, so
        // applyTag's italic or underline on the copy leaves the outer style unchanged.
        copy.fontStyleString = style.fontStyleString;
        copy.textDecoration = new Subtitle.TextDecoration();
        copy.textDecoration.isUnderline = style.textDecoration.isUnderline;
        copy.textDecoration.isLineThrough = style.textDecoration.isLineThrough;
        copy.textDecoration.isOverline = style.textDecoration.isOverline;
        return copy;
    }

    private void emit(Subtitle subtitle) {
        // Text subtitles with no spans are dropped; image subtitles, whose span list is null,
        // pass.
        if (subtitle.spanList != null && subtitle.spanList.isEmpty()) {
            return;
        }
        subtitle.populateEnums();
        helper.addSubtitle(subtitle);
    }

    /** Parses #rgb, #rrggbb, #rrggbbaa, rgb(r,g,b), rgba(r,g,b,a) and the named colours into ARGB. */
    private static int parseColor(String value, int defaultColor) {
        if (value == null) {
            return defaultColor;
        }
        String color = value.trim().toLowerCase(Locale.US);
        try {
            // Three digits are doubled: "#f80" becomes "#ff8800".
            if (color.matches("#[0-9a-f]{3}")) {
                color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
            }
            if (color.matches("#[0-9a-f]{6}")) {
                // Six digits are opaque.
                return 0xFF000000 | Integer.parseInt(color.substring(1), 16);
            }
            if (color.matches("#[0-9a-f]{8}")) {
                long rgba = Long.parseLong(color.substring(1), 16);
                // The alpha byte moves from the end to the top for ARGB: "#ff000080" gives
                // 0x80FF0000.
                return (int) ((rgba >>> 8) | ((rgba & 0xFF) << 24));
            }
            Matcher rgb = RGB.matcher(color);
            // rgb( needs three components and rgba( four; a mismatch falls through to the named
            // colours. Components are capped at 255: rgba(255,0,0,128) gives 0x80FF0000.
            if (rgb.matches() && (rgb.group(4) == null) == color.startsWith("rgb(")) {
                int alpha = rgb.group(4) == null ? 255 : Math.min(255, Integer.parseInt(rgb.group(4)));
                return (alpha << 24) | (Math.min(255, Integer.parseInt(rgb.group(1))) << 16)
                        | (Math.min(255, Integer.parseInt(rgb.group(2))) << 8) | Math.min(255, Integer.parseInt(rgb.group(3)));
            }
        } catch (NumberFormatException e) {
            // Reached when a component has too many digits for an int, such as
            // rgb(99999999999,0,0).
            Log.w(TAG, "Malformed colour: " + value);
            return defaultColor;
        }
        // Names are matched after lower-casing, so "Red" works; anything else gives the default.
        Integer named = NAMED_COLORS.get(color);
        return named != null ? named : defaultColor;
    }

    private static double parseDouble(String value, double defaultValue) {
        try {
            // Null or unparsable text gives the default.
            return value != null ? Double.parseDouble(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String valueOf(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }
}
