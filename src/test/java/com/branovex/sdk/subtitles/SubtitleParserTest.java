/*
 * Tests the subtitle parsers for WebVTT, SRT and TTML, plus a few pieces of layout and rendering.
 * parse feeds text to a SubtitleParserHelper on the main looper with a 1500 by 900 area and
 * collects the cues in a list, so every pixel value asserted here is relative to that area.
 * assertFails expects the parse to throw with a message containing the given text. The other tests
 * check font-name lookup, breaking a word that is wider than a line, and the subtitle view's
 * bitmap size.
 */
package com.branovex.sdk.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The subtitle parser's rules, driven through SubtitleParserHelper as the preview drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleParserTest {

    private List<Subtitle> parse(int type, String text) throws Exception {
        SubtitleParserHelper helper = new SubtitleParserHelper(Looper.getMainLooper(), null);
        List<Subtitle> subtitles = new ArrayList<>();
        helper.setNextSubtitleList(subtitles);
        // 1500 and 900 are the area's width and height: the default WebVTT region below is inset
        // by 10%, which is 150 and 90 pixels.
        helper.parse(type, text, 1500, 900);
        return subtitles;
    }

    private static void assertFails(int type, String text, String message) {
        try {
            // A new instance is needed because parse is an instance method and this helper is
            // static.
            new SubtitleParserTest().parse(type, text);
            fail("expected a parser error");
        } catch (Exception e) {
            // The actual message is passed as the assertion text, so a mismatch prints it.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void webVttTimingTextAndTags() throws Exception {
        List<Subtitle> subtitles = parse(SubtitleParserHelper.TYPE_WEBVTT, "\uFEFFWEBVTT - title\r\n\r\n"
                + "NOTE a comment\n\nSTYLE\n::cue { color: red }\n\n"
                + "intro\n00:01.500 --> 00:00:03.250\nHello <b>bold</b> &amp; <i>it</i>\nsecond <c.yellow.bg_blue>line</c>\n\n"
                + "00:00:04.000 --> 00:00:03.000\nends before it starts\n\n"
                + "bad --> 00:00:09.000\nno start\n\n"
                + "01:00:00.000 --> 01:00:01.000 align:start position:0% size:50% line:0\n<u>u</u><v Bob>said</v><00:00:01.000>x\n");
        // Of the four cues, the one ending before it starts and the one with an unreadable start
        // are dropped, which leaves 2.
        assertEquals(2, subtitles.size());
        Subtitle first = subtitles.get(0);
        // 00:01.500 has no hour part and still reads as 1.5 s; the duration is 3.25 - 1.5 = 1.75
        // s, that is 1750000 microseconds.
        assertEquals(1500000, first.getStartUs());
        assertEquals(1750000, first.getDurationUs());
        // Tags are removed, &amp; is decoded and the cue's newline becomes <br/>.
        assertEquals("Hello bold & it<br/>second line", first.fullText());
        assertTrue(first.spanList.get(1).style.isFontBold);
        assertFalse(first.spanList.get(0).style.isFontBold);
        assertEquals(Subtitle.FontStyle.italic, first.spanList.get(3).style.fontStyle);
        assertEquals(0xFFFFFF00, first.spanList.get(5).style.colorARGB);
        assertEquals(0xFF0000FF, first.spanList.get(5).style.backgroundColorARGB);
        assertEquals(0xCC000000, first.spanList.get(0).style.backgroundColorARGB);
        // Plain defaults: centred at the bottom, one cell (a fifteenth of the height) high.
        assertEquals(60, first.spanList.get(0).style.getFontSizePx());
        assertEquals(Subtitle.TextAlign.center, first.pTag.getTextAlign());
        assertEquals(Subtitle.DisplayAlign.after, first.region.getDisplayAlign());
        // 10% insets on 1500x900: 150, 90, 1500 - 150 = 1350 and 900 - 90 = 810.
        assertEquals(new Rect(150, 90, 1350, 810), first.region.getRect());

        Subtitle second = subtitles.get(1);
        // 01:00:00.000 is one hour, 3600000000 microseconds.
        assertEquals(3600000000L, second.getStartUs());
        assertEquals("usaidx", second.fullText());
        assertTrue(second.spanList.get(0).style.textDecoration.isUnderline);
        assertFalse(second.spanList.get(1).style.textDecoration.isUnderline);
        assertEquals(Subtitle.TextAlign.start, second.pTag.getTextAlign());
        assertEquals(Subtitle.DisplayAlign.before, second.region.getDisplayAlign());
        // position 0% and size 50% give a region starting at 0 and 750 px wide, the full height;
        // line:0 puts it at the top, hence display align before.
        assertEquals(new Rect(0, 0, 750, 900), second.region.getRect());
    }

    @Test
    public void settingsFontNamesResolveToTheirFamilies() throws Exception {
        assertEquals(FontFamily.Serif, FontFamily.getFontFamilyEnum("serif"));
        UserSettings settings = new UserSettings(new org.json.JSONObject("{\"font\":\"Monospace\"}"));
        assertTrue(settings.isFontFamilyOverridden());
        assertEquals(android.graphics.Typeface.MONOSPACE, settings.getFontTypeFace());
    }

    @Test
    public void wordWiderThanALineIsBrokenAtTheLineWidth() throws Exception {
        // A 20-letter word with no break point, in a single SRT cue.
        Subtitle subtitle = parse(SubtitleParserHelper.TYPE_SRT, "1\n00:00:01,000 --> 00:00:02,000\nabcdefghijklmnopqrst\n").get(0);
        TextFragment fragment = new TextFragment(subtitle.spanList.get(0), new FontPool(RuntimeEnvironment.getApplication()));
        // Little room is left on the current line; a whole line holds ten letters.
        List<TextFragment> pieces = new TextWordWrap.FragmentSplitter().splitAtWidth(fragment,
                fragment.clone("abc").measureScreenWidth(), fragment.clone("abcdefghij").measureScreenWidth());
        // The first piece is empty, so nothing of the word goes on the current line; the next
        // piece is cut at the full line width of ten letters.
        assertEquals("", pieces.get(0).text);
        assertEquals("abcdefghij", pieces.get(1).text);
    }

    @Test
    public void subtitlesBitmapFollowsTheViewSize() {
        SubtitlesView view = new SubtitlesView(RuntimeEnvironment.getApplication());
        final List<Integer> widths = new ArrayList<>();
        // The canvas only records the width of each bitmap drawn, showing the size of the view's
        // off-screen bitmap.
        android.graphics.Canvas canvas = new android.graphics.Canvas() {
            @Override
            public void drawBitmap(android.graphics.Bitmap bitmap, float left, float top, android.graphics.Paint paint) {
                widths.add(bitmap.getWidth());
            }
        };
        // Drawn once before any subtitle has loaded, then resized.
        view.layout(0, 0, 100, 50);
        view.draw(canvas);
        view.layout(0, 0, 200, 100);
        view.draw(canvas);
        // The second width shows that the bitmap was recreated for the new layout size.
        assertEquals(java.util.Arrays.asList(100, 200), widths);
    }

    @Test
    public void webVttWithoutHeaderFails() {
        assertFails(SubtitleParserHelper.TYPE_WEBVTT, "1\n00:00:01.000 --> 00:00:02.000\ntext\n", "WEBVTT");
    }

    @Test
    public void srtTimingTextAndTags() throws Exception {
        List<Subtitle> subtitles = parse(SubtitleParserHelper.TYPE_SRT, "1\r\n00:00:01,000 --> 00:00:02,500\r\n"
                + "<font color=\"#00ff00\" face=\"serif\">green</font> plain\r\nnext line\r\n\r\n"
                + "2\n00:00:03,000 -> 00:00:04,000\nmalformed\n\n"
                + "3\n00:00:05,000 --> 00:00:06,000\n{\\an8}<b>top</b><br>two\n");
        // Cue 2 uses "->" instead of "-->" and is skipped, so 2 cues remain.
        assertEquals(2, subtitles.size());
        Subtitle first = subtitles.get(0);
        assertEquals(1000000, first.getStartUs());
        assertEquals(2500000, first.getEndUs());
        assertEquals("green plain<br/>next line", first.fullText());
        // The font tag's colour becomes opaque green, while the plain span after it keeps the
        // default white.
        assertEquals(0xFF00FF00, first.spanList.get(0).style.colorARGB);
        assertEquals("serif", first.spanList.get(0).style.fontFamily);
        assertEquals(0xFFFFFFFF, first.spanList.get(1).style.colorARGB);

        Subtitle top = subtitles.get(1);
        assertEquals("top<br/>two", top.fullText());
        assertEquals(Subtitle.DisplayAlign.before, top.region.getDisplayAlign());
        // {\an8} moves the cue to the top, 90 being the default 10% inset of the 900 px height.
        assertEquals(90, top.region.getRect().top);
    }

    private static final String TT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\""
            + " xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" xmlns:ebutts=\"urn:ebu:tt:style\""
            + " xmlns:smpte=\"http://www.smpte-ra.org/schemas/2052-1/2010/smpte-tt\"";

    @Test
    public void ttmlTimingRegionsAndStyles() throws Exception {
        List<Subtitle> subtitles = parse(SubtitleParserHelper.TYPE_TTML, TT
                + " ttp:frameRate=\"25\" ttp:tickRate=\"10000000\" tts:extent=\"1920px 1080px\">"
                + "<head><styling>"
                + "<style xml:id=\"base\" tts:fontFamily=\"monospaceSerif\" tts:color=\"#FF000080\" tts:fontSize=\"2c\"/>"
                + "<style xml:id=\"big\" style=\"base\" tts:fontSize=\"150%\" tts:textAlign=\"end\"/>"
                + "</styling><layout>"
                + "<region xml:id=\"r\" tts:origin=\"10% 80%\" tts:extent=\"80% 10%\" tts:padding=\"5px 10px\""
                + " tts:backgroundColor=\"rgba(0,0,0,128)\" tts:displayAlign=\"after\" tts:overflow=\"hidden\"/>"
                + "</layout></head>"
                + "<body region=\"r\" style=\"base\"><div begin=\"10s\" tts:backgroundColor=\"blue\">"
                + "<p style=\"big\" begin=\"00:00:01:05\" end=\"2.5s\" tts:backgroundColor=\"black\" ebutts:linePadding=\"0.5c\">\n"
                + "   First   <span tts:fontWeight=\"bold\" tts:fontStyle=\"italic\" tts:textDecoration=\"underline\""
                + " tts:backgroundColor=\"yellow\">line</span> <br/>  second\n</p>"
                + "<p begin=\"30000000t\" dur=\"500ms\" region=\"none\" tts:textAlign=\"left\">"
                + "<span tts:fontSize=\"50%\" tts:textOutline=\"black 2px\">small</span></p>"
                + "<p begin=\"5s\" end=\"4s\">never shown</p>"
                + "</div></body></tt>");
        assertEquals(2, subtitles.size());
        Subtitle first = subtitles.get(0);
        // The p begins at 1 s plus 5 frames at 25 fps (1.2 s), offset by the div's 10 s, giving
        // 11.2 s; end 2.5s becomes 12.5 s.
        assertEquals(11200000, first.getStartUs());
        assertEquals(12500000, first.getEndUs());
        assertEquals("First line<br/>second", first.fullText());
        // origin 10% 80% and extent 80% 10% of 1920x1080: left 192, top 864, width 1536 to 1728,
        // height 108 to 972.
        assertEquals(new Rect(192, 864, 1728, 972), first.region.getRect());
        // padding 5px 10px moves the top and bottom in by 5 and the sides by 10.
        assertEquals(new Rect(202, 869, 1718, 967), first.region.getPaddedRect());
        // rgba alpha 128 is 0x80, so the region is half-transparent black.
        assertEquals(0x80000000, first.region.getColorARGB());
        assertEquals(Subtitle.DisplayAlign.after, first.region.getDisplayAlign());
        assertTrue(first.region.isOverflowClipped);
        assertEquals(0xFF0000FF, first.divTag.getColorARGB());
        assertEquals(0xFF000000, first.pTag.getColorARGB());
        assertEquals(Subtitle.TextAlign.end, first.pTag.getTextAlign());
        // With TTML's default 32-column cell grid a cell is 1920 / 32 = 60 px wide, so 0.5c is 30.
        assertEquals(30, first.pTag.ebuttsLinePaddingPx);
        // 150% of the body's 2c, a cell being 1080/15 = 72 px; lines are 125% of that.
        Subtitle.SpanStyle plain = first.spanList.get(0).style;
        assertEquals(216, plain.getFontSizePx());
        assertEquals(270, first.pTag.getLineHeightPx());
        assertEquals("monospaceSerif", plain.getFontFamily());
        // The #RRGGBBAA value FF000080 is stored as ARGB 0x80FF0000.
        assertEquals(0x80FF0000, plain.colorARGB);
        // The p's black background sits on the pTag, not on the span, so the plain span has none.
        assertEquals(0, plain.backgroundColorARGB);
        Subtitle.SpanStyle span = first.spanList.get(1).style;
        assertTrue(span.isFontBold);
        assertEquals(Subtitle.FontStyle.italic, span.fontStyle);
        assertTrue(span.textDecoration.isUnderline);
        assertEquals(0xFFFFFF00, span.backgroundColorARGB);

        Subtitle second = subtitles.get(1);
        // 30000000 ticks at 10000000 per second is 3 s, plus the div's 10 s, giving 13 s.
        assertEquals(13000000, second.getStartUs());
        assertEquals(500000, second.getDurationUs());
        assertEquals(Subtitle.TextAlign.left, second.pTag.getTextAlign());
        // An unknown region falls back to the default bottom region.
        assertEquals(Subtitle.DisplayAlign.after, second.region.getDisplayAlign());
        // 50% of the base style's 2c: 2 × 72 = 144, half of which is 72.
        assertEquals(72, second.spanList.get(0).style.getFontSizePx());
        assertEquals(0xFF000000, second.spanList.get(0).style.textOutline.colorARGB);
        assertEquals(2, second.spanList.get(0).style.textOutline.thicknessPx);
    }

    @Test
    public void ttmlImages() throws Exception {
        List<Subtitle> subtitles = parse(SubtitleParserHelper.TYPE_TTML, TT + ">"
                + "<head><metadata><smpte:image xml:id=\"img\" imagetype=\"PNG\" encoding=\"Base64\">"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
                + "</smpte:image></metadata></head><body>"
                + "<div begin=\"1s\" end=\"2s\" smpte:backgroundImage=\"#img\"/></body></tt>");
        // The image is declared once in metadata and referenced by id from the div, which becomes
        // the only cue.
        assertEquals(1, subtitles.size());
        assertTrue(subtitles.get(0).hasImage);
        assertNotNull(subtitles.get(0).image);
        assertNull(subtitles.get(0).pTag);
        // begin 1s to end 2s gives a duration of 1000000 microseconds.
        assertEquals(1000000, subtitles.get(0).getDurationUs());
    }

    @Test
    public void ttmlErrors() {
        // An empty expected text matches any message, so this only checks that unbalanced markup
        // throws.
        assertFails(SubtitleParserHelper.TYPE_TTML, "<tt><body><p>unclosed</body></tt>", "");
        assertFails(SubtitleParserHelper.TYPE_TTML, "<html/>", "Not a TTML document");
        assertFails(SubtitleParserHelper.TYPE_TTML, TT + "><body><p begin=\"soon\">x</p></body></tt>", "Malformed time");
    }
}
