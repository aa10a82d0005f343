/*
 * Runs the shengli MIDlet in MicroEmulator's headless host, with the emulator's storage folder
 * emptied before each test, and drives it only through its screens' commands and key codes. The
 * command and waitFor helpers poll the shared display until the expected screen type is current.
 * sync queues a callSerially runnable so that earlier events and repaints have finished, and paint
 * renders a canvas into an offscreen Image whose pixels are then read back. Every date is BIRTH
 * plus a whole number of DAY, so cycle days, indices and stored records can be checked as exact
 * numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.ExtendedRecordListener;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, as the platform does, delivers commands
 * and keys as the soft keys and the keypad would, and reads what the screens then hold.
 */
public class ShengliTest {
    /**
     * Milliseconds in one day; multiples of it shift test dates by whole days.
     */
    private static final long DAY = 86400000L;
    private static final long BIRTH = 1000 * DAY; // 1972-09-27, midnight UTC

    /**
     * Replaced on each start, so after a restart the helpers read the new instance's screens.
     */
    private DisplayAccess display;

    @Before
    public void startWithEmptyStore() throws Exception {
        // Removing this folder drops any saved records; deleteAll also copes with a missing
        // folder, because listFiles then returns null.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    private void start() throws Exception {
        // File-backed record stores outlive a restart, which the save test relies on; the system
        // class loader lets the test cast the current MIDlet to shengli and read its fields.
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "shengli"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // start returns only once the splash is current, or fails after waitFor's five seconds.
        waitFor(LogoCanvas.class);
    }

    @Test
    public void splashAlternatesTheLogosOnBlue() throws Exception {
        LogoCanvas logo = (LogoCanvas) display.getCurrent();
        assertEquals("[曲线, 作者]", labels().toString());
        Image shot = paint(logo);
        // The corner must be pure blue background, while the centre must hold something else, the
        // logo.
        assertEquals(0x0000ff, pixel(shot, 0, 0));
        assertNotEquals(0x0000ff, pixel(shot, logo.getWidth() / 2, logo.getHeight() / 2));
        // frame is polled for up to three seconds with no input, proving the splash changes frames
        // on its own.
        int first = logo.frame;
        long end = System.currentTimeMillis() + 3000;
        while (logo.frame == first && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNotEquals(first, logo.frame);
    }

    @Test
    public void authorAlertReturnsToTheSplash() throws Exception {
        Displayable splash = display.getCurrent();
        Alert alert = (Alert) command("作者", Alert.class);
        assertEquals("作者信息", alert.getTitle());
        assertEquals(Alert.FOREVER, alert.getTimeout());
        // Delivering the alert's first command must bring back the same splash object, not a new
        // one.
        assertSame(splash, command(labels().get(0), LogoCanvas.class));
    }

    @Test
    public void curvesCountTheDaysFromEachBirthdayToTheQueryDate() throws Exception {
        // The expected cycle day is the whole-day difference minus one: my birthday is 31 days
        // before the query, so it gives 30.
        CalendarCanvas canvas = curves(BIRTH, BIRTH + 40 * DAY, BIRTH + 31 * DAY);
        assertEquals(30, canvas.cycleDay1);
        // A birthday after the query date is drawn as day 8, and so is one less than 9 days before.
        assertEquals(8, canvas.cycleDay2);
        // curves needs a screen offering 曲线, so the settings form is shown first.
        command("设置", Form.class);
        canvas = curves(BIRTH, BIRTH + 26 * DAY, BIRTH + 31 * DAY);
        assertEquals(30, canvas.cycleDay1);
        assertEquals(8, canvas.cycleDay2);
        assertEquals(BIRTH + 31 * DAY, canvas.calendar.getTime().getTime());

        Image shot = paint(canvas);
        int h = canvas.getHeight();
        // Each colour must show in the upper half and in the lower half of the canvas.
        for (int color : new int[]{0xff0000, 0x07d65f, 0x0000ff}) {
            assertTrue(Integer.toHexString(color), has(shot, color, 0, h / 2));
            assertTrue(Integer.toHexString(color), has(shot, color, h / 2, h));
        }
        assertEquals(64, cursor(canvas));
    }

    @Test
    public void keysMoveTheCursorAndTheQueryDateAtTheEdges() throws Exception {
        // The cursor starts at 64 and moves 8 per press, so these seven LEFT presses stop at 56
        // down to 8 while the query date stays put.
        CalendarCanvas canvas = curves(BIRTH, BIRTH, BIRTH + 100 * DAY);
        long query = BIRTH + 100 * DAY;
        for (int x = 56; x > 0; x -= 8) {
            assertEquals(x, key(canvas, Canvas.LEFT));
            assertEquals(query, canvas.calendar.getTime().getTime());
        }
        // Reaching x 0 moves the query back a day, and each further LEFT press at 0 moves it back
        // one more.
        assertEquals(0, key(canvas, Canvas.LEFT));
        assertEquals(query - DAY, canvas.calendar.getTime().getTime());
        assertEquals(0, key(canvas, Canvas.LEFT));
        assertEquals(query - 2 * DAY, canvas.calendar.getTime().getTime());
        // 98 days after the birthday gives 97.
        assertEquals(97, canvas.cycleDay1);

        assertEquals(8, key(canvas, Canvas.RIGHT));
        // UP sends the cursor past the right edge without changing the date; RIGHT there moves the
        // date forward a day, and DOWN returns the cursor to 0.
        assertEquals(canvas.getWidth(), key(canvas, Canvas.UP));
        assertEquals(query - 2 * DAY, canvas.calendar.getTime().getTime());
        assertEquals(canvas.getWidth(), key(canvas, Canvas.RIGHT));
        assertEquals(query - DAY, canvas.calendar.getTime().getTime());
        assertEquals(0, key(canvas, Canvas.DOWN));
        assertEquals(query - DAY, canvas.calendar.getTime().getTime());

        // FIRE puts the cursor back at 64 and sets the query to the current time, so the shown
        // date must lie between the times taken before and after the press.
        long before = System.currentTimeMillis();
        assertEquals(64, key(canvas, Canvas.FIRE));
        long shown = canvas.calendar.getTime().getTime();
        assertTrue(shown >= before && shown <= System.currentTimeMillis());
    }

    @Test
    public void settingsFormHoldsBothBirthdaysAndTheQueryDateStartingToday() throws Exception {
        command("曲线", CalendarCanvas.class);
        Form form = (Form) command("设置", Form.class);
        assertEquals("请输入生日", form.getTitle());
        // With an empty store, all three DateFields start within a day of now.
        assertEquals(3, form.size());
        for (int i = 0; i < 3; i++) {
            long date = ((DateField) form.get(i)).getDate().getTime();
            assertTrue(new Date(date).toString(), Math.abs(System.currentTimeMillis() - date) < DAY);
        }
    }

    @Test
    public void saveWritesBothBirthdaysAndTheNextStartLoadsThem() throws Exception {
        curves(BIRTH, BIRTH + DAY, BIRTH + 50 * DAY);
        Form form = (Form) command("设置", Form.class);
        Alert saved = (Alert) command("保存生日", Alert.class);
        // The saved alert times out after 2000 ms, and the settings form is current again.
        assertEquals(2000, saved.getTimeout());
        assertSame(form, waitFor(Form.class));
        // The first save writes records 1 and 2 as decimal millisecond strings.
        assertRecords(BIRTH, BIRTH + DAY);

        app().myBirthField.setDate(new Date(BIRTH + 10 * DAY));
        app().herBirthField.setDate(new Date(BIRTH + 20 * DAY));
        command("保存生日", Alert.class);
        waitFor(Form.class);
        // The second save overwrites the same two records; nextRecordID staying 3 shows none were
        // added.
        assertRecords(BIRTH + 10 * DAY, BIRTH + 20 * DAY);

        command("返回", CalendarCanvas.class);
        // With next null, command returns without waiting, since the MIDlet ends instead of
        // showing a screen.
        command("退出", null);
        start();
        // After the restart both birthday fields hold the stored values.
        assertEquals(BIRTH + 10 * DAY, app().myBirthField.getDate().getTime());
        assertEquals(BIRTH + 20 * DAY, app().herBirthField.getDate().getTime());
        // curves would overwrite the loaded birthdays, so only the query date is set here and its
        // remaining steps are repeated by hand.
        app().queryField.setDate(new Date(BIRTH + 50 * DAY));
        CalendarCanvas canvas = (CalendarCanvas) command("曲线", CalendarCanvas.class);
        sync();
        // 40 and 30 days before the query give 39 and 29.
        assertEquals(39, canvas.cycleDay1);
        assertEquals(29, canvas.cycleDay2);
    }

    @Test
    public void numbersShowTheIndicesAndTheMoodOfTheLastPaint() throws Exception {
        // Day 30: emotion 30 % 28 = 2 (45), intellect 30 % 33 = 30 (-38), physical 30 % 23 = 7 (91),
        // mood 2285/100 = 22. Day 20: (-100*50 + -71*35 + -54*15)/100 = -8295/100, truncated to -82.
        curves(BIRTH, BIRTH + 10 * DAY, BIRTH + 31 * DAY);
        Form result = (Form) command("数字", Form.class);
        Calendar query = Calendar.getInstance();
        query.setTime(new Date(BIRTH + 31 * DAY));
        // Item 0 is the query date as year, month and day; Calendar months count from zero, hence
        // the +1.
        assertEquals(query.get(Calendar.YEAR) + "年" + (query.get(Calendar.MONTH) + 1) + "月"
                + query.get(Calendar.DATE) + "日", text(result, 0));
        // Each item pairs my value with hers, following the values worked out above: mood, then
        // intellect, emotion and physical.
        assertEquals("    我的 22\n    她(他)的 -82", text(result, 1));
        assertEquals("    我的 -38\n    她(他)的 -71", text(result, 2));
        assertEquals("    我的 45\n    她(他)的 -100", text(result, 3));
        assertEquals("    我的 91\n    她(他)的 -54", text(result, 4));
    }

    @Test
    public void helpOpensFromTheCurvesAndFromTheSettingsForm() throws Exception {
        command("曲线", CalendarCanvas.class);
        Form help = (Form) command("帮助", Form.class);
        assertEquals("帮助文件", help.getTitle());
        command("返回", CalendarCanvas.class);
        command("设置", Form.class);
        // Both routes must show the very same help Form.
        assertSame(help, command("帮助", Form.class));
    }

    @Test
    public void backLeadsFromEachFormToTheCurves() throws Exception {
        CalendarCanvas canvas = curves(BIRTH, BIRTH, BIRTH);
        for (String form : new String[]{"设置", "帮助", "数字"}) {
            command(form, Form.class);
            // Each form's 返回 returns to the canvas instance shown by curves.
            assertSame(canvas, command("返回", CalendarCanvas.class));
        }
    }

    @Test
    public void exitClosesTheStoreAndEndsTheMidlet() throws Exception {
        final List<String> closed = new ArrayList<String>();
        MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
            public void recordEvent(int type, long timestamp, RecordStore store, int recordId) {
            }
            public void recordStoreEvent(int type, long timestamp, String name) {
                // Collects the name of every record store closed while the test runs.
                if (type == RECORDSTORE_CLOSE) closed.add(name);
            }
            public void recordAdded(RecordStore store, int recordId) {
            }
            public void recordChanged(RecordStore store, int recordId) {
            }
            public void recordDeleted(RecordStore store, int recordId) {
            }
        });
        shengli app = app();
        curves(BIRTH, BIRTH, BIRTH);
        command("退出", null);
        // Exit must close exactly one store, "mybirth".
        assertEquals("[mybirth]", closed.toString());
        assertNotEquals(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void startsAndExitsWhenTheStoreCannotOpen() throws Exception {
        // The first instance is ended so that the fresh start below runs against the blocked
        // folder.
        command("曲线", CalendarCanvas.class);
        command("退出", null);
        File home = new File(System.getProperty("user.home"), ".microemulator");
        deleteAll(home);
        home.mkdirs();
        // A file where the suite's store folder belongs makes openRecordStore fail.
        assertTrue(new File(home, "suite-null").createNewFile());
        start();
        shengli app = app();
        command("曲线", CalendarCanvas.class);
        command("退出", null);
        // Even with no store, the MIDlet starts, shows the curves and exits.
        assertNotEquals(app, MIDletBridge.getCurrentMIDlet());
    }

    private shengli app() {
        return (shengli) MIDletBridge.getCurrentMIDlet();
    }

    /** Sets the settings form's three dates, as a user would, and shows the curves with 曲线. */
    private CalendarCanvas curves(long myBirth, long herBirth, long query) throws Exception {
        app().myBirthField.setDate(new Date(myBirth));
        app().herBirthField.setDate(new Date(herBirth));
        app().queryField.setDate(new Date(query));
        // Needs the current screen to offer 曲线, as the splash and the settings form do.
        CalendarCanvas canvas = (CalendarCanvas) command("曲线", CalendarCanvas.class);
        sync();
        return canvas;
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /** Delivers the current screen's command with this label, as its soft key would. */
    private Displayable command(String label, Class<?> next) throws Exception {
        Displayable shown = display.getCurrent();
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                // The command goes to the screen shown beforehand. The wait that follows keeps
                // waitFor from accepting that old screen when next is the same type, as when 帮助
                // leads from one Form to another.
                display.commandAction(c, shown);
                if (next == null) return null;
                long end = System.currentTimeMillis() + 5000;
                while (display.getCurrent() == shown && System.currentTimeMillis() < end) Thread.sleep(10);
                return waitFor(next);
            }
        }
        // The failure message lists the labels that were available.
        throw new AssertionError(label + " not in " + labels());
    }

    private Displayable waitFor(Class<?> type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Also waits for the screen's UI, because labels and command read its command list.
        while (!(type.isInstance(display.getCurrent()) && display.getCurrentUI() != null)
                && System.currentTimeMillis() < end) Thread.sleep(10);
        // On timeout the message names what was shown instead.
        assertTrue(type + " not shown but " + display.getCurrent(), type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    /** Waits until the host has handled every event and repaint queued before. */
    private void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The runnable runs only after everything queued before it; the wait is bounded at five
        // seconds.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Presses the key of this game action on the canvas and returns where the cursor then is. */
    private int key(CalendarCanvas canvas, int gameAction) throws Exception {
        // getKeyCode maps the game action to this device's key code, so the canvas receives what
        // the keypad would send.
        display.keyPressed(canvas.getKeyCode(gameAction));
        sync();
        return cursor(canvas);
    }

    /** The cursor is the black line through the whole height; past the right edge none shows. */
    private int cursor(CalendarCanvas canvas) {
        Image shot = paint(canvas);
        for (int x = 0; x < canvas.getWidth(); x++) {
            // Scans row 1 for pure black; the first black column is the cursor, and the width
            // means none was found.
            if (pixel(shot, x, 1) == 0) return x;
        }
        return canvas.getWidth();
    }

    private static Image paint(Canvas canvas) {
        Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // paint is called directly on the offscreen image, independent of the host's own repaints.
        if (canvas instanceof LogoCanvas) ((LogoCanvas) canvas).paint(shot.getGraphics());
        else ((CalendarCanvas) canvas).paint(shot.getGraphics());
        return shot;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off alpha lets results compare with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /**
     * Rows from fromY up to but not including toY are scanned across the full width.
     */
    private static boolean has(Image image, int color, int fromY, int toY) {
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (pixel(image, x, y) == color) return true;
            }
        }
        return false;
    }

    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    private void assertRecords(long myBirth, long herBirth) throws Exception {
        // Opened without creating it, so a missing store fails the test; closing it in finally
        // keeps a failed assertion from leaving it open.
        RecordStore store = RecordStore.openRecordStore("mybirth", false);
        try {
            assertEquals(2, store.getNumRecords());
            assertEquals(3, store.getNextRecordID());
            assertEquals(Long.toString(myBirth), new String(store.getRecord(1)));
            assertEquals(Long.toString(herBirth), new String(store.getRecord(2)));
        } finally {
            store.closeRecordStore();
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        // Children go first, because File.delete removes a directory only once it is empty; failed
        // deletions are ignored.
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }
}
