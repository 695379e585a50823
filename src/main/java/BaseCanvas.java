/*
 * Runs the game's screens as one state machine keyed by the integer screen, driven from two sides
 * under the same lock on this canvas. A background thread started by initCanvas ticks about every
 * 50 ms: it eases slide-ins, advances splash, loading, auction and overlay timers, and on the
 * street screen counts days and calls weekEnds every seventh day. keyPressed maps device codes to
 * the K_ constants and hands them to handleKey, which lets a wait notice, the news overlay and a
 * prompt take keys before the current screen does. Texts come lazily from one line each of
 * /en.txt. Pages, prompts, news and reports all share the wrappedLines buffer that wrapText fills.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The screens' state, the loop, the keys and the texts; GameCanvas draws it all */
public abstract class BaseCanvas extends Menu implements Runnable {
    /**
     * Action codes produced by action(); 0 stands for a key that maps to none of these, and most
     * screens ignore it.
     */
    static final int K_UP = 1, K_DOWN = 2, K_LEFT = 3, K_RIGHT = 4, K_FIRE = 5, K_SOFT_L = 6, K_SOFT_R = 7;
    /**
     * Street ticks per in-game day; at roughly 50 ms a tick a day lasts about two seconds, counted
     * only while no prompt, overlay or wait notice is up.
     */
    static final int DAY_TICKS = 40;
    /**
     * Height of one help or credits page; soft-left on screen 74 moves the window on by this many
     * lines and wraps back to the first page.
     */
    static final int LINES_PER_PAGE = 14;

    /* Missions: target and weeks */
    static final int[][] missions = { { 3, 12 }, { 3000, 10 }, { 30000, 15 }, { 100, 20 }, { 8000, 20 },
            { 60000, 25 }, { 120000, 40 } };

    /**
     * The run loop checks this before each frame and ends once it is true.
     */
    boolean stopped;
    MonoTyc2007 midlet;
    /**
     * The first splash screen; nextSplash walks 56, 65, 68, 69 and then opens the language list.
     */
    int screen = 56;
    /**
     * prepareFrame divides this to pick the traffic-light phase and the car animation frame.
     */
    int frameCounter;
    int tickCounter;
    /**
     * Ticks since the last setScreen; splashes move on after 40, the loading screen after 20, and
     * a rival bids 20 ticks after its turn comes up.
     */
    int timer;
    /**
     * Filled by the loading screen from /i0.png to /i12.png, one per tick, with index 4 left
     * unloaded.
     */
    Image[] images = new Image[13];
    /**
     * Points at splash only while a splash screen is current and is cleared to null after the last
     * one.
     */
    Image splashToDraw;
    Image splash;
    Font font;
    /**
     * Both paint and the run loop do nothing until yellowFont is set, so all three fonts must
     * exist before the first frame.
     */
    BitmapFont blackFont, whiteFont, yellowFont;
    /**
     * 300 text lines, read on the first getText call.
     */
    private String[] texts;

    // layout, set by the canvas each frame
    int offsetX, centerX, panelW, panelH, leftX, rightX, textW, barW, gridX, panelHeight, panelY, visibleLines;
    int textAreaW, textAreaH, topY, topH, bottomLimit;
    /**
     * offsetX and topBonusRamp shrink by a third each tick after setScreen or openStreet sets
     * them; titleOffset drops by 2 on the loading screen; progress is the loading step 0 to 14;
     * multiplier climbs to 25 on screen 18.
     */
    int hudOffset, topBonusRamp, titleOffset, progress, multiplier;

    /**
     * Shared output of wrapText; lines past the 64th are dropped by addLine.
     */
    String[] wrappedLines = new String[64];
    int wrappedLineCount;
    /**
     * A private copy of a whole wrapped text, kept because showPage overwrites wrappedLines with
     * just the visible page.
     */
    private String[] pageLines;
    private int pageFirst;
    private int pageReturn;

    // prompts over a screen and the news panel
    int promptMode, promptLineCount, promptScroll, promptRow, promptOffset, promptBase, popupX, popupTimer;
    /**
     * News panel phase: 0 none, 1 sliding in, 2 rising, 3 wrapping the text, 4 being read, 5
     * sliding out back to the street.
     */
    int overlayMode;
    String promptText, promptTextA, promptTextB;
    boolean promptFlag;
    /**
     * Set when the canvas is hidden during a game; it stops the day clock and swallows keys until
     * OK, fire or soft-right.
     */
    boolean showWait;
    /**
     * Screen opened when an OK prompt closes; -1 leaves the current screen in place.
     */
    private int afterPrompt = -1;
    /**
     * 1 marks the open prompt as the sell confirmation, so OK sells the block in front.
     */
    private int question;
    /**
     * The rival making the buy offer in pending news row 8, and the player's block it wants.
     */
    private int offerFrom;
    private Item offerItem;
    /**
     * News row to show after the week report, or -1 for none.
     */
    private int pendingNews = -1;
    /**
     * checkGoal's result at the last week end: 1 won, -1 weeks used up, 0 still playing.
     */
    private int outcome;

    // the block in front and what is shown of it
    Item selected;
    /**
     * The selected block's cell facing the current view direction; select() keeps it in step with
     * the cursor.
     */
    Cell slot;
    Item auctionItem;
    /**
     * Set to the rival whose bid was just taken.
     */
    int lastBidder = -1;
    /**
     * Whose turn it is in the auction: 0 waits for the player's keys, any other index bids on the
     * tick.
     */
    int currentBidder;
    /**
     * The current top bid; each new bid is this rounded down plus one step.
     */
    int highBid;
    /**
     * canAct is recomputed each street frame and is true only while the player owns the block
     * under the cursor.
     */
    boolean canAct, flagged, unlocked;
    /**
     * pageMode is the business screen's row 0 to 2; pageCandidate is how many weeks back its
     * history row looks, 0 to 3.
     */
    int pageMode, pageCandidate, boardCount;
    /**
     * Cursor saved when the map opens, so soft-right there can put it back.
     */
    private int mapRow, mapCol;

    // set-up, rankings, missions
    int statRow, statIndex, statKind, targetValue;
    /**
     * [0] is the most blocks the player owns in any one of 8 groups; [1] is a growth percentage,
     * see updateRowStats.
     */
    int[] rowStats = new int[2];
    int selectedCount;
    /**
     * Monster indices in ranking order, best first, filled by sortRankings.
     */
    int[] selectedList = new int[4];
    /**
     * 7 for the main menu and 8 for options; the scores screen reuses it, with 7 meaning it was
     * opened from the main menu.
     */
    int menuMode;
    /**
     * One index into the name-entry alphabet for each of the four letters.
     */
    int[] charIndex = new int[4];
    int cursorIndex;

    // street animation
    int lightState;
    /**
     * Per sparkle: [0] frames left to live, [1] x, [2] y rising by one each frame, [4] animation
     * frame 0 to 3.
     */
    short[][] sparkles = new short[32][5];
    /**
     * Per car: even cars move coordinate [2] and odd cars move [3], 3 pixels a frame wrapping at
     * 330; [4] is the animation frame.
     */
    short[][] cars = { { 0, 0, 0, 80, 0, 0, 0, 0 }, { 1, 0, 80, 0, 1, 0, 0, 1 },
            { 0, 1, 40, 0, 2, 0, 0, 2 }, { 1, 1, 0, 120, 3, 0, 0, 3 } };

    /**
     * Called by paint with the canvas lock held, so it sees tick and key handling either wholly
     * done or not begun.
     */
    public abstract void render(Graphics g);

    /**
     * Skips drawing until the fonts are set; the lock stops the loop thread changing state while
     * render reads it.
     */
    protected final void paint(Graphics g) {
        synchronized (this) {
            if (yellowFont != null) {
                render(g);
            }
        }
    }

    /**
     * Order matters: the canvas is shown and the saved game loaded before the first splash and the
     * loop thread start, so the first tick finds them ready.
     */
    final void initCanvas() {
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        loadGame();
        splash = loadImage("/s56.png");
        new Thread(this).start();
    }

    /**
     * One frame per pass: tick under the lock, then repaint and serviceRepaints, which waits until
     * paint has run.
     */
    public final void run() {
        while (!stopped) {
            long start = System.currentTimeMillis();
            // Before the fonts exist the loop only sleeps, keeping the screen on its first splash.
            if (yellowFont != null) {
                synchronized (this) {
                    tick();
                }
                repaint();
                serviceRepaints();
            }
            try {
                // Pads each frame to 50 ms with at least 10 ms of sleep; a frame that took 35 ms
                // sleeps 15, one that took 60 ms still sleeps 10.
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns null when the image can't be loaded, so callers and render must cope with a missing
     * picture.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text id is the line number in /en.txt; every call after the first reuses the array.
     */
    final String getText(int id) {
        if (texts == null) {
            texts = new String[300];
            try {
                InputStream in = getClass().getResourceAsStream("/en.txt");
                StringBuffer buffer = new StringBuffer();
                byte[] chunk = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // read returns -1 at the end of the stream, which stops the copy.
                for (int n; (n = in.read(chunk)) > 0;) {
                    bytes.write(chunk, 0, n);
                }
                in.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                int line = 0;
                // Running one past the end with a made-up newline stores a last line that has no
                // newline of its own.
                for (int i = 0; i <= all.length() && line < texts.length; i++) {
                    char c = i < all.length() ? all.charAt(i) : '\n';
                    if (c == '\n') {
                        texts[line++] = buffer.toString();
                        buffer.setLength(0);
                    } else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
                        buffer.append('\n');
                        i++;
                    } else if (c != '\r') {
                        buffer.append(c);
                    }
                }
            } catch (Exception e) {
                // On a read failure the lines stored so far are kept and the rest stay null.
                System.out.println("!texts " + e);
            }
        }
        // An id out of range or a line never filled gives the empty string instead of null.
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    /* Breaks text into wrappedLines no wider than width pixels of the white font */
    final void wrapText(String text, int width) {
        // Each word is added to line unless it would overflow; a space or the made-up final
        // newline ends a word.
        wrappedLineCount = 0;
        StringBuffer line = new StringBuffer();
        int wordStart = 0;
        // The extra pass at i equal to the length acts as a newline, so the last word is always
        // flushed.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            String word = text.substring(wordStart, i);
            wordStart = i + 1;
            if (line.length() > 0 && whiteFont.stringWidth(line.toString() + " " + word) > width) {
                addLine(line);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // An explicit newline flushes the line; two newlines in a row store an empty line.
            if (c == '\n') {
                addLine(line);
            }
        }
        whiteFont.clearCache();
    }

    /**
     * Stores the line while there is room and empties the buffer either way, so wrapping goes on
     * past 64 lines but the extra lines are lost.
     */
    private void addLine(StringBuffer line) {
        if (wrappedLineCount < wrappedLines.length) {
            wrappedLines[wrappedLineCount++] = line.toString();
        }
        line.setLength(0);
    }

    /* A template whose %0..%3 take the values, wrapped into wrappedLines */
    final void formatLines(String template, int a, int b, int c, int d) {
        // Only %0 to %3 are replaced; any other % is copied as it stands.
        int[] values = { a, b, c, d };
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            if (ch == '%' && i + 1 < template.length() && template.charAt(i + 1) >= '0' && template.charAt(i + 1) <= '3') {
                // With the template "Cash %0" and a = 1234 this gives "Cash 1,234".
                out.append(formatNumber(values[template.charAt(++i) - '0']));
            } else {
                out.append(ch);
            }
        }
        wrapText(out.toString(), textW);
    }

    /* 1234567 -> "1,234,567" */
    static String formatNumber(int value) {
        String digits = String.valueOf(Math.abs(value));
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each digit whose remaining count is a multiple of 3: for 1234567
            // (7 digits) that is before the digit at index 1 and at index 4.
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return value < 0 ? "-" + out.toString() : out.toString();
    }

    /* The signed change from before to now */
    static String formatDelta(int now, int before) {
        int delta = now - before;
        // A positive change gets a plus sign, a negative one carries its own minus, and zero shows
        // as "0".
        return delta > 0 ? "+" + formatNumber(delta) : formatNumber(delta);
    }

    /* Sales of the player's businesses over the last 4 weeks */
    static int sumSales(int player) {
        // Adds column 2 of all four weekly rows for each of the four cells of the first 22 items
        // the player owns.
        int sum = 0;
        for (int i = 0; i < 22; i++) {
            if (GameData.items[i].owner == player) {
                for (int j = 0; j < 4; j++) {
                    for (int w = 0; w < 4; w++) {
                        sum += GameData.items[i].slots[j].stats[w][2];
                    }
                }
            }
        }
        return sum;
    }

    /* Pads a short value to 5 characters so that the arrows beside it stay put */
    static String padText(String text) {
        // "12" becomes "   12"; text of five characters or more is returned unchanged.
        StringBuffer out = new StringBuffer(text);
        while (out.length() < 5) {
            out.insert(0, ' ');
        }
        return out.toString();
    }

    final String ownerName(int owner) {
        // -1 means unowned and uses text 181; otherwise the owner's colour name, text 108 plus its
        // colour index.
        return owner == -1 ? getText(181) : getText(108 + GameData.monsters[owner].colorIndex);
    }

    /* Bidders shown in the auction: the player and the rivals in the game */
    final int activeCount() {
        // Counts the first four monsters whose active field is non-zero.
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n += GameData.monsters[i].active != 0 ? 1 : 0;
        }
        return n;
    }

    final boolean isCursorAt(int col, int row) {
        return cursorCol == col && cursorRow == row;
    }

    /* Moves the street's cars, walkers, lights and sparkles one frame on */
    final void prepareFrame() {
        // The block under the cursor; sparkles appear only over a block the player owns with a
        // value above zero.
        Item front = GameData.items[itemGrid[cursorRow][cursorCol]];
        canAct = front.owner == 0;
        // The light phase steps 0 to 3 every 50 frames.
        lightState = frameCounter / 50 % 4;
        for (int i = 0; i < 20; i++) {
            short[] r = GameData.walkers[i];
            // Each walker counts frames in [4] up to its limit [5], then keeps its old direction
            // in [2] and turns [3] on by one plus a random step, modulo 4.
            if (++r[4] >= r[5]) {
                r[2] = r[3];
                r[3] = (short) ((r[3] + 1 + Util.nextRandomAux(3)) % 4);
                r[4] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            short[] car = cars[i];
            // Even cars move [2] and odd cars move [3], so cars 0 and 2 run along one axis and 1
            // and 3 along the other.
            car[2 + (i & 1)] = (short) ((car[2 + (i & 1)] + 3) % 330);
            car[4] = (short) (frameCounter / 3 % 4);
        }
        for (int i = 0; i < 32; i++) {
            short[] s = sparkles[i];
            if (s[0] > 0) {
                s[0]--;
                s[2]--;
                s[4] = (short) ((s[4] + 1) % 4);
            } else if (canAct && front.value > 0 && Util.nextRandomAux(40) == 0) {
                s[0] = 12;
                s[1] = (short) (20 + Util.nextRandomAux(136));
                s[2] = (short) (40 + Util.nextRandomAux(100));
            }
        }
    }

    final void setScreen(int id) {
        // offsetX 176 starts the screen's slide-in that tick() eases away; timer is reset so each
        // screen's delays count from now.
        screen = id;
        offsetX = 176;
        timer = 0;
        whiteFont.clearCache();
        blackFont.clearCache();
        yellowFont.clearCache();
    }

    final int chosen() {
        // The value pushed with the highlighted list entry, from the list's cursor and scroll
        // offset.
        return values[cursor + offset];
    }

    final void select() {
        // Must run after any change to the cursor, view direction or block ownership, since
        // selected and slot are cached.
        selected = GameData.items[itemGrid[cursorRow][cursorCol]];
        slot = selected.slots[GameData.viewDirection];
    }

    /* ---------------------------------------------------------------- the loop */

    final void tick() {
        // Integer easing by two thirds: 176 goes 117, 78, 52, 34, 22, 14, 9, 6, 4, 2, 1, 0,
        // reaching zero in 12 ticks.
        if (offsetX > 0) {
            offsetX = offsetX * 2 / 3;
        }
        if (topBonusRamp > 0) {
            topBonusRamp = topBonusRamp * 2 / 3;
        }
        if (popupTimer > 0) {
            popupTimer--;
        }
        timer++;
        switch (screen) {
        case 56:
        case 65:
        case 68:
        case 69:
            splashToDraw = splash;
            // Each splash stays about 40 ticks, some two seconds, unless a key skips it.
            if (timer > 40) {
                nextSplash();
            }
            break;
        case 4:
            if (titleOffset > 0) {
                titleOffset -= 2;
            }
            // Loads one image per tick so the loading screen keeps animating; index 4 is left
            // unloaded.
            if (progress < 13) {
                if (progress != 4) {
                    images[progress] = loadImage("/i" + progress + ".png");
                }
                progress++;
            } else if (progress == 13) {
                newWorld(3);
                progress = 14;
            } else if (timer > 20) {
                setScreen(43);
            }
            break;
        case 18:
            if (multiplier < 25) {
                multiplier++;
            }
            break;
        case 35:
        case 36:
            // Rivals bid only on their turn, and only after their turn or their last bid has been
            // shown for 20 ticks.
            if (currentBidder != 0 && timer > 20 && !showWait) {
                rivalBids();
            }
            break;
        case 15:
            prepareFrame();
            // The day clock runs only on the street with no prompt, overlay or wait notice;
            // weekEnds leaves the street, which stops it until the report is closed.
            if (promptMode == 0 && overlayMode == 0 && !showWait && ++gameTimer >= DAY_TICKS) {
                gameTimer = 0;
                dayCount++;
                endDay();
                // Every seventh day ends a week.
                if (dayCount % 7 == 0) {
                    weekEnds();
                }
            }
            break;
        default:
            break;
        }
        tickOverlay();
    }

    /**
     * Steps the news panel: slides in over 8 ticks, rises over 6, wraps its text once at 160
     * pixels, waits in phase 4 for keys, then slides out and returns to the street.
     */
    private void tickOverlay() {
        switch (overlayMode) {
        case 1:
            popupX += 22;
            if (popupX >= 0) {
                popupX = 0;
                overlayMode = 2;
            }
            break;
        case 2:
            promptBase -= 6;
            if (promptBase <= 0) {
                promptBase = 0;
                overlayMode = 3;
            }
            break;
        case 3:
            // The news text replaces whatever wrappedLines held, and reading starts from its first
            // line.
            wrapText(newsText(), 160);
            promptOffset = 0;
            overlayMode = 4;
            break;
        case 5:
            popupX += 22;
            if (popupX >= 176) {
                overlayMode = 0;
                setScreen(15);
            }
            break;
        default:
            break;
        }
    }

    private void nextSplash() {
        // After the last splash its images are dropped and the language list opens.
        if (screen == 69) {
            splash = null;
            splashToDraw = null;
            openLanguages();
            return;
        }
        // Loads the next splash image before switching so the first frame of the new screen can
        // draw it.
        int next = screen == 56 ? 65 : screen == 65 ? 68 : 69;
        splash = loadImage("/s" + next + ".png");
        setScreen(next);
    }

    /* ---------------------------------------------------------------- keys */

    protected final void keyPressed(int code) {
        // Takes the same lock as the loop thread, so a key is never handled in the middle of a
        // tick.
        synchronized (this) {
            handleKey(code, action(code));
        }
    }

    protected final void hideNotify() {
        // Only while a game may be saved does hiding the canvas raise the wait notice, which
        // pauses the street clock.
        if (saveEnabled) {
            showWait = true;
        }
    }

    private int action(int code) {
        // -6 and -7 are read as the left and right soft keys before asking for a game action.
        if (code == -6) {
            return K_SOFT_L;
        }
        if (code == -7) {
            return K_SOFT_R;
        }
        // getGameAction can throw IllegalArgumentException for a code that is not a valid key,
        // which then counts as no action.
        try {
            switch (getGameAction(code)) {
            case UP:
                return K_UP;
            case DOWN:
                return K_DOWN;
            case LEFT:
                return K_LEFT;
            case RIGHT:
                return K_RIGHT;
            case FIRE:
                return K_FIRE;
            default:
                break;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Keys go to the first layer that is up: the wait notice, then the news panel, then a prompt,
     * then list scrolling, then the current screen.
     */
    final void handleKey(int code, int key) {
        boolean ok = key == K_SOFT_L || key == K_FIRE;
        if (showWait) {
            if (ok || key == K_SOFT_R) {
                showWait = false;
                // Soft-right on the street clears the notice and also opens the game menu.
                if (key == K_SOFT_R && screen == 15) {
                    openGameMenu();
                }
            }
            return;
        }
        if (overlayMode != 0) {
            if (overlayMode == 4) {
                if (key == K_UP && promptOffset > 0) {
                    promptOffset--;
                } else if (key == K_DOWN && promptOffset + visibleLines < wrappedLineCount) {
                    promptOffset++;
                } else if (ok || key == K_SOFT_R && newsEvents[promptRow][3] == 3) {
                    if (newsEvents[promptRow][3] == 3) {
                        answerOffer(ok);
                    }
                    overlayMode = 5;
                    popupX = 0;
                }
            }
            return;
        }
        if (promptMode != 0) {
            if (key == K_UP && promptScroll > 0) {
                promptScroll--;
            } else if (key == K_DOWN && promptScroll + visibleCount < promptLineCount) {
                promptScroll++;
            } else if (ok || promptMode == 3 && key == K_SOFT_R) {
                promptMode = 0;
                if (question == 1 && ok) {
                    sellBlock();
                } else if (afterPrompt != -1) {
                    setScreen(afterPrompt);
                }
                question = 0;
            }
            return;
        }
        // List screens, see isList, scroll on up and down here, before their own cases run.
        if (isList() && (key == K_UP || key == K_DOWN)) {
            if (key == K_UP) {
                retreat();
            } else {
                advance();
            }
            return;
        }
        switch (screen) {
        case 56:
        case 65:
        case 68:
        case 69:
            if (key != 0) {
                nextSplash();
            }
            break;
        case 64:
            if (ok) {
                // The chosen language index is saved at once; chosen from the options it returns
                // there, otherwise it starts the loading screen with the title sliding from 60.
                optionLevel = chosen();
                saveGame();
                if (menuMode == 8) {
                    openOptions();
                } else {
                    titleOffset = 60;
                    setScreen(4);
                }
            }
            break;
        case 43:
            if (key != 0) {
                openMainMenu();
            }
            break;
        case 7:
            if (ok) {
                mainMenuChosen(chosen());
            }
            break;
        case 8:
            if (ok) {
                int row = cursor;
                if (chosen() == 2) {
                    openLanguages();
                    return;
                }
                // Row 0 toggles flag bit 2, the bit afterWeek checks before vibrating, and row 1
                // toggles bit 1; only row 0 shows the 30-tick popup.
                flags ^= chosen() == 0 ? 2 : 1;
                if (chosen() == 0) {
                    popupTimer = 30;
                }
                saveGame();
                openOptions();
                // openOptions rebuilds the list and resets its cursor, so the row is put back to
                // keep the highlight in place.
                cursor = row;
            } else if (key == K_SOFT_R) {
                openMainMenu();
            }
            break;
        case 9:
            if (ok) {
                openPages(175 + chosen(), 9);
            } else if (key == K_SOFT_R) {
                openMainMenu();
            }
            break;
        case 74:
            if (key == K_SOFT_L) {
                // Moves on 14 lines, or back to the first page when no line is left after this
                // page.
                pageFirst = pageFirst + LINES_PER_PAGE < pageLines.length ? pageFirst + LINES_PER_PAGE : 0;
                showPage();
            } else if (key == K_SOFT_R) {
                if (pageReturn == 9) {
                    openHelp();
                } else {
                    openMainMenu();
                }
            }
            break;
        case 73:
            if (key == K_SOFT_L) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } else if (key == K_SOFT_R) {
                openMainMenu();
            }
            break;
        case 75:
            // Opened from the main menu (mode 7) only soft-right leaves; after a game's end, OK or
            // fire leaves.
            if (menuMode == 7 ? key == K_SOFT_R : ok) {
                openMainMenu();
            }
            break;
        case 76:
            nameKey(key);
            break;
        case 41:
            setupKey(key);
            break;
        case 31:
            if (ok) {
                int mine = chosen();
                GameData.monsters[0].colorIndex = mine;
                for (int i = 1; i < 4; i++) {
                    // Rivals take the next three colours modulo 6, so the four tycoons always
                    // differ: choosing 4 gives rivals 5, 0 and 1.
                    GameData.monsters[i].colorIndex = (mine + i) % 6;
                }
                reset(getText(93));
                for (int i = 1; i < 4; i++) {
                    // The rival-count list offers 1 to 3 rivals, each entry's value being its
                    // count.
                    pushEntry(i + " " + getText(i == 1 ? 202 : 203), i);
                }
                setScreen(30);
            } else if (key == K_SOFT_R) {
                reset(getText(91));
                setScreen(41);
            }
            break;
        case 30:
            if (ok) {
                // A free game: mission -1, the goal kind and value from the set-up screen, and the
                // chosen number of rivals.
                mission = -1;
                goalKind = statIndex;
                goals[0] = statValues[statIndex];
                startGame(chosen());
            } else if (key == K_SOFT_R) {
                openTycoons();
            }
            break;
        case 66:
            if (ok) {
                mission = chosen();
                // The mission's week limit replaces the set-up value, and colours 0 to 3 are fixed
                // before a three-rival game starts with the rankings shown first.
                statValues[3] = missions[mission][1];
                GameData.monsters[0].colorIndex = 0;
                for (int i = 1; i < 4; i++) {
                    GameData.monsters[i].colorIndex = i;
                }
                startGame(3);
                openRankings();
            } else if (key == K_SOFT_R) {
                openMainMenu();
            }
            break;
        case 15:
            streetKey(code, key);
            break;
        case 14:
            if (key == K_SOFT_R) {
                // Soft-right drops the map move by restoring the cursor saved when the map opened;
                // OK keeps the new position.
                cursorRow = mapRow;
                cursorCol = mapCol;
            }
            if (ok || key == K_SOFT_R) {
                openStreet();
            } else {
                moveCursor(key);
            }
            break;
        case 28:
            if (ok) {
                gameMenuChosen(chosen());
            } else if (key == K_SOFT_R) {
                openStreet();
            }
            break;
        case 67:
            if (ok) {
                actionChosen(chosen());
            } else if (key == K_SOFT_R) {
                openStreet();
            }
            break;
        case 29:
            if (ok) {
                buildChosen(chosen());
            } else if (key == K_SOFT_R) {
                openStreet();
            }
            break;
        case 34:
            if (ok) {
                startAuction();
            } else if (key == K_SOFT_R) {
                openStreet();
            }
            break;
        case 35:
            // Keys count only on the player's turn; soft-right passes, and bid -1 makes nextBidder
            // skip the player for the rest of the auction.
            if (currentBidder == 0) {
                if (ok) {
                    playerBids();
                } else if (key == K_SOFT_R) {
                    GameData.monsters[0].bid = -1;
                    nextBidder();
                }
            }
            break;
        case 24:
            businessKey(key);
            break;
        case 17:
            if (ok) {
                buyImprovement(chosen() - 1);
            } else if (key == K_SOFT_R) {
                openStreet();
            }
            break;
        case 25:
            offerKey(key);
            break;
        case 18:
            if (key == K_UP) {
                retreat();
            } else if (key == K_DOWN) {
                advance();
            } else if (key == K_SOFT_R) {
                openStreet();
            }
            break;
        case 54:
        case 26:
            if (ok || key == K_SOFT_R) {
                afterWeek();
            }
            break;
        case 37:
            if (key == K_LEFT || key == K_RIGHT || key == K_SOFT_R && mission == -1) {
                // Adding 4 modulo 5 steps back one column; soft-right also steps on, but only in a
                // free game.
                statKind = (statKind + (key == K_LEFT ? 4 : 1)) % 5;
                sortRankings();
            } else if (ok) {
                openStreet();
            }
            break;
        case 44:
        case 45:
            if (ok) {
                int score = GameData.monsters[0].stat1;
                // A final score above the fifth table entry opens name entry with four blank
                // letters.
                if (score > scoreTable[4]) {
                    charIndex = new int[4];
                    cursorIndex = 0;
                    reset(getText(100));
                    setScreen(76);
                } else {
                    openScores(0);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Screens drawn as a scrollable list whose up and down keys handleKey routes to retreat and
     * advance.
     */
    private boolean isList() {
        switch (screen) {
        case 7:
        case 8:
        case 9:
        case 28:
        case 29:
        case 30:
        case 31:
        case 64:
        case 66:
        case 67:
        case 17:
            return true;
        default:
            return false;
        }
    }

    /* ---------------------------------------------------------------- menus */

    private void openLanguages() {
        // One entry per locale, showing its own language name, each with its index as value.
        reset(getText(105));
        for (int i = 0; i < localeKeys.length; i++) {
            pushEntry(languageStrings[localeKeys[i]][0], i);
        }
        setScreen(64);
    }

    final void openMainMenu() {
        // Saving is switched off so hiding the canvas on the menus raises no wait notice.
        menuMode = 7;
        saveEnabled = false;
        reset(getText(101));
        // Continue (value 0) is offered only while a saved record exists; value 7 is the exit
        // entry that reaches the default case.
        if (hasRecord()) {
            pushEntry(getText(56), 0);
        }
        for (int i = 1; i < 8; i++) {
            pushEntry(getText(56 + i), i);
        }
        setScreen(7);
    }

    private void mainMenuChosen(int value) {
        switch (value) {
        case 0:
            // Continue builds an empty world first so reloadState can overwrite it, then
            // refreshDerived rebuilds what the record does not hold.
            newWorld(0);
            reloadState();
            refreshDerived();
            openStreet();
            break;
        case 1:
            statRow = 0;
            reset(getText(91));
            setScreen(41);
            break;
        case 2:
            reset(getText(104));
            // Mission names are every second text from 188, values 0 to 6 matching the missions
            // table.
            for (int r = 0; r < 7; r++) {
                pushEntry(getText(188 + 2 * r), r);
            }
            setScreen(66);
            break;
        case 3:
            openOptions();
            break;
        case 4:
            openScores(7);
            break;
        case 5:
            openHelp();
            break;
        case 6:
            openPages(179, 7);
            break;
        default:
            reset("");
            setScreen(73);
            break;
        }
    }

    private void openOptions() {
        menuMode = 8;
        reset(getText(103));
        // Each option shows its name and an on or off text, 70 or 71, read from flag bits 2 and 1.
        pushEntry(getText(69) + ": " + getText(70 + ((flags & 2) > 0 ? 1 : 0)), 0);
        pushEntry(getText(65) + ": " + getText(70 + (flags & 1)), 1);
        pushEntry(getText(66), 2);
        setScreen(8);
    }

    private void openHelp() {
        reset(getText(102));
        for (int i = 0; i < 4; i++) {
            pushEntry(getText(171 + i), i);
        }
        setScreen(9);
    }

    private void openPages(int textId, int returnTo) {
        // Help and credits wrap at 168 pixels; as wrappedLines holds 64 lines, a text fills at
        // most five pages, the last with 8 lines.
        wrapText(getText(textId), 168);
        pageLines = new String[wrappedLineCount];
        System.arraycopy(wrappedLines, 0, pageLines, 0, wrappedLineCount);
        pageFirst = 0;
        pageReturn = returnTo;
        showPage();
        setScreen(74);
    }

    private void showPage() {
        // Copies the visible window, up to 14 lines from pageFirst, into wrappedLines for render.
        wrappedLineCount = Util.min(LINES_PER_PAGE, pageLines.length - pageFirst);
        System.arraycopy(pageLines, pageFirst, wrappedLines, 0, wrappedLineCount);
    }

    private void openScores(int mode) {
        menuMode = mode;
        reset(getText(99));
        setScreen(75);
    }

    private void openTycoons() {
        reset(getText(92));
        for (int i = 0; i < 6; i++) {
            pushEntry(getText(108 + i), i);
        }
        setScreen(31);
    }

    private void setupKey(int key) {
        if (key == K_UP || key == K_DOWN) {
            // Adding 2 modulo 3 moves up one row with wrap-around.
            statRow = (statRow + (key == K_UP ? 2 : 1)) % 3;
        } else if (key == K_LEFT || key == K_RIGHT) {
            int sign = key == K_LEFT ? -1 : 1;
            if (statRow == 0) {
                // Row 0 picks the goal kind, clamped to 0..2 without wrap.
                statIndex = Math.max(0, Math.min(2, statIndex + sign));
            } else if (statRow == 1) {
                int v = statValues[statIndex];
                // Row 1 steps the goal value by Util.roundStep and clamps it to 5,000 to
                // 1,000,000; going down, the step is taken for v − 1.
                v += sign * Util.roundStep(sign < 0 ? v - 1 : v);
                statValues[statIndex] = Math.max(5000, Math.min(1000000, v));
            } else {
                // Row 2 sets the week limit in fives from 5 to 50.
                statValues[3] = Math.max(5, Math.min(50, statValues[3] + 5 * sign));
            }
        } else if (key == K_SOFT_L || key == K_FIRE) {
            openTycoons();
        } else if (key == K_SOFT_R) {
            openMainMenu();
        }
    }

    /* ---------------------------------------------------------------- the game */

    private void startGame(int rivals) {
        // goals[1] keeps the player's starting stat1 as the baseline for growth goals and mission
        // 3.
        newWorld(rivals);
        goals[1] = GameData.monsters[0].stat1;
        cursorRow = 0;
        cursorCol = 1;
        outcome = 0;
        pendingNews = -1;
        // From here on hiding the canvas pauses the game with the wait notice.
        saveEnabled = true;
        refreshDerived();
        openStreet();
    }

    /* What is not stored in the record follows from what is */
    final void refreshDerived() {
        // Labels aren't kept in the record, so all 30 are looked up again in the current language.
        for (int i = 0; i < 30; i++) {
            GameData.items[i].label = getText(GameData.items[i].nameId);
        }
        // A free game measures against the set-up value; a mission against its table target.
        targetValue = mission == -1 ? goals[0] : missions[mission][0];
        updateRowStats();
        select();
    }

    final void openStreet() {
        // Restarts the top bar's slide-in, which tick eases from 160 down to 0.
        topBonusRamp = 160;
        select();
        setScreen(15);
    }

    private void moveCursor(int key) {
        if (key == K_UP) {
            // The street grid is 5 rows by 6 columns and wraps at each edge; adding 4 or 5 steps
            // back one.
            cursorRow = (cursorRow + 4) % 5;
        } else if (key == K_DOWN) {
            cursorRow = (cursorRow + 1) % 5;
        } else if (key == K_LEFT) {
            cursorCol = (cursorCol + 5) % 6;
        } else if (key == K_RIGHT) {
            cursorCol = (cursorCol + 1) % 6;
        }
        select();
    }

    private void streetKey(int code, int key) {
        if (key == K_FIRE) {
            // Fire turns the view to the next of four directions, and select picks that side's
            // cell.
            GameData.viewDirection = (GameData.viewDirection + 1) & 3;
            select();
        } else if (key == K_SOFT_L) {
            openGameMenu();
        } else if (key == K_SOFT_R) {
            openActions();
        } else if (code == KEY_POUND) {
            // The pound key toggles flag bit 2 like the options screen, with the popup, and saves
            // at once.
            flags ^= 2;
            popupTimer = 30;
            saveGame();
        } else {
            moveCursor(key);
        }
    }

    private void openGameMenu() {
        reset(getText(9));
        for (int i = 0; i < 4; i++) {
            pushEntry(getText(72 + i), i);
        }
        setScreen(28);
    }

    private void gameMenuChosen(int value) {
        switch (value) {
        case 0:
            openStreet();
            break;
        case 1:
            // The cursor is saved so soft-right on the map can restore it.
            mapRow = cursorRow;
            mapCol = cursorCol;
            topBonusRamp = 160;
            setScreen(14);
            break;
        case 2:
            openRankings();
            break;
        default:
            // Leaving to the main menu saves first when flagged.
            saveIfFlagged();
            openMainMenu();
            break;
        }
    }

    private void openRankings() {
        reset("");
        updateRowStats();
        sortRankings();
        setScreen(37);
    }

    private int rankStat(Monster m) {
        switch (statKind) {
        case 0:
            return m.cash;
        case 1:
            return m.stat1;
        case 2:
            return m.stat2;
        case 3:
            return m.stat3;
        default:
            return m.stat4;
        }
    }

    /* Orders the tycoons in the game by the stat shown, best first */
    final void sortRankings() {
        // Sorts the first activeCount monster indices; entries past them keep their own places.
        selectedCount = activeCount() - 1;
        for (int i = 0; i < 4; i++) {
            selectedList[i] = i;
        }
        for (int i = 1; i <= selectedCount; i++) {
            // Insertion sort, best first; on a tie the lower index stays ahead, so the player
            // comes before an equal rival.
            for (int j = i; j > 0 && rankStat(GameData.monsters[selectedList[j]]) > rankStat(GameData.monsters[selectedList[j - 1]]); j--) {
                int t = selectedList[j];
                selectedList[j] = selectedList[j - 1];
                selectedList[j - 1] = t;
            }
        }
    }

    final void updateRowStats() {
        Monster me = GameData.monsters[0];
        rowStats[0] = 0;
        for (int g = 0; g < 8; g++) {
            // countOwned is asked for each of 8 groups and the best count kept.
            rowStats[0] = Math.max(rowStats[0], countOwned(0, g));
        }
        if (mission == 3) {
            // Mission 3 measures stat1 growth since the start: baseline 2,000 and now 2,500 gives
            // 25; Math.max keeps a zero baseline from dividing by zero.
            rowStats[1] = (me.stat1 - goals[1]) * 100 / Math.max(1, goals[1]);
        } else {
            // Otherwise the percentage change of stat2 from its previous value, or 0 when there is
            // no previous value.
            rowStats[1] = me.stat2Prev > 0 ? (me.stat2 - me.stat2Prev) * 100 / me.stat2Prev : 0;
        }
    }

    /* 1 when the goal or the mission is met, -1 when the weeks ran out, else 0 */
    final int checkGoal() {
        Monster me = GameData.monsters[0];
        updateRowStats();
        boolean met;
        switch (mission) {
        case -1:
            // Free-game kind 0 needs stat1 to reach the goal, kind 1 needs stat1 to grow by the
            // goal since the start, kind 2 needs four weeks of sales to reach it.
            met = goalKind == 0 ? me.stat1 >= goals[0] : goalKind == 1 ? me.stat1 - goals[1] >= goals[0]
                    : sumSales(0) >= goals[0];
            break;
        case 0:
            // Mission 0 needs three blocks in one group.
            met = rowStats[0] >= 3;
            break;
        case 1:
        case 4:
            met = me.stat2 >= targetValue;
            break;
        case 3:
            // Mission 3's target of 100 is a growth percentage, so stat1 must double.
            met = rowStats[1] >= targetValue;
            break;
        default:
            // Missions 2, 5 and 6 are cash targets.
            met = me.cash >= targetValue;
            break;
        }
        // A met goal wins even in the last week; otherwise the game is lost once currentWeek
        // reaches the week limit.
        return met ? 1 : currentWeek >= statValues[3] ? -1 : 0;
    }

    /* The week's end: trade, news, the report, the record */
    final void weekEnds() {
        endWeek();
        pendingNews = -1;
        // News comes in one week of three on average, chosen at random from the rows.
        if (random(3) == 0) {
            int row = random(newsEvents.length);
            if (row == 8) {
                offerItem = null;
                // Row 8 is a rival's offer: the search for a player block starts at (currentWeek ×
                // 7) mod 30 and wraps round all 30.
                for (int i = 0; i < 30 && offerItem == null; i++) {
                    Item item = GameData.items[(i + currentWeek * 7) % 30];
                    if (item.owner == 0) {
                        offerItem = item;
                    }
                }
                if (offerItem != null) {
                    // The rival offers 120% of the block's worth: worth 10,000 gives an offer of
                    // 12,000.
                    offerItem.offer = worth(offerItem) * 12 / 10;
                    int rivals = activeCount() - 1;
                    int first = random(rivals);
                    // Rivals are tried from a random one onward, and the first that can pay the
                    // offer makes it; with none, the offer is withdrawn and no news is shown.
                    for (int i = 0; i < rivals && pendingNews == -1; i++) {
                        offerFrom = 1 + (first + i) % rivals;
                        if (GameData.monsters[offerFrom].cash >= offerItem.offer) {
                            pendingNews = row;
                        }
                    }
                    if (pendingNews == -1) {
                        offerItem.offer = 0;
                    }
                }
            } else if (eventKind == 0) {
                eventKind = row + 1;
                eventTimer = (short) (2 + random(3));
                pendingNews = row;
            }
        }
        // The goal is checked and the game saved before the report is built, so a finished game is
        // judged on this week's state.
        outcome = checkGoal();
        saveIfFlagged();
        Monster me = GameData.monsters[0];
        int sales = 0;
        int costs = 0;
        // Reads the four-week ring slot for currentWeek − 1: week 5 reads slot 0, week 6 slot 1.
        int w = (currentWeek + 3) % 4;
        for (int i = 0; i < 22; i++) {
            if (GameData.items[i].owner == 0) {
                for (int j = 0; j < 4; j++) {
                    sales += GameData.items[i].slots[j].stats[w][2];
                    costs += GameData.items[i].slots[j].stats[w][3];
                }
            }
        }
        reset(getText(97) + " " + currentWeek);
        // The report lists sales, costs, their difference and cash with its change since lastCash,
        // each on its own line.
        wrapText(getText(208) + ": " + formatNumber(sales) + "\n" + getText(209) + ": " + formatNumber(costs) + "\n"
                + getText(215) + ": " + formatNumber(sales - costs) + "\n" + getText(142) + ": " + formatNumber(me.cash)
                + " (" + formatDelta(me.cash, me.lastCash) + ")", textW);
        setScreen(26);
    }

    /* After the week report (or a sale): the end of the game, the news, or the street */
    private void afterWeek() {
        // Only the week report ends the game or opens news; coming from a sale (screen 54) always
        // goes back to the street.
        if (outcome != 0 && screen == 26) {
            // A finished game clears its record and stops saving, then shows the win (44) or loss
            // (45) screen.
            saveReset();
            saveEnabled = false;
            reset(getText(141));
            setScreen(outcome > 0 ? 44 : 45);
        } else if (pendingNews != -1 && screen == 26) {
            promptRow = pendingNews;
            pendingNews = -1;
            overlayMode = 1;
            // The panel starts one screen width off to the left and 36 pixels low for tickOverlay
            // to slide and lift in.
            popupX = -176;
            promptBase = 36;
            if ((flags & 2) > 0) {
                Display.getDisplay(midlet).vibrate(300);
            }
            setScreen(19);
        } else {
            openStreet();
        }
    }

    private String newsText() {
        // Rows whose kind column isn't 3 use a fixed text 154 plus the row; the offer row names
        // the rival, the block and the price.
        if (newsEvents[promptRow][3] != 3) {
            return getText(154 + promptRow);
        }
        return getText(108 + GameData.monsters[offerFrom].colorIndex) + " " + getText(162) + " "
                + getText(offerItem.nameId) + ": " + formatNumber(offerItem.offer) + ". " + getText(163);
    }

    private void answerOffer(boolean accept) {
        Monster rival = GameData.monsters[offerFrom];
        // The rival's cash is checked again at answer time; on a sale the block passes to the
        // rival, and the offer is cleared either way.
        if (accept && rival.cash >= offerItem.offer) {
            rival.cash -= offerItem.offer;
            GameData.monsters[0].cash += offerItem.offer;
            offerItem.setOwner(offerFrom);
        }
        offerItem.offer = 0;
    }

    /**
     * Opens an OK prompt over the wrapped text; then == 15 shows screen 16 behind it and returns
     * to the street on OK, while -1 keeps the current screen.
     */
    private void message(String text, int then) {
        wrapText(text, textW);
        promptLineCount = wrappedLineCount;
        promptScroll = 0;
        promptText = getText(182);
        promptMode = 1;
        afterPrompt = then;
        if (then == 15) {
            setScreen(16);
        }
    }

    /* ---------------------------------------------------------------- block actions */

    private void openActions() {
        select();
        reset(selected.label);
        // Entries depend on ownership: unowned offers an auction; the player's own block offers
        // build or manage, improvements and sale; a rival's block offers a buy offer; any block
        // with cells offers the info view.
        if (selected.owner == -1) {
            pushEntry(getText(79), 0);
        }
        if (selected.owner == 0 && selected.hasSlots) {
            // An empty cell, kind -1, offers building (value 1); a built one offers managing its
            // business (value 2).
            pushEntry(getText(slot.kind() == -1 ? 80 : 81), slot.kind() == -1 ? 1 : 2);
            pushEntry(getText(83), 4);
        }
        if (selected.owner == 0) {
            pushEntry(getText(84), 5);
        }
        if (selected.owner > 0) {
            pushEntry(getText(85), 6);
        }
        if (selected.hasSlots) {
            pushEntry(getText(82), 3);
        }
        setScreen(67);
    }

    private void actionChosen(int value) {
        switch (value) {
        case 0:
            auctionItem = selected;
            // The auction opens at the block's price × 100.
            highBid = selected.price * 100;
            reset(getText(94));
            setScreen(34);
            break;
        case 1:
            reset(getText(106));
            for (int k = 0; k < 9; k++) {
                pushEntry(getText(47 + k) + " " + formatNumber(GameData.kinds[k].cost), k);
            }
            setScreen(29);
            break;
        case 2:
            reset(getText(47 + slot.kind()));
            pageMode = 0;
            pageCandidate = 0;
            setScreen(24);
            break;
        case 3:
            reset(getText(124));
            for (int k = 0; k < 9; k++) {
                pushEntry(getText(47 + k), k);
            }
            multiplier = 0;
            setScreen(18);
            break;
        case 4:
            reset(getText(125));
            // The heading is pushed with false, and the improvements carry values 1 to 4, so
            // buyImprovement gets bits 0 to 3.
            push(getText(86), 0, false);
            for (int b = 0; b < 4; b++) {
                pushEntry(getText(87 + b), b + 1);
            }
            // Each improvement on this block costs price × 25.
            selected.money = selected.price * 25;
            setScreen(17);
            break;
        case 5:
            // A yes-or-no question: OK sells through sellBlock, soft-right returns to the street.
            message(getText(123) + " " + selected.label + ": " + formatNumber(worth(selected)) + "?", 15);
            question = 1;
            promptText = selected.label;
            promptTextA = getText(4);
            promptTextB = getText(3);
            promptMode = 3;
            break;
        default:
            reset(getText(96));
            GameData.monsters[0].offerTarget = itemGrid[cursorRow][cursorCol];
            // The buy offer starts at the block's worth rounded down and is then changed by
            // offerKey.
            GameData.monsters[0].offer = Util.roundDown(worth(selected));
            setScreen(25);
            break;
        }
    }

    private void buildChosen(int k) {
        // Too little cash shows text 114 and stays on the build list.
        if (GameData.monsters[0].cash < GameData.kinds[k].cost) {
            message(getText(114), -1);
            return;
        }
        build(slot, k, GameData.monsters[0]);
        message(getText(120), 15);
    }

    private void sellBlock() {
        // The player gets the block's worth; its four cells are emptied, its improvements cleared
        // and its value set to the sale price before it returns to the bank as unowned.
        int price = worth(selected);
        GameData.monsters[0].cash += price;
        for (int j = 0; j < 4; j++) {
            selected.slots[j] = new Cell();
        }
        selected.flags = 0;
        selected.value = (short) price;
        selected.setOwner(-1);
        select();
        reset(getText(84));
        setScreen(54);
    }

    private void buyImprovement(int bit) {
        // An improvement already bought does nothing and costs nothing.
        if ((selected.flags & 1 << bit) > 0) {
            return;
        }
        if (GameData.monsters[0].cash < selected.money) {
            message(getText(114), -1);
            return;
        }
        GameData.monsters[0].cash -= selected.money;
        selected.flags |= 1 << bit;
        // The block's price rises by a two-hundredth of the cost: price 40 costs 1,000 and lifts
        // the price to 45.
        selected.price += selected.money / 200;
        for (int k = 0; k < 9; k++) {
            // Each of the nine counts gains 10, capped at 100.
            selected.counts[k] = Math.min(100, selected.counts[k] + 10);
        }
    }

    private void businessKey(int key) {
        if (key == K_UP || key == K_DOWN) {
            // Three rows wrapping up and down, like the set-up screen.
            pageMode = (pageMode + (key == K_UP ? 2 : 1)) % 3;
        } else if (key == K_LEFT || key == K_RIGHT) {
            int sign = key == K_LEFT ? -1 : 1;
            if (pageMode == 2) {
                // Left looks one week further back, up to 3 weeks and never before the first week
                // played; right comes forward toward 0.
                if (sign < 0 && currentWeek - pageCandidate > 0 && pageCandidate < 3) {
                    pageCandidate++;
                } else if (sign > 0 && pageCandidate > 0) {
                    pageCandidate--;
                }
            } else {
                // Rows 0 and 1 both move the cell's level, by 5 or by 1, within −50 to 50.
                slot.level = Math.max(-50, Math.min(50, slot.level + sign * (pageMode == 0 ? 5 : 1)));
            }
        } else if (key == K_SOFT_R) {
            openStreet();
        }
    }

    private void offerKey(int key) {
        Monster me = GameData.monsters[0];
        if (key == K_LEFT) {
            // Left lowers the offer by one step but not below one step's size.
            me.offer = Math.max(Util.roundStep(me.offer - 1), me.offer - Util.roundStep(me.offer - 1));
        } else if (key == K_RIGHT) {
            me.offer += Util.roundStep(me.offer);
        } else if (key == K_SOFT_L) {
            Item item = GameData.items[me.offerTarget];
            if (me.cash < me.offer) {
                message(getText(114), -1);
            } else if (me.offer >= worth(item) * 13 / 10) {
                me.cash -= me.offer;
                GameData.monsters[item.owner].cash += me.offer;
                item.setOwner(0);
                message(getText(118), 15);
            } else {
                message(getText(119), 15);
            }
        } else if (key == K_SOFT_R) {
            openStreet();
        }
    }

    /* ---------------------------------------------------------------- the auction */

    private void startAuction() {
        // Every bid is cleared so all active tycoons take part, and the player opens the bidding.
        for (int i = 0; i < 4; i++) {
            GameData.monsters[i].bid = 0;
        }
        winnerIndex = -1;
        currentBidder = 0;
        lastBidder = -1;
        reset(getText(95));
        setScreen(35);
    }

    private int nextBid() {
        // The next bid is the top bid rounded down plus one step, so bids climb in rounded
        // amounts.
        return Util.roundDown(highBid) + Util.roundStep(highBid);
    }

    private void playerBids() {
        // Too little cash shows text 114 and keeps the player's turn.
        if (GameData.monsters[0].cash < nextBid()) {
            message(getText(114), -1);
            return;
        }
        takeBid(0);
        nextBidder();
    }

    private void takeBid(int bidder) {
        highBid = nextBid();
        GameData.monsters[bidder].bid = highBid;
        winnerIndex = bidder;
        // Ownership follows the lead bid, so the block belongs to whoever leads when the auction
        // ends; cash is taken only then.
        auctionItem.setOwner(bidder);
    }

    /* A rival's turn: it bids while the block is worth it to it and its cash allows */
    private void rivalBids() {
        // Screen 36 shows a rival's bid for 20 ticks; the next rival tick goes back to 35 and
        // passes the turn.
        if (screen == 36) {
            setScreen(35);
            nextBidder();
            return;
        }
        Monster rival = GameData.monsters[currentBidder];
        // A rival pays up to 110% of worth plus 10% per rival index plus (block index × 7 mod
        // 30)%, minus a 500 cash reserve: rival 2 on block 5 goes to 135%, so worth 10,000 gives
        // 13,500, cut to 8,500 if it has 9,000 cash.
        int limit = Math.min(rival.cash - 500,
                worth(auctionItem) * (110 + 10 * currentBidder + itemGrid[cursorRow][cursorCol] * 7 % 30) / 100);
        if (nextBid() <= limit) {
            takeBid(currentBidder);
            lastBidder = currentBidder;
            setScreen(36);
        } else {
            // A rival that can't follow drops out for the rest of the auction.
            rival.bid = -1;
            nextBidder();
        }
    }

    private void nextBidder() {
        // The turn goes to the next active tycoon in seat order who hasn't dropped out and isn't
        // leading.
        for (int n = 1; n <= 4; n++) {
            int k = (currentBidder + n) % 4;
            Monster m = GameData.monsters[k];
            if (m.active != 0 && m.bid != -1 && k != winnerIndex) {
                currentBidder = k;
                timer = 0;
                return;
            }
        }
        // With no one left to bid the auction ends; the leader pays the top bid, or no bid at all
        // leaves the block unsold with text 117.
        currentBidder = 0;
        String text;
        if (winnerIndex == -1) {
            text = getText(117);
        } else {
            GameData.monsters[winnerIndex].cash -= highBid;
            text = ownerName(winnerIndex) + " " + getText(116) + " " + auctionItem.label + ": "
                    + formatNumber(highBid);
        }
        message(text, 15);
    }

    /* ---------------------------------------------------------------- name entry */

    private void nameKey(int key) {
        String letters = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!?";
        if (key == K_UP || key == K_DOWN) {
            // Up steps forward through the 40 characters, down steps back by adding length − 1;
            // both wrap.
            charIndex[cursorIndex] = (charIndex[cursorIndex] + (key == K_UP ? 1 : letters.length() - 1)) % letters.length();
        } else if (key == K_LEFT || key == K_RIGHT) {
            // Four letter slots; adding 3 modulo 4 moves left with wrap.
            cursorIndex = (cursorIndex + (key == K_LEFT ? 3 : 1)) % 4;
        } else if (key == K_SOFT_L || key == K_FIRE) {
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < 4; i++) {
                name.append(letters.charAt(charIndex[i]));
            }
            // Spaces around the name are trimmed; the score is the player's stat1 and is saved at
            // once.
            enterScore(name.toString().trim(), GameData.monsters[0].stat1);
            saveGame();
            openScores(0);
        }
    }

    /* Puts the score in its place in the table, best first; the fifth falls out */
    final void enterScore(String name, int score) {
        // Starts below the table and moves up past each lower score; an equal score goes below the
        // one already there.
        int pos = 4;
        while (pos > 0 && score > scoreTable[pos - 1]) {
            pos--;
        }
        // Entries below the new place move down one, and the fifth is lost: scores 900, 700, 500,
        // 300, 100 with 600 entered become 900, 700, 600, 500, 300.
        for (int i = 4; i > pos; i--) {
            scoreTable[i] = scoreTable[i - 1];
            playerNames[i] = playerNames[i - 1];
            bestScoreTurns[i] = bestScoreTurns[i - 1];
        }
        scoreTable[pos] = score;
        playerNames[pos] = name;
        bestScoreTurns[pos] = currentWeek;
    }
}
