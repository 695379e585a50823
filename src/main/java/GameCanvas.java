/*
 * Draws every game screen onto a 176 by 208 canvas. render runs once per frame: it maps the
 * current screen value to a drawing routine, then layers any prompt, overlay panel, popup, wait
 * message and the two softkey labels on top, and finally advances the frame counters. Most screens
 * start with refreshSelection, which reloads the item and slot under the grid cursor and draws the
 * isometric street as a backdrop. That street is built by queueing image regions with a depth into
 * drawQueue and then drawing them in depth order. Screens set the static topText and bottomText
 * every frame, because render clears both after drawing them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameCanvas
  extends BaseCanvas
  implements Constants
{
    /**
     * When false, drawHeader draws the frame but skips the title text; drawSummary turns it off
     * only around its own header call.
     */
    boolean showText = true;
    /**
     * Y just below the last row and arrow that drawList drew; drawIconRow starts its divider here,
     * so drawList must run earlier in the same frame, as it does for screen 30.
     */
    int listBottom;
    /**
     * The splash fill in render uses clipWidth and clipHeight instead of the canvas size only when
     * one of them is larger than 176 by 208.
     */
    int clipHeight;
    int clipWidth;

    // height and source offset of each landmark portrait strip
    private final int portraitRegions[][] = {
        new int[] { 115, 0 },
        new int[] { 82, 115 },
        new int[] { 120, 197 },
        new int[] { 111, 317 },
        new int[] { 85, 427 },
        new int[] { 93, 512 },
    };

    /**
     * Four route offsets, indexed by a walker's from and to route values; drawWalkers adds them to
     * the walker's base point and interpolates between the two results.
     */
    final int[][] routeOffsets = {
        new int[] { 1, -76 }, new int[] { 75, 2 },
        new int[] { 1, 76 }, new int[] { -76, 2 } };

    /**
     * Set once in the constructor from whiteFont, with two pixels of spacing; most row steps in
     * this class are lineHeight or lineHeight + 2.
     */
    static int lineHeight;
    /**
     * Width of "c" plus one, used as an average character width when fitText works out how many
     * characters fit in a box.
     */
    static int charWidth;
    static int maxTextWidth;
    /**
     * The Graphics of the render call in progress; the static helpers drawImageClip and drawFrame
     * draw through it, so they only work while render is running.
     */
    static Graphics graphics;
    /**
     * Softkey labels; null or empty means that label is not drawn, and render sets both back to
     * null after drawing them.
     */
    static String topText = null;
    static String bottomText = null;

    /**
     * Offsets from centerX and from the baseline y of 117 for each position index passed to
     * drawCellSlot, drawStack and drawCellStack; the second twenty rows repeat the first twenty.
     */
    static final short spriteCoords[][] = {
            {-32, -32},{-64, -16},{0, -16},{-32, 0},
            {106, -100},{74, -84},{138, -84},{106, -68},
            {-170,-100},{-202,-84},{-138,-84},{-170,-68},
            {-170,36},{-202,52},{-138,52},{-170,68},
            {106,36},{74,52},{138,52},{106,68},
            {-32, -32},{-64, -16},{0, -16},{-32, 0},
            {106, -100},{74, -84},{138, -84},{106, -68},
            {-170,-100},{-202,-84},{-138,-84},{-170,-68},
            {-170,36},{-202,52},{-138,52},{-170,68},
            {106,36},{74,52},{138,52},{106,68},
        };

    /**
     * Each row holds four colours for drawBar: the 8-pixel body, a line at y + 2, and two 2-pixel
     * bands at y + 8 and y + 10; drawBarList uses row 0 for the empty bar and row 1 for the fill.
     */
    int[][] barColors = {
        {5197647, 3092271, 8750469, 12698049},
        {2993193, 6677599, 558338, 20992},
        {16655360, 16669496, 13369344, 10132122},
    };

    /**
     * Shared between drawCellLayer, cellFlag and drawCellStack: when not -1 it picks column
     * awIndex * 64 and row awFrame * 31 of image 5 as an overlay on a storey; drawCellLayer resets
     * it to -1 on each call.
     */
    int awIndex;
    int awFrame;
    /**
     * Panel fill colours indexed by newsEvents[promptRow][0], so that value must be 0 or 1.
     */
    private int[] promptColors;
    /**
     * One row per result screen: text colour, then the text ids of the two headline lines;
     * drawResult uses row 1 for screen 44 and row 0 otherwise.
     */
    private int[][] resultStyles;
    /**
     * Each entry is eight shorts: image id, x, y, width, height, source x, source y and depth;
     * flushDrawQueue sets the image id to -1 once an entry is drawn.
     */
    short[][] drawQueue;
    /**
     * Entries queued since the last flush; queuePeak keeps the largest value seen at flush time.
     */
    int queueCount;
    int queuePeak;

    private static void setTopText(String text)
    {
        topText = text;
    }

    private void setTopTextRes(int id)
    {
        setTopText(getText(id));
    }

    private static void setBottomText(String text)
    {
        bottomText = text;
    }

    private void setBottomTextRes(int id)
    {
        setBottomText(getText(id));
    }

    GameCanvas(MonoTyc2007 midlet)
    {
        int[][] leftPoints = {{126, 4}, {142, 12}, {158, 20}, {112, 11}, {128, 19}, {144, 27}, {160, 35}, {3, 77}, {19, 85},
                {35, 93}, {51, 101}, {5, 92}, {21, 100}, {37, 108}};
        int[][] rightPoints = {{38, 4}, {22, 12}, {6, 20}, {52, 11}, {36, 19}, {20, 27}, {4, 35}, {119, 98}, {135, 90},
                {151, 82}, {167, 74}, {132, 105}, {149, 97}, {165, 89}};
        // The draw queue is allocated once here and reused every frame by queueSprite and
        // flushDrawQueue.
        promptColors = new int[] { 5485822, 16528395 };
        resultStyles = new int[][] { { 15728640, 151, 152 }, { 2993196, 149, 150 } };
        drawQueue = new short[200][8];
        queueCount = 0;
        queuePeak = 0;
        this.midlet = midlet;
        initCanvas();
        // Font stays set on the Graphics in render, but all visible text goes through the three
        // bitmap fonts, which drawText picks by colour.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        blackFont = new BitmapFont(1);
        whiteFont = new BitmapFont(0);
        yellowFont = new BitmapFont(2);

        // Font metrics have to exist before render runs, because the layout fields computed there
        // depend on lineHeight.
        lineHeight = whiteFont.getHeight() + 2;
        charWidth = whiteFont.stringWidth("c") + 1;
        maxTextWidth = 72;
    }

    /**
     * Recomputes the layout fields every frame before dispatching, so the screen routines below
     * always read current values.
     */
    public final void render(Graphics g)
    {
        graphics = g;
        centerX = 88;
        panelW = 176;
        panelH = 208;

        leftX = 88 - textW / 2;
        rightX = 88 + textW / 2;
        barW = 168;
        gridX = 23;
        maxTextWidth = 72;

        // Centres the 132-pixel overlay panel on y 104, giving panelY 38; visibleLines is how many
        // text rows fit, e.g. with lineHeight 10 it is (132 - 13) / 12 = 9.
        panelHeight = 132;
        panelY = 104 - panelHeight / 2;
        visibleLines = (panelHeight - (8 + lineHeight / 2)) / (2 + lineHeight);

        textAreaW = 152;
        textAreaH = 160;

        topY = 16;
        textW = textAreaW - 4;

        // With textAreaH 160, the header band topH is 32 and bottomLimit is 126; drawHeader and
        // setRowCount both use these.
        topH = textAreaH * 20 / 100;
        bottomLimit = textAreaH * 80 / 100 - 2;

        g.setFont(font);
        g.setClip(0, 0, 176, 208);
        int i;
        // Screens 39 and 46 reuse the street view of screen 15; the check on screen == 15 inside
        // that case keeps the top bar, badges and labels for screen 15 alone.
        switch (screen)
        {
        case 39:
        case 46:
            i = 15;
            break;
        default:
            i = screen;
            break;
        }
        switch (i)
        {
        case 4:
        case 43:
            drawTitleBackdrop();
            break;
        case 7:
        case 8:
        case 9:
        case 28:
        case 29:
        case 66:
        case 67:
            refreshSelection();
            drawList();
            break;
        case 14:
            refreshSelection();
            drawBoard();
            drawTopBar();
            drawHud();
            break;
        case 15:
            drawStreet();
            if (screen == 15)
            {
                if (promptMode == 0 && overlayMode == 0)
                {
                    drawTopBar();
                    drawBadges();
                }
                setTopText(getText(9));
                setBottomText(getText(2));
            }
            break;
        case 16:
        case 19:
            refreshSelection();
            break;
        case 17:
            refreshSelection();
            drawCheckList();
            break;
        case 18:
            refreshSelection();
            drawBarList();
            break;
        case 24:
            refreshSelection();
            drawStatsPage();
            break;
        case 25:
            refreshSelection();
            drawOffer();
            break;
        case 26:
            refreshSelection();
            drawReport();
            break;
        case 30:
            refreshSelection();
            drawList();
            drawIconRow();
            break;
        case 31:
            refreshSelection();
            drawIconList();
            break;
        case 34:
        case 36:
            refreshSelection();
            drawItemInfo();
            break;
        case 35:
            refreshSelection();
            drawAuction();
            break;
        case 37:
            refreshSelection();
            drawRankings();
            break;
        case 41:
            refreshSelection();
            drawStatRows();
            break;
        case 44:
        case 45:
            refreshSelection();
            drawResult();
            break;
        case 47:
            break;
        case 54:
            refreshSelection();
            drawSummary();
            break;
        case 73:
        case 74:
            // Screens 73 and 74 drop any pending splash image, set their labels and fall through;
            // the test in the next case still passes for them because it checks screen 73 and 74
            // directly. Screen 74 overwrites the labels of 73.
            splashToDraw = null;
            setBottomText(getText(8));
            setTopText(getText(0));
            if (screen == 74)
            {
                setBottomText(getText(7));
                setTopText(getText(14));
            }
            // falls through
        case 56:
        case 65:
        case 68:
        case 69:
            if (splashToDraw != null || screen == 74 || screen == 73)
            {
                int k = 0;
                // Background colour per splash screen: 16777215 for 56, 68 and 69, 0 for 65, 73
                // and 74.
                switch (screen)
                {
                case 56:
                case 68:
                case 69:
                    k = 16777215;
                    break;
                case 65:
                case 73:
                case 74:
                    k = 0;
                    break;
                default:
                    break;
                }
                g.setColor(k);
                // The canvas size is filled unless clipWidth or clipHeight is larger; then the
                // whole clipWidth by clipHeight area is cleared instead.
                if (clipHeight <= 208 && clipWidth <= 176)
                {
                    g.setClip(0, 0, 176, 208);
                    g.fillRect(0, 0, 176, 208);
                } else
                {
                    g.setClip(0, 0, clipWidth, clipHeight);
                    g.fillRect(0, 0, clipWidth, clipHeight);
                }
                // The image is centred, e.g. a 100 by 80 image lands at (38, 64); splashToDraw is
                // cleared after drawing, so it appears only in the frame it was set for.
                if (splashToDraw != null)
                {
                    int i1 = (208 - splashToDraw.getHeight()) / 2;
                    g.drawImage(splashToDraw, (176 - splashToDraw.getWidth()) / 2, i1, 20);
                    splashToDraw = null;
                }
                // Screen 69 shows a notice wrapped at the top and the application property text
                // wrapped at the bottom; with anchor 33 each line's bottom sits at 208 -
                // lineHeight * (lines after it), so the last line ends at the canvas edge.
                if (screen == 69)
                {
                    g.setColor(0);
                    wrapText("\u00a9 2006 Sample Studio Ltd.", 168);
                    for (int j1 = 0; j1 < wrappedLineCount; j1++)
                        blackFont.drawString(graphics, wrappedLines[j1], 88, 2 + lineHeight * j1, 17);

                    String s;
                    if ((s = midlet.getAppProperty("HO-MT2007-URL")) == null)
                        s = "WWW.GAMESITE.EXAMPLE";
                    wrapText(s, 168);
                    for (int k1 = 0; k1 < wrappedLineCount; k1++)
                        blackFont.drawString(graphics, wrappedLines[k1], 88, 208 - lineHeight * (wrappedLineCount - 1 - k1), 33);
                }
                // Screen 74 draws whatever wrappedLines holds from earlier wrapping, one line per
                // lineHeight from y 2.
                if (screen == 74)
                {
                    int i1 = 2;
                    for (int j1 = 0; j1 < wrappedLineCount; j1++)
                    {
                        drawText(wrappedLines[j1], 88, i1, 17, false, 16777215);
                        i1 += lineHeight;
                    }
                }
            }
            break;
        case 57:
            refreshSelection();
            break;
        case 58:
        case 59:
            refreshSelection();
            break;
        case 60:
        case 61:
            refreshSelection();
            break;
        case 62:
            refreshSelection();
            break;
        case 63:
            refreshSelection();
            break;
        case 64:
            drawLanguages();
            break;
        case 75:
            refreshSelection();
            drawScores();
            break;
        case 76:
            refreshSelection();
            drawCharGrid();
            break;
        default:
            refreshSelection();
            break;
        }

        // Screen routines can leave a narrow clip set, so the full clip is restored before the
        // overlays.
        g.setClip(0, 0, 176, 208);
        if (promptMode != 0)
            drawPrompt();
        if (overlayMode != 0)
            drawPromptPanel();
        // Popup box: a black rounded rectangle two pixels larger on each side than the white one
        // inside it.
        if (popupTimer > 0)
        {
            graphics.setColor(0);
            graphics.fillRoundRect(14, 104 - lineHeight - 2, 148, lineHeight * 2 + 4, 4, 4);
            graphics.setColor(16777215);
            graphics.fillRoundRect(16, 104 - lineHeight, 144, lineHeight * 2, 4, 4);
            int l = 104 - lineHeight / 2;
            // The second word is getText(70) when bit 1 of flags is clear and getText(71) when it
            // is set.
            drawText(getText(69) + " " + getText(70 + ((flags & 2) <= 0 ? 0 : 1)), 88, l, 17, false, 0);
        }
        g.setColor(16777215);
        g.setClip(0, 0, 176, 208);
        if (showWait)
            drawWaitMessage();

        // measureAndDraw draws the label panel first and returns its centre; with anchor 33 the
        // text bottom sits at 208 + hudOffset, so both labels share one baseline.
        if (topText != null && topText.length() > 0)
            drawText(fitText(topText, maxTextWidth), measureAndDraw(0, topText), 207 + hudOffset + 1, 33, true, 16777215);
        if (bottomText != null && bottomText.length() > 0)
            drawText(fitText(bottomText, maxTextWidth), measureAndDraw(1, bottomText), 207 + hudOffset + 1, 33, true, 16777215);

        // Cleared so that each frame shows only the labels set during that frame.
        topText = null;
        bottomText = null;

        // The blink tests elsewhere read bits 2, 5 and 6 of frameCounter; it is masked to 15 bits
        // so it wraps from 32767 to 0, while tickCounter is not masked.
        frameCounter++;
        tickCounter++;

        frameCounter = frameCounter & 32767;
    }

    /**
     * Draws the framed header box with its title and returns the y where content may start, topY +
     * topH + 2, which is 50 with the values render sets.
     */
    private int drawHeader(int group)
    {
        int i;
        // Group -1 is the menu style: yellow title text, and the shared Menu.currentLabel and
        // promptText are uppercased in place, so they stay uppercase afterwards.
        if (group == -1)
        {
            i = 16776960;
            if (Menu.currentLabel != null && Menu.currentLabel.length() > 0)
                Menu.currentLabel = Menu.currentLabel.toUpperCase();
            if (promptText != null && promptText.length() > 0)
                promptText = promptText.toUpperCase();
        } else
        {
            i = 0;
        }
        // Menu style uses colorTable row 10; any other group uses its own row, whose first colour
        // fills the header band.
        if (group == -1)
            group = 10;
        drawFrameRect(offsetX + 88 - textAreaW / 2, topY, textAreaW, textAreaH, GameData.colorTable[group][0], topH);
        if (!showWait)
        {
            // On auction screen 36 with a bidder, the bidder's 25-pixel icon sits at the left and
            // the title is drawn left-aligned just after it instead of centred.
            if (screen == 36 && lastBidder >= 0)
                drawSpriteClipped(10, offsetX + leftX, topY, 25, 23, 25 * GameData.monsters[auctionItem.owner].colorIndex, 0, true);
            if (showText)
                if (promptMode == 0)
                {
                    int i1;
                    int j1;
                    int k1;
                    if (screen == 36 && lastBidder >= 0)
                    {
                        i1 = offsetX + leftX + 25 + 2;
                        j1 = offsetX + rightX - i1;
                        k1 = 20;
                    } else
                    {
                        i1 = offsetX + 88;
                        j1 = textW;
                        k1 = 17;
                    }
                    drawText(fitText(Menu.currentLabel, j1), i1, topY + topH / 2 - lineHeight / 2, k1, false, i);
                } else
                {
                    drawText(fitText(promptText, textW), offsetX + 88, topY + topH / 2 - lineHeight / 2, 17, false, i);
                }
        }
        return topY + topH + 2;
    }

    /**
     * Horizontal line as wide as textW, centred in the text area; returns the y three pixels below
     * it for the next row.
     */
    private int drawDivider(int y)
    {
        graphics.setColor(0);
        graphics.drawLine(offsetX + 88 - textW / 2, y, offsetX + 88 + textW / 2, y);
        return y + 3;
    }

    /**
     * Windowed menu: rows are Menu.labels from Menu.offset, and Menu.cursor counts from the top of
     * the window, not from the start of the list.
     */
    private void drawList()
    {
        int i = drawHeader(-1);
        setRowCount(2 + lineHeight);
        // Scroll arrows appear only when the list is longer than the window; without image 10 the
        // line-drawn drawArrow is used instead.
        if (Menu.count > visibleCount)
        {
            if (images[10] == null)
                drawArrow(i, 0);
            else
                drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 191, 14, true);
            i += 8;
        }
        // The language screen sets its own top label in drawLanguages; screen 7 shows no bottom
        // label.
        if (screen != 64)
        {
            setTopText(getText(6));
            if (screen != 7)
                setBottomText(getText(7));
        }
        for (int j = 0; j < Util.min(Menu.count, visibleCount); j++)
        {
            if (j == Menu.cursor)
                drawSelection(i);
            drawText(fitText(Menu.labels[j + Menu.offset], textW), offsetX + 88, i + 2, 17, false, 0);
            i += 2 + lineHeight;
        }
        if (Menu.count > visibleCount)
        {
            if (images[10] == null)
                drawArrow(i, 1);
            else
                drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 202, 14, true);
            i += 8;
        }
        listBottom = i;
    }

    private void drawIconList()
    {
        int i = drawHeader(-1);
        // Rows are 25 pixels to fit the 25 by 23 icons; the icon column in image 10 is 25 times
        // the item's list index.
        setRowCount(25);
        setTopText(getText(4));
        setBottomText(getText(7));
        graphics.setColor(0);
        if (Menu.count > visibleCount)
        {
            drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 191, 14, true);
            i += 10;
        }
        for (int j = 0; j < Util.min(Menu.count, visibleCount); j++)
        {
            if (j == Menu.cursor)
                drawSelection(i);
            drawSpriteClipped(10, offsetX + leftX, i + lineHeight / 2 - 11, 25, 23, 25 * (j + Menu.offset), 0, true);
            drawText(Menu.labels[j + Menu.offset], offsetX + leftX + 25 + 2, i + 2, 20, false, 0);
            i += 25;
        }
        if (Menu.count > visibleCount)
        {
            drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 202, 14, true);
        }
    }

    /**
     * Shows icons for monsters 1 to cursor + 1, centred as a row 27 pixels apart, below the list
     * that drawList already drew.
     */
    private void drawIconRow()
    {
        int i = listBottom;
        // For cursor 2 three icons are drawn: the first x is 88 - 81 / 2 = 48, then 75 and 102.
        int j = 88 - (Menu.cursor + 1) * 27 / 2;
        int k = drawDivider(i);
        drawText(fitText(getText(206), textW), offsetX + 88, k, 17, false, 0);
        k += 2 + lineHeight;
        for (int i1 = 0; i1 < Menu.cursor + 1; i1++)
        {
            graphics.setColor(12434877);
            graphics.fillRect(offsetX + j, k, 25, 23);
            drawSpriteClipped(10, offsetX + j, k, 25, 23, 25 * GameData.monsters[i1 + 1].colorIndex, 0, true);
            j += 27;
        }
    }

    /**
     * List of toggles: the cursor row gets side arrows and every row gets a box, ticked from the
     * selected item's flags.
     */
    private void drawCheckList()
    {
        int i = drawHeader(selected.colorIndex);
        setRowCount(lineHeight + 2);
        // When the list fills the window, one row is given up so the money line still fits below.
        if (visibleCount <= Menu.count)
            visibleCount--;
        if (Menu.count > visibleCount)
        {
            drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 191, 14, true);
            i += 8;
        }
        graphics.setColor(0);
        for (int j = 0; j < Util.min(Menu.count, visibleCount); j++)
        {
            int k = offsetX + leftX;
            if (j == Menu.cursor)
            {
                drawSelection(i);
                graphics.setColor(0);
                drawSpriteClipped(10, k, i + 2 - 1, 5, 9, 213, 12, true);
            }
            k += 7;
            graphics.drawRect(k, i, lineHeight, lineHeight);
            int l = k + lineHeight / 2;
            int i1 = k + (2 + lineHeight);
            if (j == Menu.cursor)
                drawSpriteClipped(10, i1, i + 2 - 1, 5, 9, 218, 12, true);
            i1 += 7;
            drawText(fitText(Menu.labels[j + Menu.offset], offsetX + rightX - i1), i1, i + 2, 20, false, 0);
            // Row n above 0 is ticked when bit n - 1 of flags is set; for row 0 the shift count is
            // -1, which Java takes as 31, so the masked value is negative or zero and only the
            // unlocked test can tick it.
            if ((selected.flags & 1 << (j + Menu.offset) - 1) > 0 || j + Menu.offset == 0 && !unlocked)
                drawSpriteClipped(10, l - 2 - 4, i - 2, 17, 14, 183, 0, true);
            i += 2 + lineHeight;
        }
        if (Menu.count > visibleCount)
        {
            drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 202, 14, true);
        }
        i += 8;
        int j1 = drawDivider(i);
        drawText(getText(126) + " " + formatNumber(selected.money), offsetX + 88, j1, 17, false, 0);
        setTopText(getText(4));
        setBottomText(getText(3));
    }

    /**
     * Draws a bar 12 pixels tall at (x, y) with width k using colour row l of barColors.
     */
    private void drawBar(int i, int j, int k, int l)
    {
        graphics.setColor(barColors[l][0]);
        graphics.fillRect(i, j, k, 8);
        graphics.setColor(barColors[l][1]);
        graphics.drawLine(i, j + 2, (i + k) - 1, j + 2);
        graphics.setColor(barColors[l][2]);
        graphics.fillRect(i, j + 8, k, 2);
        graphics.setColor(barColors[l][3]);
        graphics.fillRect(i, j + 10, k, 2);
    }

    /**
     * Lists the selected item's non-zero counts as bars under its name; one window row is given up
     * for the name line.
     */
    private void drawBarList()
    {
        int i = drawHeader(selected.colorIndex);
        setRowCount(lineHeight + 2);
        visibleCount--;
        if (Menu.count <= visibleCount)
        {
            Menu.offset = 0;
            Menu.cursor = 0;
        }
        drawText(fitText(getText(selected.nameId), textW), offsetX + 88, i, 17, false, 0);
        i += lineHeight;
        i = drawDivider(i);
        if (Menu.count > visibleCount)
        {
            drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 191, 14, true);
            i += 8;
        }
        for (int j = 0; j < Util.min(Menu.count, visibleCount); j++)
        {
            // Entries are read from Menu.values rotated by offset + cursor and wrapped by
            // Menu.count, so scrolling turns the ring instead of moving a highlight.
            int k = Menu.values[(Menu.offset + Menu.cursor + j) % Menu.count];
            if (selected.counts[k] > 0)
            {
                int l;
                // Count scaled to at most 25, e.g. 60 gives 15; rows with a zero count are skipped
                // and take no space.
                if ((l = (selected.counts[k] * 25) / 100) > 25)
                    l = 25;

                if (l < 0)
                    l = 0;
                drawText(fitText(getText(47 + k), offsetX + rightX - (offsetX + leftX + 31 + 3)), offsetX + leftX + 31 + 3, i, 20, false, 0);

                drawBar(offsetX + leftX, i, 31, 0);
                if (multiplier > 0)
                {
                    // The fill grows from the right edge of the 31-pixel bar: with l 15 and
                    // multiplier 20 it is 15 * 20 / 25 = 12 pixels wide, starting 19 pixels in.
                    int i1 = (l * multiplier) / 25;
                    drawBar(offsetX + leftX + (31 - i1), i, i1, 1);
                }

                i += 2 + lineHeight;
            }
        }
        if (Menu.count > visibleCount)
            drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 202, 14, true);
        setBottomText(getText(7));
    }

    /**
     * Returns 0 when i is larger, 1 when smaller and 2 when equal; callers use it to choose the
     * 12-pixel icon at source x 200 + 12 * result.
     */
    private static int compareValues(int i, int j)
    {
        int trend;
        if (i > j)
            trend = 0;
        else if (i < j)
            trend = 1;
        else
            trend = 2;
        return trend;
    }

    /**
     * Shows one slot's figures, either current or for a past week chosen by pageCandidate;
     * pageMode 0, 1 or 2 selects which row is highlighted and has arrows.
     */
    private void drawStatsPage()
    {
        int i = drawHeader(selected.colorIndex);
        int j;
        // Turns the week into a ring index 0 to 3 into slot.stats, and prev is the entry before
        // it; e.g. currentWeek 5 with pageCandidate 0 gives k 0 and prev 3.
        for (j = currentWeek - pageCandidate - 1; j < 0; j += 4);
        int k = j % 4;
        int prev;
        if ((prev = k - 1) < 0)
            prev += 4;
        if (pageMode == 0)
            drawSelection(i);
        drawText(fitText(getText(127), 88 - leftX - 2), offsetX + leftX, i + 2, 20, false, 0);
        int l = offsetX + 88;
        if (pageMode == 0)
            drawSpriteClipped(10, l, i + 2 - 1, 5, 9, 213, 12, true);
        l += 7;
        // Past weeks show the stored stats[k][0]; otherwise, including pageMode 0 and 1, the live
        // slot.level is shown.
        if (pageMode == 2 && pageCandidate != 0)
            drawText(slot.stats[k][0] + "%", l + (charWidth * 5) / 2, i + 2, 17, false, 0);
        else
            drawText(slot.level + "%", l + (charWidth * 5) / 2, i + 2, 17, false, 0);
        l += charWidth * 5;
        if (pageMode == 0)
            drawSpriteClipped(10, l, i + 2 - 1, 5, 9, 218, 12, true);
        i += lineHeight;
        if (pageMode == 1)
            drawSelection(i);
        drawText(fitText(getText(263), 88 - leftX - 2), offsetX + leftX, i + 2, 20, false, 0);
        l = offsetX + 88;
        if (boardCount == 3)
            l -= 2;
        if (pageMode == 1)
            drawSpriteClipped(10, l, i + 2 - 1, 5, 9, 213, 12, true);
        if (boardCount == 3)
            l += 2;
        l += 7;
        if (pageMode == 2 && pageCandidate != 0)
            drawText(padText(formatPrice(slot.stats[k][0], slot.kind())), l + (charWidth * 5) / 2, i + 2, 17, false, 0);
        else
            drawText(padText(formatPrice(slot.level, slot.kind())), l + (charWidth * 5) / 2, i + 2, 17, false, 0);
        l += charWidth * 5;
        if (boardCount == 3)
            l += 3;
        if (pageMode == 1)
            drawSpriteClipped(10, l, i + 2 - 1, 5, 9, 218, 12, true);
        i += 2 * lineHeight;
        i = drawDivider(i);
        if (pageMode == 2)
            drawSelection(i);
        // The left arrow appears while an older week is available, at most three weeks back; the
        // right arrow appears when a past week is shown, which can step forward.
        if (currentWeek - pageCandidate > 0 && pageCandidate < 3)
            drawSpriteClipped(10, offsetX + leftX, i + 2 - 1, 5, 9, 213, 12, true);
        if (pageCandidate == 0)
            drawTextKey(207, offsetX + 88, i + 2, 17, false, 0);
        else
            drawText(getText(129) + " " + (currentWeek + 1 - pageCandidate), offsetX + 88, i + 2, 17, false, 0);
        if (pageCandidate > 0)
            drawSpriteClipped(10, offsetX + rightX - 5, i + 2 - 1, 5, 9, 218, 12, true);
        i += 1 + lineHeight;
        i = drawDivider(i);
        int c = compareValues(slot.valueNow, slot.valueBefore);
        drawText(fitText(getText(128), 88 - leftX - 2), offsetX + leftX, i + 2, 20, false, 0);
        // Bit 5 of frameCounter switches every 32 frames between the plain figure and a trend icon
        // with the change from the previous week.
        if ((frameCounter & 32) == 0)
            drawText(String.valueOf(slot.stats[k][1]), offsetX + 88, i + 2, 20, false, 0);
        else
        {
            drawSpriteClipped(10, 88 + offsetX, i + 2 - 2, 12, 12, 200 + 12 * c, 0, true);
            drawText(BaseCanvas.formatDelta(slot.stats[k][1], slot.stats[prev][1]), 88 + offsetX + 12 + 2, i + 2, 20, false, 0);
        }
        i += lineHeight;
        drawText(fitText(getText(208), 88 - leftX - 2), offsetX + leftX, i + 2, 20, false, 0);
        drawText(formatNumber(slot.stats[k][2]), 88 + offsetX, i + 2, 20, false, 0);
        i += lineHeight;
        drawText(fitText(getText(209), 88 - leftX - 2), offsetX + leftX, i + 2, 20, false, 0);
        drawText(formatNumber(slot.stats[k][3]), 88 + offsetX, i + 2, 20, false, 0);
        i += lineHeight;
        drawText(fitText(getText(215), 88 - leftX - 2), offsetX + leftX, i + 2, 20, false, 0);
        // Profit is stats[k][2] - stats[k][3], compared with the same difference for the previous
        // ring entry.
        c = compareValues(slot.stats[k][2] - slot.stats[k][3], slot.stats[prev][2] - slot.stats[prev][3]);
        if ((frameCounter & 32) == 0)
            drawText(formatNumber(slot.stats[k][2] - slot.stats[k][3]), 88 + offsetX, i + 2, 20, false, 0);
        else
        {
            drawSpriteClipped(10, 88 + offsetX, i + 2 - 2, 12, 12, 200 + 12 * c, 0, true);
            drawText(BaseCanvas.formatDelta(slot.stats[k][2] - slot.stats[k][3], slot.stats[prev][2] - slot.stats[prev][3]), 88 + offsetX + 12 + 2, i + 2, 20, false, 0);
        }
        setBottomText(getText(3));
    }

    private void drawSummary()
    {
        // Draws the header at offsetX 0 without its title and then restores both fields, so the
        // header stays still while the summary body is drawn at fixed x 88.
        int i = offsetX;
        offsetX = 0;
        showText = false;
        int j = drawHeader(selected.colorIndex);
        showText = true;
        offsetX = i;
        j += 2 + lineHeight;
        drawText(fitText(getText(selected.nameId), textW), 88, j, 17, false, 0);
        j += 2 + lineHeight;
        drawTextKey(208, 88, j, 17, false, 0);
        j += 2 + lineHeight;
        drawText(formatNumber(selected.value), 88, j, 17, false, 0);
        setBottomText(getText(3));
    }

    private void drawOffer()
    {
        int i = drawHeader(selected.colorIndex);

        drawText(fitText(getText(GameData.items[GameData.monsters[0].offerTarget].nameId), textW), offsetX + 88, i, 17, false, 0);
        i += lineHeight;
        drawTextKey(107, offsetX + 88, i, 17, false, 0);
        i += lineHeight;
        drawText(ownerName(GameData.items[GameData.monsters[0].offerTarget].owner), offsetX + 88, i, 17, false, 0);
        i += lineHeight;
        drawSpriteClipped(10, offsetX + 88 - 5 - 22, i - 1, 5, 9, 213, 12, true);
        drawSpriteClipped(10, offsetX + 88 + 22, i - 1, 5, 9, 218, 12, true);
        drawText(formatNumber(GameData.monsters[0].offer), offsetX + 88, i, 17, false, 0);
        setTopText(getText(16));
        setBottomText(getText(7));
    }

    /**
     * Draws the already wrapped text in wrappedLines, one row per 2 + lineHeight pixels, under the
     * header.
     */
    private void drawReport()
    {
        int i = drawHeader(selected.colorIndex);
        for (int j = 0; j < wrappedLineCount; j++)
        {
            drawText(wrappedLines[j], offsetX + 88, i, 17, false, 0);
            i += 2 + lineHeight;
        }
        setTopText(getText(5));
        setBottomText(getText(7));
    }

    /**
     * Draws lines j to j + visibleCount - 1 of a list of i lines, with an up arrow when j is above
     * 0 and a down arrow when lines remain after the window.
     */
    private void drawStringList(String[] lines, int i, int j)
    {
        int k = drawHeader(-1);
        setRowCount(2 + lineHeight);
        if (j > 0)
        {
            drawSpriteClipped(10, offsetX + 88 - 5, k, 11, 6, 191, 14, true);
            k += 8;
        }
        for (int l = 0; l < Util.min(i, visibleCount); l++)
        {
            drawText(lines[j + l], offsetX + 88, k, 17, false, 0);
            k += 2 + lineHeight;
        }
        if (j + visibleCount < i)
        {
            drawSpriteClipped(10, offsetX + 88 - 5, k, 11, 6, 202, 14, true);
        }
    }

    private void drawWaitMessage()
    {
        int j = drawHeader(-1);
        drawText(getText(78), 88, j, 17, false, 0);
        setTopText(getText(5));
        setBottomText(getText(10));
    }

    /**
     * Draws the prompt named by promptMode over the current screen and sets its labels; later
     * setter calls overwrite earlier ones, since they only assign.
     */
    private void drawPrompt()
    {
        switch (promptMode)
        {
        // Modes 1 and 2 show scrolling text; mode 1 shows only a top label and mode 2 only a
        // bottom one.
        case 1:
        case 2:
            drawStringList(wrappedLines, promptLineCount, promptScroll);
            if (promptMode == 1)
            {
                setTopText(getText(5));
                setBottomText(null);
                return;
            }
            setTopText(null);
            setBottomTextRes(7);
            return;

        case 3:
            drawStringList(wrappedLines, promptLineCount, promptScroll);
            setTopText(promptTextA);
            setBottomText(promptTextB);
            return;

        // Mode 4 draws the same windowed menu as drawList; the labels set at its end replace the
        // ones set before the loop.
        case 4:
        {
            int i = drawHeader(-1);
            setRowCount(2 + lineHeight);
            if (Menu.count > visibleCount)
            {
                drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 191, 14, true);
                i += 8;
            }
            setTopText(getText(6));
            if (screen != 7)
                setBottomText(getText(7));
            for (int l = 0; l < Util.min(Menu.count, visibleCount); l++)
            {
                if (l == Menu.cursor)
                    drawSelection(i);
                drawText(fitText(Menu.labels[l + Menu.offset], textW), offsetX + 88, i + 2, 17, false, 0);
                i += 2 + lineHeight;
            }
            if (Menu.count > visibleCount)
            {
                drawSpriteClipped(10, offsetX + 88 - 5, i, 11, 6, 202, 14, true);
            }
            setTopText(getText(4));
            if (promptFlag)
            {
                setBottomText(getText(7));
                return;
            }
            setBottomText(getText(3));
            return;
        }
        default:
            System.out.println("UNDEFINED PromptMode=(" + promptMode + ")");
            return;
        }
    }

    /**
     * Draws a w by h part of an image at (i, j) by clipping to that rectangle and drawing the
     * whole image shifted so that source point (i1, j1) lands at (i, j).
     */
    private static void drawImageClip(Image image, int i, int j, int k, int l, int i1, int j1)
    {
        if (image != null && i < 176)
        {
            // The clip stays set afterwards; drawSpriteClipped puts back the full canvas clip when
            // its flag is true, while drawSprite leaves it narrow.
            graphics.setClip(i, j, k, l);
            graphics.drawImage(image, i - i1, j - j1, 20);
        }
    }

    private void drawSprite(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        drawImageClip(images[i], j, k, l, i1, j1, k1);
    }

    private void drawSpriteClipped(int i, int j, int k, int l, int i1, int j1, int k1, boolean flag)
    {
        drawImageClip(images[i], j, k, l, i1, j1, k1);
        if (flag)
            graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Title backdrop with a loading bar: titleOffset slides the three logo parts of image 0, and
     * screen 43 stops after the logo.
     */
    private void drawTitleBackdrop()
    {
        int j = 0;
        if (images[0] != null)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            drawSpriteClipped(0, 31 - titleOffset, 0, 115, 35, 1, 33, true);
            drawSpriteClipped(0, 8 + titleOffset, 33, 160, 27, 0, 2, true);
            drawSpriteClipped(0, 11, 0 - titleOffset + 60, 155, 20, 3, 68, true);
        }

        if (screen == 43)
            return;
        int l = 88;

        graphics.setColor(0);
        graphics.fillRect(0, 88, 176, 120);
        int i = lineHeight;
        int j1 = 88 - barW / 2;
        int k1 = 208 - (i + 3);
        graphics.setColor(8421504);
        // Bar fill is barW * progress / 14 pixels, e.g. progress 7 fills 168 * 7 / 14 = 84.
        int l1 = (barW * progress) / 14;

        graphics.drawRect(j1 - 2, k1 - 2, barW + 3, i + 3);
        graphics.fillRect(j1, k1, l1, i);
        // Text starts at line frameCounter / 4, so it scrolls one line every four frames and stops
        // once that index passes wrappedLineCount; k2 is how many rows fit between y 88 and the
        // bar.
        int j2 = frameCounter / 4;
        int k2 = (k1 - 4 - 88) / lineHeight;
        for (int l2 = 0; l2 < Util.min(wrappedLineCount, k2); l2++)
            if (j2 < wrappedLineCount)
            {
                drawText(wrappedLines[j2++], 88, l, 17, false, 8421504);
                l += lineHeight;
            }
    }

    /**
     * Map of the 5 by 6 item grid; each cell is 104 units in a 648 by 544 world, scaled by scaleX
     * and scaleY into a 129 by 103 clip at (gridX, 44).
     */
    private void drawBoard()
    {
        int j2 = -1;
        int k2 = -1;
        graphics.setColor(11184810);
        graphics.setClip(gridX, 44, 129, 103);
        fillScaled(0, 0, 648, 544);
        for (int l2 = 0; l2 < 5; l2++)
            for (int i3 = 0; i3 < 6; i3++)
            {
                Item item = GameData.items[itemGrid[l2][i3]];
                int j3 = i3 * 104;
                int k3 = l2 * 104;
                // Cells owned by 0 are coloured by offer, then by slots with a positive value,
                // then by negative value; other owners get 0 and owner -1 gets 6710886.
                if (item.owner == 0)
                {
                    if (item.offer > 0)
                        graphics.setColor(255);
                    else if (item.hasSlots && item.value > 0)
                        graphics.setColor(65280);
                    else if (item.value < 0)
                        graphics.setColor(16711680);
                    else
                        graphics.setColor(16777215);
                } else if (item.owner != -1)
                    graphics.setColor(0);
                else
                    graphics.setColor(6710886);
                // Remembers the inner square's corner under the cursor so the corner markers can
                // be drawn after every cell.
                if (isCursorAt(i3, l2))
                {
                    j2 = j3 + 24 + 12;
                    k2 = k3 + 24 + 12;
                }
                fillScaled(j3 + 24, k3 + 24, 80, 80);
                graphics.setColor(GameData.colorTable[item.colorIndex][0]);
                fillScaled(j3 + 24 + 12, k3 + 24 + 12, 56, 56);
                // Items with slots show up to four 16-unit squares at offsets 8 and 32 inside the
                // 56-unit square, one per slot whose kind is not -1.
                if (item.hasSlots)
                {
                    graphics.setColor(pickColor(itemGrid[l2][i3], 0));
                    if (item.slots[0].kind() != -1)
                        fillScaledGray(j3 + 24 + 12 + 8, k3 + 24 + 12 + 8, 16, 16);
                    graphics.setColor(pickColor(itemGrid[l2][i3], 1));
                    if (item.slots[1].kind() != -1)
                        fillScaledGray(j3 + 24 + 12 + 8 + 16 + 8, k3 + 24 + 12 + 8, 16, 16);
                    graphics.setColor(pickColor(itemGrid[l2][i3], 2));
                    if (item.slots[2].kind() != -1)
                        fillScaledGray(j3 + 24 + 12 + 8, k3 + 24 + 12 + 8 + 8 + 16, 16, 16);
                    graphics.setColor(pickColor(itemGrid[l2][i3], 3));
                    if (item.slots[3].kind() != -1)
                        fillScaledGray(j3 + 24 + 12 + 8 + 16 + 8, k3 + 24 + 12 + 8 + 8 + 16, 16, 16);
                } else
                {
                    // Items without slots show one icon; ids 22 to 29 choose its column in image
                    // 10 and any other id uses column 0.
                    int k4 = 0;
                    switch (itemGrid[l2][i3])
                    {
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        k4 = 1;
                        break;

                    case 26:
                        k4 = 2;
                        break;

                    case 27:
                        k4 = 0;
                        break;

                    case 28:
                        k4 = 3;
                        break;

                    case 29:
                        k4 = 4;
                        break;

                    default:
                        break;
                    }
                    drawSpriteClipped(10, gridX + scaleX(j3 + 24 + 12) - 1, 44 + scaleY(k3 + 24 + 12), 13, 12, 236 + k4 * 13, 0, true);
                }
            }

        if (j2 != -1)
        {
            // cursor corners pulse outwards
            short tgt = pulseTable[frameCounter / 2 & 3];

            // The four corner pieces sit around the 56-unit square under the cursor and move out
            // by the pulse value, which is read anew every two frames.
            drawSpriteClipped(10, gridX - 9 + scaleX(j2) - tgt, 35 + scaleY(k2) - tgt, 9, 9, 150, 0, true);
            drawSpriteClipped(10, gridX + scaleX(j2 + 56) + tgt - 1, 35 + scaleY(k2) - tgt, 9, 9, 159, 0, true);
            drawSpriteClipped(10, gridX - 9 + scaleX(j2) - tgt, 44 + scaleY(k2 + 56) + tgt - 1, 9, 9, 150, 9, true);
            drawSpriteClipped(10, gridX + scaleX(j2 + 56) + tgt - 1, 44 + scaleY(k2 + 56) + tgt - 1, 9, 9, 159, 9, true);
        }
        graphics.setClip(0, 0, 176, 208);
        setTopText(getText(1));
        setBottomText(getText(11));
    }

    /**
     * Scales world x by 51 / 256, e.g. 648 becomes 129; scaleY uses 49 / 256, so 544 becomes 104.
     */
    private static int scaleX(int i)
    {
        return (i * 51) / 256;
    }

    private static int scaleY(int i)
    {
        return (i * 49) / 256;
    }

    private void fillScaled(int i, int j, int k, int l)
    {
        graphics.fillRect(gridX + scaleX(i), 44 + scaleY(j), scaleX(k), scaleY(l));
    }

    /**
     * Always fills with 8421504, replacing any colour set just before the call.
     */
    private void fillScaledGray(int i, int j, int k, int l)
    {
        graphics.setColor(8421504);
        graphics.fillRect(gridX + scaleX(i), 44 + scaleY(j), scaleX(k), scaleY(l));
    }

    /**
     * Street scene around the cursor cell. Neighbour columns and rows wrap, so column 0's left
     * neighbour is column 5 and row 0's upper neighbour is row 4.
     */
    private void drawStreet()
    {
        // Background image 6 is drawn straight away, behind everything that goes through the depth
        // queue.
        drawSprite(6, 0, 0, panelW, panelH, 0, 0);
        drawCellSlot(GameData.items[itemGrid[cursorRow % 5][(cursorCol + 1) % 6]].slots[GameData.viewDirection], 10);
        drawCellSlot(GameData.items[itemGrid[cursorRow % 5][cursorCol - 1 >= 0 ? cursorCol - 1 : 5]].slots[GameData.viewDirection], 5);
        if (selected.hasSlots)
        {
            for (int l1 = 0; l1 < 4; l1++)
            {
                // slotOrder chooses, for the current view direction, which of the item's slots
                // goes to each of the four positions.
                short s = GameData.slotOrder[GameData.viewDirection][l1];
                drawCellSlot(GameData.items[itemGrid[cursorRow][cursorCol]].slots[s], l1);
            }
        } else
        {
            drawLandmark();
        }

        // When flagged is set the props, like the landmark portrait, move 40 pixels to the right.
        if (flagged)
            drawLayout(40, 59, selected);
        else
            drawLayout(0, 59, selected);

        // Everything queued so far is drawn here in depth order; cars, walkers and the front
        // neighbours are queued after this point.
        flushDrawQueue();
        drawSparkles();

        if (selected.colorIndex < 8)
        {
            drawCars();
            drawWalkers();
        }
        drawCellSlot(GameData.items[itemGrid[cursorRow - 1 >= 0 ? cursorRow - 1 : 4][cursorCol % 6]].slots[GameData.viewDirection], 14);
        drawCellSlot(GameData.items[itemGrid[(cursorRow + 1) % 5][cursorCol % 6]].slots[GameData.viewDirection], 17);
    }

    /**
     * Queues j ground tiles of image 11 for position i, each 16 pixels above the last; the flag
     * picks the variant 16 pixels higher from source row 74, else source row 109 with a depth 17
     * lower in the scene.
     */
    private void drawStack(int i, int j, boolean flag)
    {
        for (int k = 0; k < j; k++)
        {
            if (flag)
                queueSprite(11, centerX + spriteCoords[i][0], (117 - k * 16 + spriteCoords[i][1]) - 4 - 16, 64, 34, 0, 74, 117 + spriteCoords[i][1]);
            else
                queueSprite(11, centerX + spriteCoords[i][0], (117 - k * 16 + spriteCoords[i][1]) - 4, 64, 34, 0, 109, 117 + spriteCoords[i][1] + 17);
        }
    }

    /**
     * Queues the storeys of a building from the ground up, then its roof and the top-storey
     * effects; every part uses the position's baseline + 16 as depth.
     */
    private void drawCellStack(Cell cell, int i, int j, boolean flag)
    {
        int k;
        // Source column in image 2: 192 for kind 0, 256 for kind 1, otherwise 64 times the cell's
        // tone.
        if (cell.kind() == 0)
            k = 192;
        else if (cell.kind() == 1)
            k = 256;
        else
            k = 64 * cell.tone;
        int l;
        for (l = 0; l < j; l++)
        {
            queueSprite(2, centerX + spriteCoords[i][0], 117 - l * 16 + spriteCoords[i][1], 64, 32, k, 32 * cell.frame, 117 + spriteCoords[i][1] + 16);

            // The ground storey gets a front from image 3 chosen by kind; the storeys between it
            // and the top one get a plain middle piece from row 213.
            if (l == 0)
            {
                queueSprite(3, centerX + spriteCoords[i][0], 117 - l * 16 + spriteCoords[i][1], 64, 31, 0, 31 * cell.kind(), 117 + spriteCoords[i][1] + 16);
            } else if (l != cell.rows - 1)
                queueSprite(2, centerX + spriteCoords[i][0], 117 - l * 16 + spriteCoords[i][1], 64, 31, k, 213, 117 + spriteCoords[i][1] + 16);

            drawCellLayer(cell, l, i);
            if (awIndex != -1)
            {
                queueSprite(5, centerX + spriteCoords[i][0], 117 - l * 16 + spriteCoords[i][1], 64, 31, awIndex * 64, awFrame * 31, 117 + spriteCoords[i][1] + 16);
            }
        }

        // The roof, 75 pixels tall and lifted 44 pixels, is added when the full height was drawn
        // or when the caller asks for it.
        if (j > 0 && (l == cell.rows || flag))
        {
            queueSprite(2, centerX + spriteCoords[i][0], (117 - l * 16 + spriteCoords[i][1]) - 44, 64, 75, k, 63 + 75 * cell.frame, 117 + spriteCoords[i][1] + 16);
        }
        if (j == cell.rows)
        {
            if (cellFlag(cell, true))
            {
                queueSprite(3, centerX + spriteCoords[i][0], 117 - (j - 1) * 16 + spriteCoords[i][1], 64, 32, 64, 31 * cell.kind(), 117 + spriteCoords[i][1] + 16);
            }
            if (cellFlag(cell, false))
            {
                queueSprite(5, centerX + spriteCoords[i][0], 117 - (j - 1) * 16 + spriteCoords[i][1], 64, 31, awIndex * 64, awFrame * 31, 117 + spriteCoords[i][1] + 16);
            }
        }
    }

    /**
     * Adds the per-storey effects of kind 1 cells; any other kind only resets awIndex to -1.
     */
    private void drawCellLayer(Cell cell, int i, int j)
    {
        awIndex = -1;
        switch (cell.kind())
        {
        case 1:
        {
            // The ground storey cycles frames 15 to 17 over three 4-frame steps and shows nothing
            // in the fourth.
            if (i == 0)
            {
                int i1;
                if ((i1 = frameCounter / 4 % 4) < 3)
                {
                    awIndex = 1;
                    awFrame = 15 + i1;
                }
                break;
            }
            // When nextRandomAux(250) yields 0, one of the 12 mask bits flips, changing one
            // upper-storey window.
            if (Util.nextRandomAux(250) == 0)
                cell.mask ^= 1 << Util.nextRandomAux(12);
            awIndex = 2;
            awFrame = 12;
            // Storey i owns mask bits (i - 1) * 4 to (i - 1) * 4 + 3; each set bit queues window
            // frame 12 + bit; awIndex goes back to -1 afterwards so drawCellStack adds no more
            // overlay.
            for (int j1 = 0; j1 < 4; j1++)
                if ((cell.mask & 1 << (i - 1) * 4 + j1) > 0)
                {
                    queueSprite(5, centerX + spriteCoords[j][0], 117 - i * 16 + spriteCoords[j][1], 64, 31, awIndex * 64, (awFrame + j1) * 31, 117 + spriteCoords[j][1] + 16);
                }
            awIndex = -1;
            break;
        }
        default:
            break;
        }
    }

    /**
     * Sets awIndex and awFrame for a top-storey effect and says whether to draw it; flag true asks
     * about the image 3 piece, false about the image 5 overlay.
     */
    private boolean cellFlag(Cell cell, boolean flag)
    {
        // Odds for the random effects: e.g. level 2 gives chance 30, and the effect shows in
        // frames where nextRandomAux(30) returns 0.
        int chance = 10 + selected.level * 10;
        switch (cell.kind())
        {
        case 2:
            awIndex = 4;
            awFrame = 0;
            // Kind 2 alternates: the flag-true piece shows while bit 2 of frameCounter is clear
            // and the overlay while it is set, switching every four frames.
            if (flag)
            {
                if ((frameCounter & 4) == 0)
                    return true;
            } else if ((frameCounter & 4) != 0)
                return true;
            break;

        // Kinds 4, 6 and 7 always draw the piece, and draw the overlay only on random frames, so
        // it flickers.
        case 4:
            awIndex = 4;
            awFrame = 5 + cell.mask % 2;
            if (flag)
                return true;
            if (Util.nextRandomAux(chance) == 0)
                return true;
            break;

        case 6:
            awIndex = 4;
            awFrame = 1 + cell.mask % 4;
            if (flag)
                return true;
            if (Util.nextRandomAux(chance) == 0)
                return true;
            break;

        case 7:
            awIndex = 2;
            awFrame = 16 + cell.mask % 2;
            if (flag)
                return true;
            if (Util.nextRandomAux(chance) == 0)
                return true;
            break;

        // Other kinds draw only the flag-true piece, with awIndex left unchanged.
        default:
            return flag;
        }
        return false;
    }

    /**
     * Draws one slot at position i by its shape: ground stacks before the building, the building
     * itself, then a second stack; empty kinds and zero rows draw nothing.
     */
    private void drawCellSlot(Cell cell, int i)
    {
        if (cell.kind() == -1 || cell.rows == 0)
            return;
        // Shapes 0, 3 and 5 lay total / 4 tiles first; shape 1 lays rows tiles.
        if (cell.shape == 0 || cell.shape == 1 || cell.shape == 3 || cell.shape == 5)
        {
            drawStack(i, cell.shape == 0 || cell.shape == 3 || cell.shape == 5 ? cell.total / 4 : cell.rows, true);
        }
        // Shapes 1 to 8 get a building; a positive extra overrides the height with extra / 8
        // storeys and forces the roof.
        if (cell.shape != 1 && cell.shape != 2 && cell.shape != 3 && cell.shape != 6 && cell.shape != 5 && cell.shape != 4 && cell.shape != 7 && cell.shape != 8);
        else if (cell.extra > 0)
        {
            drawCellStack(cell, i, cell.extra / 8, true);
        } else
        {
            int j1 = cell.shape != 1 ? cell.rows : cell.total / 4;
            drawCellStack(cell, i, j1, false);
        }
        // Second stack: total / 4 tiles for shapes 0, 3 and 5, rows - total / 4 for 2, 4 and 6,
        // and rows for shape 1; e.g. shape 2 with rows 5 and total 8 adds 3.
        if (cell.shape == 0 || cell.shape == 1 || cell.shape == 2 || cell.shape == 3 || cell.shape == 6 || cell.shape == 4 || cell.shape == 5)
        {
            drawStack(i, cell.shape != 0 && cell.shape != 3 && cell.shape != 5 ? cell.shape != 2 && cell.shape != 6 && cell.shape != 4 ? cell.rows : (cell.rows - cell.total / 4) : cell.total / 4, false);
        }
    }

    /**
     * Queues the 20 pedestrians; the layout shift for flagged is 40 pixels, as in drawStreet.
     */
    private void drawWalkers()
    {
        int left = 82;
        if (flagged)
            left += 40;
        for (int i = 0; i < 20; i++)
        {
            short[] walker = GameData.walkers[i];
            // A walker moves from its base plus the offset of route walker[2] towards its base
            // plus the offset of route walker[3].
            int j1 = walker[0] + routeOffsets[walker[2]][0];
            int k1 = walker[1] + routeOffsets[walker[2]][1];
            int l1 = walker[0] + routeOffsets[walker[3]][0];
            int i2 = walker[1] + routeOffsets[walker[3]][1];
            // Linear step: with routes 0 and 1 and step 3 of 6, x goes from base + 1 towards base
            // + 75 by 74 * 3 / 6 = 37; a zero walker[5] would throw ArithmeticException.
            int j2 = j1 + ((l1 - j1) * walker[4]) / walker[5];
            int det = k1 + ((i2 - k1) * walker[4]) / walker[5];
            // The vertical offset is halved for the isometric view, and the frame column comes
            // from routeBase for the route pair and stepFrames for the step modulo 8.
            fillRegion(9, left + j2, 116 + det / 2 - 10, 6, 10, 30 * routeBase[walker[2]][walker[3]] + 6 * stepFrames[walker[4] % 8], 10 * walker[7]);
        }
    }

    /**
     * Tests bit (k - 2 * viewDirection) & 7 of the mask through Util.hasFlag, so turning the view
     * by one direction shifts the props two of the eight positions; e.g. direction 1 and position
     * 0 test bit 6.
     */
    private static boolean is(int l, int k)
    {
        return Util.hasFlag(l, 1 << ((k - GameData.viewDirection - GameData.viewDirection) & 7));
    }

    /**
     * Places props from the item's five masks at eight positions around the block, offset by (i,
     * j), then adds the fixed posts and their lamps.
     */
    private void drawLayout(int i, int j, Item layout)
    {
        if (layout.maskA > 0)
        {
            if (is(layout.maskA, 0))
                fillRegion(11, i + 108, j + 75, 16, 13, 90, 32);
            if (is(layout.maskA, 1))
                fillRegion(11, i + 140, j + 61, 16, 13, 90, 32);
            if (is(layout.maskA, 6))
                fillRegion(11, i + 22, j + 62, 16, 13, 90, 32);
            if (is(layout.maskA, 7))
                fillRegion(11, i + 54, j + 78, 16, 13, 90, 32);
            if (is(layout.maskA, 2))
                fillRegion(11, i + 141, j + 41, 16, 13, 90, 32);
            if (is(layout.maskA, 3))
                fillRegion(11, i + 105, j + 18, 16, 13, 90, 32);
            if (is(layout.maskA, 4))
                fillRegion(11, i + 55, j + 19, 16, 13, 90, 32);
            if (is(layout.maskA, 5))
                fillRegion(11, i + 21, j + 37, 16, 13, 90, 32);
        }
        if (layout.maskB > 0)
        {
            if (is(layout.maskB, 0))
                fillRegion(11, i + 111, j + 72, 16, 13, 74, 32);
            if (is(layout.maskB, 1))
                fillRegion(11, i + 130, j + 61, 16, 13, 74, 32);
            if (is(layout.maskB, 6))
                fillRegion(11, i + 30, j + 59, 16, 13, 74, 32);
            if (is(layout.maskB, 7))
                fillRegion(11, i + 53, j + 71, 16, 13, 74, 32);
            if (is(layout.maskB, 2))
                fillRegion(11, i + 134, j + 39, 16, 13, 74, 32);
            if (is(layout.maskB, 3))
                fillRegion(11, i + 103, j + 24, 16, 13, 74, 32);
            if (is(layout.maskB, 4))
                fillRegion(11, i + 62, j + 23, 16, 13, 74, 32);
            if (is(layout.maskB, 5))
                fillRegion(11, i + 29, j + 39, 16, 13, 74, 32);
        }
        if (layout.maskC > 0)
        {
            if (is(layout.maskC, 0))
                fillRegion(11, i + 97, j + 62, 12, 32, 6, 0);
            if (is(layout.maskC, 1))
                fillRegion(11, i + 159, j + 32, 12, 32, 6, 0);
            if (is(layout.maskC, 6))
                fillRegion(11, i + 7, j + 33, 12, 32, 42, 0);
            if (is(layout.maskC, 7))
                fillRegion(11, i + 66, j + 62, 12, 32, 42, 0);
            if (is(layout.maskC, 2))
                fillRegion(11, i + 160, j + 21, 12, 32, 18, 0);
            if (is(layout.maskC, 3))
                fillRegion(11, i + 98, j - 10, 12, 32, 18, 0);
            if (is(layout.maskC, 4))
                fillRegion(11, i + 64 + 2, j - 10, 12, 32, 30, 0);
            if (is(layout.maskC, 5))
                fillRegion(11, i + 6, j + 21, 12, 32, 30, 0);
        }
        if (layout.maskD > 0)
        {
            if (is(layout.maskD, 1))
                fillRegion(11, i + 114, j + 37, 37, 41, 0, 32);
            if (is(layout.maskD, 7))
                fillRegion(11, i + 27, j + 37, 37, 41, 0, 32);
            if (is(layout.maskD, 3))
                fillRegion(11, i + 108, j - 5, 37, 41, 0, 32);
            if (is(layout.maskD, 5))
                fillRegion(11, i + 32, j - 5, 37, 41, 0, 32);
        }
        if (layout.maskE > 0)
        {
            if (is(layout.maskE, 0))
                fillRegion(11, i + 97, j + 62, 12, 32, 54, 0);
            if (is(layout.maskE, 1))
                fillRegion(11, i + 159, j + 32, 12, 32, 54, 0);
            if (is(layout.maskE, 6))
                fillRegion(11, i + 47, j + 33, 12, 32, 54, 0);
            if (is(layout.maskE, 7))
                fillRegion(11, i + 66, j + 62, 12, 32, 54, 0);
            if (is(layout.maskE, 2))
                fillRegion(11, i + 160, j + 21, 12, 32, 54, 0);
            if (is(layout.maskE, 3))
                fillRegion(11, i + 98, j - 10, 12, 32, 54, 0);
            if (is(layout.maskE, 4))
                fillRegion(11, i + 66, j - 10, 12, 32, 54, 0);
            if (is(layout.maskE, 5))
                fillRegion(11, i + 6, j + 21, 12, 32, 54, 0);
        }
        // Posts are queued on every street regardless of the masks; only some get lamps.
        fillRegion(11, i + 1, j + 30, 6, 29, 78, 0);
        drawLamps(0, i + 1, j + 30);
        fillRegion(11, i + 139, j + 99, 6, 29, 78, 0);
        drawLamps(0, i + 139, j + 99);
        fillRegion(11, i + 86, j + 73, 6, 29, 84, 0);
        fillRegion(11, i + 34, j + 99, 6, 29, 90, 0);
        fillRegion(11, i + 172, j + 30, 6, 29, 90, 0);
        fillRegion(11, i + 87, j + 127, 6, 29, 96, 0);
        drawLamps(3, i + 87, j + 127);
        fillRegion(11, i + 137, j - 38, 6, 29, 78, 0);
        drawLamps(0, i + 137, j - 38);
        fillRegion(11, i + 85, j - 11, 6, 29, 96, 0);
        drawLamps(3, i + 85, j - 11);
    }

    // lamps on the signal posts, depending on the current light state
    private void drawLamps(int i, int j, int k)
    {
        // Post type 0 and type 3 use opposite patterns; e.g. with lightState 1 type 0 lights the
        // top lamp at y + 2 and type 3 the bottom lamp at y + 8.
        switch (i)
        {
        case 0:
            j += 3;
            if (lightState == 2 || lightState == 1)
                queueSprite(10, j, k + 2, 2, 2, 200, 12, k + 2 + 29);
            if (lightState == 0 || lightState == 3)
                queueSprite(10, j, k + 5, 2, 2, 202, 12, k + 5 + 29);
            if (lightState == 3)
                queueSprite(10, j, k + 8, 2, 2, 204, 12, k + 8 + 29);
            break;

        case 3:
            if (lightState == 0 || lightState == 3)
                queueSprite(10, j, k + 2, 2, 2, 200, 12, k + 2 + 29);
            if (lightState == 0 || lightState == 2)
                queueSprite(10, j, k + 5, 2, 2, 202, 12, k + 5 + 29);
            if (lightState == 1)
                queueSprite(10, j, k + 8, 2, 2, 204, 12, k + 8 + 29);
            break;

        default:
            break;
        }
    }

    /**
     * Queues each of the 32 sparkles whose first value is positive, at the position in entries 1
     * and 2, with entry 4 choosing a 14-pixel frame from x 64.
     */
    private void drawSparkles()
    {
        for (int i = 0; i < 32; i++)
        {
            short[] sparkle = sparkles[i];
            if (sparkle[0] > 0)
                fillRegion(11, sparkle[1], sparkle[2], 14, 14, 64 + 14 * sparkle[4], 122);
        }
    }

    private void drawTextKey(int i, int j, int k, int l, boolean flag, int col)
    {
        drawText(getText(i), j, k, l, flag, col);
    }

    /**
     * Draws text with the bitmap font chosen by col: 16777215 and 8421504 use whiteFont, 16776960
     * uses yellowFont, and any other value uses blackFont.
     */
    private void drawText(String str, int j, int k, int l, boolean flag, int col)
    {
        String s = str.replace('\u20ac', '\u00b5');
        // Top-anchored text moves down one pixel.
        if ((l & Graphics.TOP) > 0)
            k++;
        // The shadow is a blackFont copy one pixel down and right, drawn first so the main text
        // covers it.
        if (flag)
            blackFont.drawString(graphics, s, j + 1, k + 1, l);
        if (col == 16777215 || col == 8421504)
        {
            whiteFont.drawString(graphics, s, j, k, l);
        } else if (col == 16776960)
        {
            yellowFont.drawString(graphics, s, j, k, l);
        } else
        {
            blackFont.drawString(graphics, s, j, k, l);
        }
    }

    /**
     * Draws the overlay panel for overlayMode; empty labels hide both softkeys unless mode 4 sets
     * its own.
     */
    private void drawPromptPanel()
    {
        int j = 0;
        setTopText("");
        setBottomText("");
        // Mode 1 is shifted right by popupX and mode 5 left by it; modes 2 to 4 are centred.
        switch (overlayMode)
        {
        case 1:
            j = popupX;
            break;

        case 2:
        case 3:
        case 4:
            j = 0;
            break;

        case 5:
            j = -popupX;
            break;

        default:
            break;
        }
        // Mode 4 events whose type entry is 3 get both labels; other events get only a top label.
        if (overlayMode == 4)
        {
            if (newsEvents[promptRow][3] == 3)
            {
                setTopText(getText(4));
                setBottomText(getText(3));
            } else
            {
                setTopText(getText(5));
            }
        }
        int k = panelY + lineHeight / 2;
        graphics.setColor(16777215);
        // White border, then the inner panel in the event's colour two pixels inside; both shrink
        // by promptBase at top and bottom.
        graphics.fillRoundRect(j, (panelY - 2) + promptBase, 176, panelHeight - promptBase * 2 + 4, 4, 4);
        graphics.setColor(promptColors[newsEvents[promptRow][0]]);
        graphics.fillRoundRect(j + 2, panelY + promptBase, 172, panelHeight - promptBase * 2, 4, 4);
        if (overlayMode == 1)
        {
            // Mode 1 shows only a 108 by 56 picture from image 7, the row chosen by the event's
            // first value.
            drawSprite(7, j + 34, 76, 108, 56, 0, 56 + 56 * newsEvents[promptRow][0]);
            return;
        }
        if (overlayMode == 4 || overlayMode == 5)
        {
            // Modes 4 and 5 show visibleLines of wrappedLines from promptOffset, with arrows when
            // text lies above or below.
            for (int l = 0; l < Util.min(wrappedLineCount, visibleLines); l++)
            {
                drawText(wrappedLines[l + promptOffset], j + 88, k, 17, false, 0);
                k += 2 + lineHeight;
            }
            if (promptOffset > 0)
                drawSpriteClipped(10, j + 88 - 11 + 2, k, 11, 6, 191, 14, true);
            if (promptOffset + visibleLines < wrappedLineCount)
                drawSpriteClipped(10, j + 88 + 2, k, 11, 6, 202, 14, true);
        }
    }

    /**
     * Colour of slot j of item i: the item's own colour, except a locked slot of an item owned by
     * 0 blinks between 16711680 and 0 every four frames.
     */
    private int pickColor(int i, int j)
    {
        Item item;
        Cell cell = (item = GameData.items[i]).slots[j];
        int k = GameData.colorTable[item.colorIndex][0];
        if (item.owner == 0 && cell.locked)
        {
            if ((frameCounter & 4) > 0)
                k = 16711680;
            else
                k = 0;
        }
        return k;
    }

    private int measureAndDraw(int which, String label)
    {
        int x = 8;
        int w;
        // Label panel width is text width + 2, capped at maxTextWidth.
        if ((w = whiteFont.stringWidth(label) + 2) > maxTextWidth)
        {
            w = maxTextWidth;
        }
        // Left label at x 8; the right one is flush with 8 pixels of margin, e.g. width 40 gives x
        // 128 and a returned centre of 148.
        if (which != 0)
        {
            x = 176 - (w + 8);
        }

        drawPanel(x, 208 - lineHeight + hudOffset, w, lineHeight, which == 0 ? 2993194 : 16722688);
        return x + w / 2;
    }

    /**
     * Top bar with the icon and cash of monster 0 and the week number; topBonusRamp slides the bar
     * right and lifts the icon panel by a quarter of it.
     */
    private void drawTopBar()
    {
        // The week is drawn right-aligned, anchor 24, as currentWeek + 1.
        int spriteY = 20 - topBonusRamp / 4;
        int textX = topBonusRamp + 16 + 25 + 2 + 2;
        drawPanel(topBonusRamp + 8, 8, 160, lineHeight + 2, 16711680);
        drawPanel(8, 8 - topBonusRamp / 4, 27, 25, 16711680);
        drawSpriteClipped(10, 9, spriteY - 11, 25, 23, GameData.monsters[0].colorIndex * 25, 0, true);
        drawText(formatNumber(GameData.monsters[0].cash), textX, 10, 20, true, 16777215);
        drawText(getText(129) + " " + (currentWeek + 1), topBonusRamp + 176 - 10, 10, 24, true, 16777215);
    }

    /**
     * Bottom bar for the selected item: name, a value trend icon and its owner's icon.
     */
    private void drawHud()
    {
        // Bar y is 208 - (2 * lineHeight + 18); e.g. lineHeight 10 puts it at y 170.
        int j1 = 208 - (lineHeight + 2 + 8 + lineHeight + 8);
        int j2 = j1 + lineHeight + 2;

        drawPanel(topBonusRamp + 8, j1, 160, lineHeight + 2, GameData.colorTable[selected.colorIndex][0]);

        int l2 = topBonusRamp + 176 - 35;
        int i3 = l2 + 13;
        int k2 = l2 - 22;

        drawPanel(l2, j1 - (25 - (lineHeight + 2)), 27, 25, GameData.colorTable[selected.colorIndex][0]);
        int k3;
        // Trend icon from the value's sign: positive 0, negative 1, zero 2.
        if (selected.value > 0)
        {
            k3 = 0;
        } else if (selected.value < 0)
        {
            k3 = 1;
        } else
        {
            k3 = 2;
        }

        // Owned items show the owner's 25-pixel icon; owner -1 shows a 16-pixel icon from x 301.
        if (selected.owner != -1)
            drawSpriteClipped(10, i3 - 12, j2 - 23, 25, 23, GameData.monsters[selected.owner].colorIndex * 25, 0, true);
        else
            drawSpriteClipped(10, i3 - 8, j2 - 23, 16, 23, 301, 0, true);

        drawText(fitText(getText(selected.nameId), k2 - 8), topBonusRamp + 8, j1 + 2, 20, false, selected.colorIndex != 5 ? 16777215 : 0);
        drawSpriteClipped(10, k2, (j1 + 2) - 2, 12, 12, 200 + 12 * k3, 0, true);
    }

    /**
     * Bottom bar for the slot under view when the item has slots; drawn only when screen 15 has no
     * prompt or overlay.
     */
    private void drawBadges()
    {
        int i = topBonusRamp + 176 - 22;
        int j = i - 11;
        int i1 = 208 - (lineHeight + 2 + 8 + lineHeight + 8);
        if (selected.hasSlots && slot.kind() != -1)
        {
            drawPanel(topBonusRamp + 8, i1, 160, lineHeight + 2, GameData.colorTable[selected.colorIndex][0]);
            drawText(fitText(getText(47 + slot.kind()), (j - 2) - (10 + topBonusRamp)), 10 + topBonusRamp, i1 + 2, 20, false, selected.colorIndex != 5 ? 16777215 : 0);
            if (slot.ready())
            {
                int j1;
                if (slot.score - slot.lastScore > 0)
                    j1 = 0;
                else if (slot.score - slot.lastScore < 0)
                    j1 = 1;
                else
                    j1 = 2;

                drawSpriteClipped(10, i, i1 + (lineHeight + 2) / 2 - 6, 12, 12, 200 + 12 * j1, 0, true);
            }
            // The action badge needs bit 0 of flags, a ready slot and canAct; a locked slot shows
            // its lock instead in frames where bit 5 is clear and returns before the marks.
            if ((flags & 1) > 0 && slot.ready() && canAct)
            {
                int k = i1 + (lineHeight + 2) / 2 - 6;
                if (slot.locked && (frameCounter & 32) == 0)
                {
                    drawSpriteClipped(10, j, k, 9, 13, 326, 0, true);
                    return;
                }
                drawSpriteClipped(10, j, k, 9, 13, 317, 0, true);
                // Bit 0 of marks adds a mark, raised to y + 3 when marks is 3, and marks above 1
                // add two marks side by side at y + 8.
                if ((slot.marks & 1) > 0)
                {
                    drawSpriteClipped(10, j + 2, k + (slot.marks == 3 ? 3 : 8), 6, 5, 281, 14, true);
                }
                if (slot.marks > 1)
                {
                    drawSpriteClipped(10, j + 2 - 3, k + 8, 6, 5, 281, 14, true);
                    drawSpriteClipped(10, j + 2 + 3, k + 8, 6, 5, 281, 14, true);
                }
            }
        }
    }

    private void drawPanel(int i, int j, int k, int l, int hiCol)
    {
        drawFrameRect(i, j, k, l, hiCol, 0);
    }

    // framed box; a positive barHeight fills only a top band with the colour
    private static void drawFrame(int i, int j, int k, int l, int hiCol, int barHeight)
    {
        // Grows the box 8 pixels each way, then draws nested rings inward: a rounded outer edge, a
        // rounded white ring, and black, white and black square rings; the fill area ends up 1
        // pixel outside the requested box on each side.
        i -= 8;
        k += 16;
        j -= 8;
        l += 16;
        graphics.setColor(12237498);
        graphics.fillRoundRect(i, j, k, l, 6, 6);
        i++;
        j++;
        k = k - 2;
        l -= 2;
        graphics.setColor(16777215);
        graphics.fillRoundRect(i, j, k, l, 6, 6);
        i += 3;
        j += 3;
        k = k - 6;
        l -= 6;
        graphics.setColor(0);
        graphics.fillRect(i, j, k, l);
        i++;
        j++;
        k = k - 2;
        l -= 2;
        graphics.setColor(16777215);
        graphics.fillRect(i, j, k, l);
        i++;
        j++;
        k -= 2;
        l -= 2;
        graphics.setColor(0);
        graphics.fillRect(i, j, k, l);
        i++;
        j++;
        k = k - 2;
        l -= 2;
        // With a positive barHeight the inside is white and only the top barHeight rows take
        // hiCol, which is how drawHeader gets its coloured title band.
        if (barHeight > 0)
        {
            graphics.setColor(16777215);
            graphics.fillRect(i, j, k, l);
            graphics.setColor(hiCol);
            graphics.fillRect(i, j, k, barHeight);
            return;
        }
        graphics.setColor(hiCol);
        graphics.fillRect(i, j, k, l);
    }

    private void drawFrameRect(int i, int j, int k, int l, int hiCol, int barHeight)
    {
        drawFrame(i, j, k, l, hiCol, barHeight);
    }

    /**
     * Every menu screen calls this first: prepareFrame, then the item under the cursor and its
     * slot for the current view direction, then the street is drawn behind the menu.
     */
    private void refreshSelection()
    {
        prepareFrame();
        selected = GameData.items[itemGrid[cursorRow][cursorCol]];
        slot = selected.slots[GameData.viewDirection];
        drawStreet();
    }

    /**
     * Auction lot details: name, rating or the last bid, the member items of the lot's group, and
     * the high bid.
     */
    private void drawItemInfo()
    {
        int i = drawHeader(auctionItem.colorIndex);
        int ai[] = GameData.colorTable[auctionItem.colorIndex];

        graphics.setColor(0);
        int j = drawDivider(i);
        drawText(auctionItem.label, offsetX + 88, j, 17, false, 0);
        j += 2 + lineHeight;
        if (screen == 34)
            drawRating(auctionItem.rating, offsetX + 88, j, true);
        else if (lastBidder >= 0)
            drawText(formatNumber(GameData.monsters[lastBidder].bid), offsetX + 88, j, 17, false, 0);
        j = drawDivider(j + 2 + lineHeight);
        setTopText(getText(5));
        if (screen == 34)
            setBottomTextRes(12);
        // Colour row entry 3 holds how many items the group has and entries from 4 hold their ids;
        // they go into two columns, e.g. member 3 goes to column 1, row 1, at (offsetX + 88, j +
        // 29).
        for (int k = 0; k < ai[3]; k++)
        {
            graphics.setColor(ai[0]);
            int l = offsetX + 59 + 29 * (k & 1);
            int i1 = j + 29 * (k / 2);
            graphics.fillRect(l, i1, 25, 25);
            if (GameData.items[ai[4 + k]].owner != -1)
                drawSpriteClipped(10, l, i1 + 1, 25, 23, 25 * GameData.monsters[GameData.items[ai[4 + k]].owner].colorIndex, 0, true);
        }

        // Leaves room for two rows of 29-pixel squares before the bottom divider.
        j += 58;
        graphics.setColor(0);
        int j1 = drawDivider(j);
        if (screen == 34)
            drawText(fitText(getText(131) + " " + formatNumber(highBid), textW - 18), offsetX + 88, j1, 17, false, 0);
        else if (GameData.colorTable[auctionItem.colorIndex][2] == 0)
            drawTextKey(139, offsetX + 88, j1, 17, false, 0);
        drawDivider(j1 + lineHeight);
    }

    /**
     * Bidding table: one row per active monster with icon, status and bid, then the high bid.
     */
    private void drawAuction()
    {
        int k = drawHeader(auctionItem.colorIndex);
        graphics.setColor(0);
        if (currentBidder == 0)
        {
            setTopTextRes(135);
            setBottomTextRes(164);
        }
        // Row height is 25 or 2 * lineHeight + 2, whichever is larger.
        int j = 25;
        if (25 < lineHeight * 2 + 2)
            j = lineHeight * 2 + 2;
        int l;
        // Drops rows until the rows plus the divider line fit above bottomLimit; e.g. lineHeight
        // 14 gives 30-pixel rows, and 4 rows need 137 pixels, more than 126, so 3 rows are shown.
        for (l = activeCount(); l * j + 3 + lineHeight > bottomLimit; l--);
        for (int i1 = 0; i1 < l; i1++)
        {
            int k1;
            // When all rows fit they go in monster order; otherwise they start at currentBidder so
            // the bidder stays visible.
            if (l == activeCount())
            {
                k1 = i1;
            } else
            {
                k1 = (currentBidder + i1) % 4;
            }
            Monster monster;
            if ((monster = GameData.monsters[k1]).active != 0)
            {
                if (k1 == currentBidder)
                {
                    graphics.setColor(12434877);
                    drawSelection(k);
                    drawSelection(k + lineHeight);
                }
                graphics.setColor(0);
                drawSpriteClipped(10, offsetX + leftX, k, 25, 23, 25 * monster.colorIndex, 0, true);
                String s = "";
                String s1 = "";
                if (k1 != 0)
                {
                    if (k1 == currentBidder)
                        s = getText(138);
                    else if (monster.bid == -1)
                        s = getText(137);
                    else if (monster.bid > 0)
                    {
                        s = getText(134);
                        s1 = formatNumber(monster.bid >= 0 ? monster.bid : 0);
                    }
                } else if (k1 == currentBidder)
                {
                    // While monster 0 bids, its rows switch every 64 frames between the next bid,
                    // roundDown(highBid) + roundStep(highBid), and its cash.
                    if ((frameCounter & 64) > 0)
                    {
                        s = getText(135) + " " + formatNumber(Util.roundDown(highBid) + Util.roundStep(highBid));
                        s1 = getText(136);
                    } else
                    {
                        s = getText(250);
                        s1 = formatNumber(GameData.monsters[0].cash);
                    }
                } else if (monster.bid > 0)
                {
                    s = getText(134);
                    s1 = formatNumber(Util.roundDown(monster.bid >= 0 ? monster.bid : 0));
                } else
                {
                    s = getText(137);
                }

                int i2 = offsetX + leftX + 25 + 2;
                drawText(fitText(s, offsetX + rightX - i2), i2, k + 2, 20, false, 0);
                drawText(fitText(s1, offsetX + rightX - i2), i2, k + 2 + lineHeight, 20, false, 0);
                k += j;
            }
        }

        int j1 = drawDivider(k);

        drawText(fitText(getText(165) + " " + formatNumber(highBid), textW), offsetX + 88, j1, 17, false, 0);
    }

    /**
     * Draws i + 1 stars 16 pixels apart; when centred the first one starts 15 * count / 2 to the
     * left, e.g. rating 2 starts 22 pixels left of j.
     */
    private void drawRating(int i, int j, int k, boolean flag)
    {
        int count = i + 1;
        if (flag)
            j -= 15 * count / 2;
        for (int l = 0; l < count; l++)
        {
            drawSpriteClipped(10, j, k, 15, 15, 168, 0, true);
            j += 16;
        }
    }

    /**
     * Standings: either the current mission's text and progress, or the active monsters with the
     * stat chosen by statKind and its change.
     */
    private void drawRankings()
    {
        int i = drawHeader(-1);
        // When the header is tall enough both title lines are shown; otherwise they take turns
        // every 64 frames.
        if (topH > (lineHeight + 2) * 2)
        {
            drawTextKey(147, offsetX + 88, topY + topH / 2 - 1, 33, false, 16776960);
            drawText(getText(129) + " " + currentWeek, offsetX + 88, topY + topH / 2 + 1, 17, false, 16776960);
        } else if ((frameCounter & 64) <= 0)
            drawTextKey(147, offsetX + 88, topY + topH / 2 - lineHeight / 2, 17, false, 16776960);
        else
            drawText(getText(129) + " " + currentWeek, offsetX + 88, topY + topH / 2 - lineHeight / 2, 17, false, 16776960);
        setTopText(getText(5));
        if (mission == -1)
            setBottomText(getText(13));
        graphics.setColor(0);
        int j = drawDivider(i);
        if (mission != -1)
        {
            wrapText(getText(188 + mission * 2 + 1), textW);
            for (int i1 = 0; i1 < wrappedLineCount; i1++)
            {
                drawText(wrappedLines[i1], offsetX + 88, j, 17, false, 0);
                j += lineHeight;
            }
            formatLines(getText(210), targetValue, 0, 0, 0);
            drawText(wrappedLines[0], offsetX + 88, j, 17, false, 0);
            int j1 = drawDivider(j + lineHeight);

            wrapText(buildStatusText(), textW);
            for (int k1 = 0; k1 < wrappedLineCount; k1++)
            {
                drawText(wrappedLines[k1], offsetX + 88, j1, 17, false, 0);
                j1 += lineHeight;
            }
            return;
        }
        j += 4;
        // Each row is 25 pixels even for an inactive monster, which leaves its row blank; the row
        // of monster 0 is highlighted.
        for (int k = 0; k < 1 + selectedCount; k++)
        {
            Monster monster;
            if ((monster = GameData.monsters[selectedList[k]]).active != 0)
            {
                if (selectedList[k] == 0)
                    drawSelection(j);
                drawSpriteClipped(10, offsetX + leftX, j + lineHeight / 2 - 11, 25, 23, 25 * monster.colorIndex, 0, true);

                int j2;
                int k2;
                switch (statKind)
                {
                case 0:
                    j2 = monster.cash;
                    k2 = monster.lastCash;
                    break;

                case 1:
                    j2 = monster.stat1;
                    k2 = monster.stat1Prev;
                    break;

                case 2:
                    j2 = monster.stat2;
                    k2 = monster.stat2Prev;
                    break;

                case 3:
                    j2 = monster.stat3;
                    k2 = monster.stat3Prev;
                    break;

                case 4:
                    j2 = monster.stat4;
                    k2 = monster.stat4Prev;
                    break;

                default:
                    j2 = 0;
                    k2 = 0;
                    break;
                }
                int i3;
                int j3;
                // The change colour and the trend icon both come from comparing the stat with its
                // previous value.
                if (j2 > k2)
                {
                    i3 = 0;
                    j3 = 315392;
                } else if (j2 < k2)
                {
                    i3 = 1;
                    j3 = 14877184;
                } else
                {
                    i3 = 2;
                    j3 = 216831;
                }
                int k3 = offsetX + leftX + 25 + 2;
                int l3 = k3 + charWidth * 10;
                int l2 = l3 + 12 + 2;
                // With room for value, icon and delta all three are shown; with less the icon and
                // delta take turns every 10 frames, and with least all three take turns.
                if (l2 + charWidth * 5 < rightX)
                {
                    drawText(formatNumber(j2), k3, j + 2, 20, false, 0);
                    drawSpriteClipped(10, l3, j + 2 - 2, 12, 12, 200 + 12 * i3, 0, true);
                    drawText(BaseCanvas.formatDelta(j2, k2), l2, j + 2, 20, false, j3);
                } else if (l2 < rightX)
                {
                    drawText(formatNumber(j2), k3, j + 2, 20, false, 0);
                    switch ((frameCounter / 10) % 2)
                    {
                    case 0:
                        drawSpriteClipped(10, l3, j + 2 - 2, 12, 12, 200 + 12 * i3, 0, true);
                        break;

                    case 1:
                        drawText(BaseCanvas.formatDelta(j2, k2), l3, j + 2, 20, false, j3);
                        break;

                    default:
                        break;
                    }
                } else
                {
                    switch ((frameCounter / 10) % 3)
                    {
                    case 0:
                        drawText(formatNumber(j2), k3, j + 2, 20, false, 0);
                        break;

                    case 1:
                        drawSpriteClipped(10, k3, j + 2 - 2, 12, 12, 200 + 12 * i3, 0, true);
                        break;

                    case 2:
                        drawText(BaseCanvas.formatDelta(j2, k2), k3, j + 2, 20, false, j3);
                        break;

                    default:
                        break;
                    }
                }
            }
            j += 25;
        }

        drawSelection(j);
        drawSpriteClipped(10, offsetX + leftX, j + 2 - 1, 5, 9, 213, 12, true);
        drawSpriteClipped(10, offsetX + rightX - 5, j + 2 - 1, 5, 9, 218, 12, true);
        drawText(fitText(getText(142 + statKind), textW - 14), offsetX + 88, j + 2, 17, false, 0);

        j += 18;
        drawDivider(j);
    }

    /**
     * Four rows of settings; row 2 first gets a caption line drawn above it, and row 3 only shows
     * its highlight when selected.
     */
    private void drawStatRows()
    {
        int i = drawHeader(-1);

        setTopText(getText(4));
        setBottomText(getText(7));
        graphics.setColor(0);
        int j = drawDivider(i) + 4;
        for (int k = 0; k < 4; k++)
        {
            if (k == 2)
                j += 2 + lineHeight;
            if (k == statRow)
            {
                drawSelection(j);
                // Arrows appear only while the value can still move: index above 0 or below 2,
                // amount above 5000 or below 1000000, and statValues[3] above 5 or below 50.
                if ((statRow == 0 && statIndex > 0) || (statRow == 1 && statValues[statIndex] > 5000) || (statRow == 2 && statValues[3] > 5))
                    drawSpriteClipped(10, offsetX + leftX, j + 2 - 1, 5, 9, 213, 12, true);
                if ((statRow == 0 && statIndex < 2) || (statRow == 1 && statValues[statIndex] < 1000000) || (statRow == 2 && statValues[3] < 50))
                    drawSpriteClipped(10, offsetX + rightX - 5, j + 2 - 1, 5, 9, 218, 12, true);
            }
            if (k == 0)
                drawText(fitText(getText(statNames[statIndex]), textW - 14), offsetX + 88, j + 2, 17, false, 0);
            if (k == 1)
                drawText(String.valueOf(statValues[statIndex]), offsetX + 88, j + 2, 17, false, 0);
            if (k == 2)
            {
                drawText(fitText(getText(statNames[3]), textW), offsetX + 88, (j + 2) - (2 + lineHeight), 17, false, 0);
                drawText(String.valueOf(statValues[3]), offsetX + 88, j + 2, 17, false, 0);
            }
            j += 2 + lineHeight;
        }
    }

    /**
     * Draws the portrait for an item without slots, bottom-aligned at y 150; group colour 8 uses
     * portrait 5 for ids 22 and 24 and 4 for any other id, and other items use id - 26.
     */
    private void drawLandmark()
    {
        int i = itemGrid[cursorRow][cursorCol];
        if (selected.colorIndex == 8)
        {
            if (i != 22 && i != 24)
            {
                i = 4;
            } else
            {
                i = 5;
            }
        } else
        {
            i -= 26;
        }

        int ai[] = portraitRegions[i];
        int j = 0;
        if (flagged)
        {
            j = 40;
        }
        // e.g. portrait 2 is 120 pixels tall from source y 197, so it is drawn from y 30.
        fillRegion(12, 22 + j, 150 - ai[0], 136, ai[0], 0, ai[1]);
        switch (i)
        {
        case 0:
            queueSprite(11, 111, 25, 30, 58, (frameCounter / 4 & 3) * 30, 142, 198);
            queueSprite(11, 85, 38, 30, 58, (frameCounter / 3 & 3) * 30, 142, 198);
            queueSprite(11, 50, 2, 14, 48, 64 + (frameCounter / 3 & 3) * 14, 74, 198);
            queueSprite(11, 84, -15, 14, 48, 64 + (frameCounter / 2 & 3) * 14, 74, 198);
            return;

        case 2:
            queueSprite(11, 113, 13, 10, 27, 74 + (frameCounter & 3) * 10, 47, 198);
            queueSprite(11, 51, 16, 14, 48, 64 + (frameCounter / 3 & 3) * 14, 74, 198);
            return;

        case 4:
            fillRegion(1, -20, 119, 88, 56, 0, 0);
            queueSprite(11, 46, 57, 14, 48, 64 + (frameCounter / 3 & 3) * 14, 74, 198);
            return;

        case 5:
            fillRegion(1, 111, 113, 88, 56, 88, 0);
            queueSprite(11, 119, 52, 14, 48, 64 + (frameCounter / 3 & 3) * 14, 74, 198);
            break;

        default:
            break;
        }
    }

    /**
     * Win or lose page: screen 44 uses resultStyles row 1 and any other result screen row 0; it
     * shows the goal and what was reached.
     */
    private void drawResult()
    {
        int i = drawHeader(-1);
        int ai[];
        if (screen == 44)
            ai = resultStyles[1];
        else
            ai = resultStyles[0];
        setTopText(getText(5));
        drawTextKey(ai[1], offsetX + 88, i, 17, false, ai[0]);
        i += 2 + lineHeight;
        drawSpriteClipped(10, offsetX + 88 - 12, i, 25, 23, 25 * GameData.monsters[0].colorIndex, 0, true);
        i += 23;
        drawTextKey(ai[2], offsetX + 88, i, 17, false, ai[0]);
        i += 2 + lineHeight;
        int j = drawDivider(i);

        drawText(getText(140) + ":", offsetX + 88, j, 17, false, 0);
        j += 2 + lineHeight;
        String s;
        if (mission != -1)
        {
            s = String.valueOf(mission + 1);
        } else
            switch (goalKind)
            {
            case 0:
                s = getText(166) + " " + formatNumber(goals[0]);
                break;

            case 1:
                s = getText(167) + " " + formatNumber(goals[0]);
                break;

            case 2:
                s = getText(204) + " " + formatNumber(goals[0]);
                break;

            default:
                s = "Make sales of 5000";
                break;
            }
        drawText(fitText(s, textW), offsetX + 88, j, 17, false, 0);
        j += 2 + lineHeight;
        j = drawDivider(j);

        drawText(getText(147) + ":", offsetX + 88, j, 17, false, 0);
        j += 2 + lineHeight;
        if (mission != -1)
        {
            s = buildStatusText();
        } else
            switch (goalKind)
            {
            case 0:
                s = getText(168) + " " + formatNumber(GameData.monsters[0].stat1);
                break;

            case 1:
                if (screen == 44)
                {
                    s = getText(169) + " " + formatNumber(Math.abs(GameData.monsters[0].stat1 - goals[1]));
                    break;
                }
                s = getText(170) + " " + formatNumber(Math.abs(goals[1] - GameData.monsters[0].stat1));
                break;

            case 2:
                s = getText(127) + " " + formatNumber(BaseCanvas.sumSales(0));
                break;

            default:
                s = "sales of 3000";
                break;
            }
        wrapText(s, textW);

        int lineY = j;
        for (int i2 = 0; i2 < wrappedLineCount; i2++)
        {
            drawText(wrappedLines[i2], offsetX + 88, lineY, 17, false, 0);
            lineY += lineHeight + 2;
        }
    }

    /**
     * Progress line for the current mission; missions outside 0 to 6 give an empty string.
     */
    private String buildStatusText()
    {
        String s = "";
        switch (mission)
        {
        case 0:
            s = (3 - rowStats[0]) + " " + getText(211);
            break;

        case 1:
        case 4:
            s = getText(214) + " " + (rowStats[1] > 0 ? getText(216) : getText(217)) + " " + Math.abs(rowStats[1]) + "%";
            break;

        case 2:
        case 5:
        case 6:
            s = getText(215) + " " + formatNumber(GameData.monsters[0].cash);
            break;

        case 3:
            s = getText(168) + " " + (rowStats[1] > 0 ? getText(216) : getText(217)) + " " + Math.abs(rowStats[1]) + "%";
            break;

        default:
            break;
        }
        return s;
    }

    /**
     * Four-letter name entry: charIndex picks each letter from a 40-character table whose index 0
     * is a space, and the box at cursorIndex gets arrows above and below.
     */
    private void drawCharGrid()
    {
        int i = drawHeader(-1);
        int j = i + 32;
        int k = offsetX + 88 - 32;
        drawSpriteClipped(10, k - 7, (j - 1) + 3, 5, 9, 213, 12, true);
        for (int i1 = 0; i1 < 4; i1++)
        {
            if (i1 == cursorIndex)
            {
                drawSpriteClipped(10, k + 1, j - 8, 11, 6, 191, 14, true);
                drawSpriteClipped(10, k + 1, j + 15, 11, 6, 202, 14, true);
            }
            graphics.drawRect(k, j, 12, 12);
            drawText(String.valueOf(" ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!?".charAt(charIndex[i1])), k + 2 + 4, j + 3, 17, false, 0);
            k += 16;
        }

        drawSpriteClipped(10, k, (j - 1) + 3, 5, 9, 218, 12, true);
        setTopText(getText(5));
    }

    /**
     * Five score rows of name and score; the label shown depends on menuMode.
     */
    private void drawScores()
    {
        int i = drawHeader(-1);
        for (int j = 0; j < 5; j++)
        {
            drawText((j + 1) + ".  " + playerNames[j], offsetX + 32, i, 20, false, 0);
            drawText(String.valueOf(scoreTable[j]), offsetX + 88, i, 20, false, 0);
            i += 2 + lineHeight;
        }

        if (menuMode == 7)
        {
            setBottomText(getText(7));
        } else
        {
            setTopText(getText(5));
        }
    }

    /**
     * Clears to black, draws the language list, and puts the highlighted language's entry as the
     * top label.
     */
    private void drawLanguages()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        drawList();
        setTopText(languageStrings[localeKeys[Menu.cursor + Menu.offset]][1]);
    }

    /**
     * Queues the four cars, converting grid positions to the isometric screen.
     */
    private void drawCars()
    {
        for (int i = 0; i < 4; i++)
        {
            short[] car = cars[i];
            // World position is 164 per tile plus the in-tile offset plus 15, then shifted by 230
            // and scaled by 0.8; e.g. tile (1, 1) with zero offsets gives -51, scaled to -40.
            int j = 164 * car[0] + car[2] + 15;
            int k = 164 * car[1] + car[3] + 15;
            int l = j - 230;
            int i1 = k - 230;
            j = (l * 800) / 1000;
            k = (i1 * 800) / 1000;
            // Isometric projection: x = (j - k) + 75 and y = (j + k) / 2 + 75, so the car above
            // lands at (75, 35).
            int j1 = (k + j) / 2;
            fillRegion(8, (j - k) + 75, j1 + 75, 44, 33, 44 * carFrames[0][car[4]], 33 * car[7]);
        }
    }

    // queues a region whose depth is its bottom edge
    private void fillRegion(int setIdx, int x, int y, int w, int h, int sx, int sy)
    {
        // A region whose bottom is lower on the screen draws later, in front of higher ones.
        queueSprite(setIdx, x, y, w, h, sx, sy, y + h);
    }

    // queues an image region for depth-sorted drawing; off-screen regions are skipped
    private void queueSprite(int setIdx, int x, int y, int w, int h, int sx, int sy, int depth)
    {
        // Regions wholly outside the 176 by 208 canvas are dropped before taking a slot.
        if (x > 176)
            return;
        if (y > 208)
            return;
        if (x + w < 0)
            return;
        if (y + h < 0)
            return;
        // Once 199 entries are queued, further regions are ignored until the next flush; values
        // are stored as shorts.
        if (queueCount < 199)
        {
            short[] entry = drawQueue[queueCount++];
            entry[0] = (short) setIdx;
            entry[1] = (short) x;
            entry[2] = (short) y;
            entry[3] = (short) w;
            entry[4] = (short) h;
            entry[5] = (short) sx;
            entry[6] = (short) sy;
            entry[7] = (short) depth;
        }
    }

    // draws the queued regions from the lowest depth upwards; image ids from 4096 are mirrored
    private void flushDrawQueue()
    {
        // Selection sort: each pass scans the whole queue for the unused entry of lowest depth, so
        // the cost grows with the square of queueCount.
        int i = 0;
        if (queueCount > queuePeak)
            queuePeak = queueCount;
        for (int j = 0; j < queueCount; j++)
        {
            // Only depths below 1000 can be picked; with equal depths the first queued wins,
            // because the test is strictly less than.
            short lowest = 1000;
            for (int k = 0; k < queueCount; k++)
            {
                short[] entry = drawQueue[k];
                if (entry[0] != -1 && entry[7] < lowest)
                {
                    lowest = entry[7];
                    i = k;
                }
            }

            short[] next = drawQueue[i];
            if (next[0] != -1)
            {
                try
                {
                    graphics.setClip(0, 0, 176, 208);
                    // Ids from 4096 draw the image 4096 lower, mirrored; any exception from
                    // drawRegion is ignored so one bad region does not stop the frame.
                    if (next[0] >= 4096)
                    {
                        if (images[next[0] - 4096] != null && next[1] < 176)
                            graphics.drawRegion(images[next[0] - 4096], next[5], next[6], next[3], next[4], Sprite.TRANS_MIRROR, next[1], next[2], 20);
                    } else if (images[next[0]] != null && next[1] < 176)
                    {
                        graphics.drawRegion(images[next[0]], next[5], next[6], next[3], next[4], Sprite.TRANS_NONE, next[1], next[2], 20);
                    }
                }
                catch (Exception exception) { }
                // Marks the entry used; when no entry was picked, the index still points at a used
                // one, so the pass draws nothing.
                next[0] = -1;
            }
        }

        graphics.setClip(0, 0, 176, 208);
        queueCount = 0;
    }

    // text wider than lineWidth scrolls through a window of visible characters
    private String fitText(String word, int lineWidth)
    {
        // Scroll position advances once every four ticks.
        int t = tickCounter / 4;
        int width;
        if ((width = whiteFont.stringWidth(word)) <= lineWidth)
        {
            return word;
        }
        // k1 is how many average characters fit; a word no longer than that but still too wide is
        // returned whole.
        int k1 = lineWidth / charWidth;
        int l1;
        int k2;
        if (word.length() <= k1)
        {
            l1 = 0;
            k2 = word.length();
        } else
        {
            // Start cycles over length - k1 + 8 steps and clamps at both ends, pausing first; e.g.
            // 20 characters with k1 12 stays at 0 for 5 steps, moves up to 8 and holds there for
            // 4.
            l1 = t % (word.length() - k1 + 4 + 4);
            l1 -= 4;
            if (l1 < 0)
                l1 = 0;
            if ((k2 = l1 + k1) > word.length())
            {
                l1 = (k2 = word.length()) - k1;
            }
        }
        return word.substring(l1, k2);
    }

    /**
     * Rows that fit under the header, e.g. (126 - 14) / 12 = 9 rows of 12 pixels.
     */
    private void setRowCount(int i)
    {
        visibleCount = (bottomLimit - 14) / i;
    }

    /**
     * Fills the highlight band textW wide and one line tall, then sets colour 0 for the text drawn
     * over it.
     */
    private void drawSelection(int i)
    {
        graphics.setColor(12434877);
        graphics.fillRect(offsetX + 88 - textW / 2, i, textW, lineHeight);
        graphics.setColor(0);
    }

    /**
     * Triangle of six lines, each two pixels wider than the last, from 2 to 12; direction 0 points
     * up from y i, any other points down within the six rows below i.
     */
    private void drawArrow(int i, int j)
    {
        int k = offsetX + 88;
        int l = offsetX + 88 + 1;
        graphics.setColor(0);
        if (j == 0)
        {
            for (int i1 = 0; i1 < 6; i1++)
            {
                graphics.drawLine(k, i, l, i);
                k--;
                l++;
                i++;
            }
        } else
        {
            i += 6;
            for (int i1 = 0; i1 < 6; i1++)
            {
                graphics.drawLine(k, i, l, i);
                k--;
                l++;
                i--;
            }
        }
    }

    /**
     * Price of kind k raised by j percent, computed in hundredths; e.g. price 5 with j 30 gives
     * 650, shown as "6.50", and a total of 505 gives "5.05", while 10 or more drops the decimals.
     */
    private static String formatPrice(int j, int k)
    {
        int total;
        int whole = (total = (100 + j) * GameData.kinds[k].price) / 100;
        int i = total % 100;
        if (whole >= 10)
            return String.valueOf(whole);
        if (i >= 10)
            return whole + "." + i;
        if (i > 0)
            return whole + ".0" + i;
        return whole + ".00";
    }
}
