/*
 * Shows a start-up splash with the MIDlet's name, icon, version and vendor, all read from
 * application properties. Run on its own thread, it makes itself the current screen and blocks on
 * the Display object's monitor until another thread calls notify on that same object. It then
 * calls setCurrent(null).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class SplashCanvas extends Canvas implements Runnable {
    private Display display;
    private MIDlet midlet;

    SplashCanvas(Display display, MIDlet midlet) {
        this.display = display;
        this.midlet = midlet;
    }

    public final void run() {
        display.setCurrent(this);
        synchronized(display) {
            try {
                // Blocks until notified; an interrupt also ends the wait.
                display.wait();
            } catch (InterruptedException ie) {
            };
        }
        display.setCurrent(null);
    }

    public final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);

        //draw the splash screen
        g.setColor(248, 248, 248);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        g.setFont(font);
        int font_height = g.getFont().getHeight();
        String msg = midlet.getAppProperty("MIDlet-Name");
        int mfw = g.getFont().stringWidth(msg);
        // Places the baseline between a third and a half of the height; for example h = 320 gives
        // (106 + 160) / 2 = 133.
        int text_y = (h / 3 + h / 2) / 2;
        // Without an icon the name stays right-aligned against the edge.
        int text_x = w - mfw;
        int icon_height = 0;

        String icon_path = midlet.getAppProperty("MIDlet-Icon");
        int icon_lift = 0;

        try {
            Image im = Image.createImage(icon_path);
            int im_width = im.getWidth();
            int im_space = im_width / 4;

            // Centres the icon, a gap of a quarter of its width, and the name as one group: w 240,
            // icon 32, gap 8 and name 100 give x 50, and the name starts at 90.
            text_x = (w - (im_width + im_space + mfw)) / 2;
            // a small icon is lifted to sit centred against the name's line
            if (im.getHeight() < font_height) {
                icon_lift = (font_height - im.getHeight()) / 2;
            }
            g.drawImage(im, text_x, text_y - icon_lift, Graphics.LEFT | Graphics.BOTTOM);
            text_x += im_width + im_space;
            icon_height = im.getHeight();
        } catch (Exception ie) {
        }

        g.drawString(msg, text_x, text_y, Graphics.LEFT | Graphics.BOTTOM);

        // The next line starts one pixel below the taller of the name and the icon.
        text_y += font_height > icon_height ? font_height + 1 : icon_height + 1;
        msg = midlet.getAppProperty("MIDlet-Version");
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        font_height = g.getFont().getHeight();
        msg = new String("v" + msg);
        int str_x = w / 2;
        g.drawString(msg, str_x, text_y, Graphics.HCENTER | Graphics.BOTTOM);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        font_height = g.getFont().getHeight();
        text_x = w;
        text_y = h - 1;
        // The vendor sits in the bottom-right corner in the small font.
        g.drawString(midlet.getAppProperty("MIDlet-Vendor"), text_x, text_y, Graphics.RIGHT | Graphics.BOTTOM);
    }

}
