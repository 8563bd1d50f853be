import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts in white with the phone's own font.
 */
public final class TextRenderer
{
    private static Font font;

    public static void init()
    {
        // This must run before drawText or drawWrappedText, which use font without checking it.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Anchors as for Graphics.drawString; VCENTER, which drawString refuses, centres the line on y.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() / 2;
            // The VCENTER bit is known to be set, so subtracting swaps it for TOP. The line is
            // raised half its height; a 14 px font moves up 7.
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Breaks the text at spaces into lines no wider than width, lineHeight apart.
     */
    public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int lineHeight, int fontId)
    {
        int start = 0;
        while(start < text.length())
        {
            int end = text.length();
            // Step back a word at a time while the line is too wide. A single word wider than
            // width has no space to break at, so it is drawn whole.
            while(font.substringWidth(text, start, end - start) > width && text.lastIndexOf(' ', end - 1) > start)
                end = text.lastIndexOf(' ', end - 1);
            drawText(g, text.substring(start, end), x, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;
            // The + 1 skips the space at the break. After the last line end is the text length, so
            // the loop stops.
            start = end + 1;
        }
    }

    public static int getFontHeight(int fontId)
    {
        return font.getHeight();
    }
}
