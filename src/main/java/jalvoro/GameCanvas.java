/*
 * Runs the game's main loop on its own thread at about eight ticks per second. On each tick it
 * shifts the key history, increments tickCount and forces a repaint. paint first advances logic
 * with updateScene and then draws with renderScene, and both switch on the shared static
 * sceneState. Scenes cover a startup intro, a title menu with help and settings pages (the inner
 * MenuScreen), a typewriter story screen, gameplay delegated to World, a pause menu, scripted
 * cutscenes driven by updateScript, and paged dialogs set up by loadDialog. Key events only record
 * a pending code, which scenes read from keyHistory[0] on the loop thread and consume by clearing
 * pendingKey.
 */
package jalvoro;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so startThread can run the loop in run; the loop stops once renderScene sees
 * sceneState 2 and clears running.
 */
public class GameCanvas extends FullCanvas implements Runnable, ImageLoader {

    /**
     * Read by run on every pass; cleared only in renderScene's state 2, after which run calls
     * GameMIDlet.exit.
     */
    private boolean running;



    //////////
    //输入
    //////////
    public static final byte KEY_UP = '2';
    /**
     * Digit keys report their character code, so these constants match raw digit presses directly;
     * keyPressed maps arrow and fire key codes onto them.
     */
    public static final byte KEY_DOWN = '8';
    public static final byte KEY_LEFT = '4';
    public static final byte KEY_RIGHT = '6';
    public static final byte KEY5 = '5';
    public static final byte KEY9 = '9';
    /**
     * KEY_SELECT and KEY_BACK are codes no digit key produces; keyPressed assigns them to the soft
     * keys.
     */
    public static final byte KEY_SELECT = 11;
    public static final byte KEY_BACK = 12;
    /**
     * Shared by scenes 8, 126 and 127: while set, those scenes react only to the two soft keys and
     * their painters show the paused labels.
     */
    public static boolean paused = false;
    /**
     * Incremented once per pass in run; the intro compares it with exact values, and loadDialog
     * rewrites it.
     */
    public static int tickCount;           // 帧计数(每帧至少125ms)
    public byte frameIndex;
    long lastTime;
    /**
     * Written by keyPressed on the event thread; updateKeys copies it into keyHistory[0] each
     * tick, and handlers set it to 0 so one press is acted on only once.
     */
    public static byte pendingKey;
    /**
     * 按键历史：keyHistory[0]为本帧按键，keyHistory[i]为i帧前的按键
     */
    public static byte[] keyHistory = new byte[5];
    /**
     * Holds the tickCount at the last release, or -1 while a key is held down; updateKeys drops
     * pendingKey when this matches the current tick.
     */
    public static int releaseTick;

    //////////
    //场景
    //////////
    public static byte maxStage = -1;
    /**
     * Scene codes as used below: 0 first load, 1 intro, 2 quit, 3 title, 4 help/about, 5 settings,
     * 7 loading, 8 gameplay, 9 return to title, 10 world only, 123 trial end, 124 story, 125 pause
     * menu, 126 cutscene, 127 dialog.
     */
    public static byte sceneState = 0;
    /**
     * Scene that loadDialog replaces with 127 and advanceText restores when the dialog ends;
     * renderScene also checks it to decide whether a dialog sits over a cutscene.
     */
    public static byte prevState;
    /**
     * Scene the pause menu returns to when its first item is chosen.
     */
    public static byte returnState;

    //////////
    //剧本
    //////////
    public static byte scriptStep;

    //////////
    //文本
    //////////
    public static byte mode = -1;
    /**
     * Used both for painting and for measuring in the wrap methods, so wrapped widths match what
     * is drawn.
     */
    public static Font font = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    public static byte textState;
    /**
     * Wrapped story text for scene 124, filled by activateItem.
     */
    public String[] lines;
    /**
     * Number of story characters revealed so far; scene 124 adds one per tick.
     */
    public int textOffset = 0; // 文字滚动偏移量
    public int cursor = 0; // 选项光标索引
    public MenuScreen menu;
    public World world;
    /**
     * Row of storyTexts being shown; advanceText also uses it to pick the next script step.
     */
    public static byte dialogIndex;
    /**
     * Current page; each page is two consecutive entries of pageTexts.
     */
    public static int textIndex;
    /**
     * Wrapped lines of the current dialog, two per page; 80 lines give 40 pages, matching the
     * length of speakers.
     */
    public static String[] pageTexts = new String[80];
    //说话者头像索引
    public static byte[] speakers = new byte[40];
    /**
     * Counts pages rather than wrapped lines: loadDialog adds one for every second line.
     */
    public static byte lineCount;                      // 当前文本总对话数
    /**
     * Extra centered line drawn above the dialog box; loadDialog sets it only for dialogs 2 and 3.
     */
    public static String message;

    /**
     * Animated sheet drawn on the intro and title; recreated when returning to the title and set
     * to null when the story starts.
     */
    public SpriteSheet sprite;
    /**
     * Each row is one dialog, addressed by loadDialog's index, and each string is one utterance.
     */
    public static final String[][] storyTexts = {
            {
                    "你来这干吗！快给我滚回去！",
                    "哦？您怎么来了，呵……",
                    "我不回去。",
                    "你说什么！？",
                    "既然来了，可不会这么快回去。贤者之石我会找到的。",
                    "你怎么会知道这事情？！",
                    "你说电话声音太大，我听到而已。",
                    "……你…",
                    "知道了，知道了。您老就回家等我消息吧！",
                    "呵，想不到塔下面竟然是个教堂……"

            }, {
            "这里还真是别有洞天好像很危险的样子，要当心了…"

    }, {
            "嗯？这东西好像缺了哪部分似的？总之先留着吧。"

    }, {
            "呵，看起来像是之前那个东西的另外一部分，那么这样就完整了。"

    }, {
            "应该差了些什么…"

    }, {
            "哦，原来是这样…"

    }, {
            "……有陷阱？"

    }, {
            "哼……墨菲斯特，我们又再见了。"

    }, {
            "？你是谁？",
            "你怎么还像以前那么愚蠢。"

    }, {
            "不过现在看来，人类的肉体让你变的更加愚蠢了。",
            "你到底是谁？",

            "被命运捉弄的人啊……我想我有必要指导一下你这个被人类欺骗的魔神。你有想过自己的命运吗？你有思索过这些吗？就和我，和人类一样。",
            "我不明白你的意思，动手吧！"
    }, {
            "别那么冲动，老朋友。说不定，我们还会再见的。",
            "给你这个吧，你应该会记得些东西…"
    }, {
            "好像力量有点不同了，还不知道作用如何，正好可以用那些东西试试…"
    }};
    /**
     * speakerIndexes[d][i] is the iconImages portrait for storyTexts[d][i]; each row has the same
     * length as the matching storyTexts row.
     */
    public static final byte[][] speakerIndexes = {
            {1, 0, 0, 1, 0, 1, 0, 1, 0, 0},
            {0},
            {0},
            {0},
            {0},
            {0},
            {0},
            {2},
            {0, 2},
            {2, 0, 2, 0},
            {2, 2},
            {0}
    };
    /**
     * Indexed by dialog; when that dialog ends, maxStage is raised to this value, and -1 entries
     * never raise it because maxStage starts at -1.
     */
    public static final byte[] stageLevels = {0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};


    //////////
    //UI
    //////////
    public static final short screenWidth = 176;
    public static final short screenHeight = 208;

    private Image iconImage;

    /**
     * [0] is a strip of 16-pixel rows for the title selector and is later swapped for the story
     * image; [1] holds the two side icons used by drawSelector.
     */
    private Image[] menuImages = new Image[2]; // 菜单
    /**
     * As drawHud uses them: 0 the frame, 1 the hp bar, 2 the energy bar, 3 to 5 the ability icons.
     */
    private Image[] hudImages;

    /**
     * Eight border pieces on an 8-pixel grid, as drawFrame indexes them: corners 0, 2, 5 and 7,
     * top and bottom edges 1 and 6, left and right edges 3 and 4.
     */
    private Image[] tileImages; // 框架
    private Image[] iconImages; // 说话者头像
    public int highlightColor = 0xBFE716;
    public int textColor = 0xFFF4F4;
    public int bgColor = 0x5F80;

    public static Image bgImage;
    /**
     * Marker drawn during script step 12 at world x 910, the spot that step walks the player
     * toward.
     */
    public static Image pointerImage;
    /**
     * Set at the start of every paint; the draw helpers go through it, so they only work while
     * paint is running.
     */
    public static Graphics graphics;
    /**
     * Anchor combinations filled by initPaintFlags, in rows of top, vertical center and bottom,
     * each with left, horizontal center and right.
     */
    public static int[] paintFlags = new int[9];

    /**
     * Order matters here: initPaintFlags creates menu, so it must run before menu.menuIndex is
     * set.
     */
    public GameCanvas() {
        if (tileImages == null) {
            tileImages = loadImages("/res/tool.rar");
        }
        if (iconImages == null) {
            iconImages = loadImages("/res/ni.rar");
        }
        hudImages = loadImages("/res/no.rar");
        paused = false;
        initPaintFlags();
        menu.menuIndex = 0;
        sceneState = 0;
        // The loop starts before sprite is assigned; scene 0 and the intro before tick 41 do not
        // read sprite.
        startThread();
        sprite = new SpriteSheet(this);
        sprite.load("/res/Glo");
        GameCanvas.bgImage = loadImage("/res/NO.png");
        GameCanvas.pointerImage = loadImage("/res/f.png");
    }

    /**
     * Sets running before the thread exists, so run does not see false and exit at once.
     */
    public void startThread() {
        running = true;
        new Thread(this).start();
    }

    //////////
    //场景与剧本
    //////////

    public static void loadDialog(int s) {//载入对话
        // Wraps every utterance into an even number of 136-pixel lines, so a page never holds
        // lines from two speakers, and stores one speaker per even line. For example, utterances
        // wrapping to 3 and 1 lines are padded to 4 and 2, which gives 3 pages.
        dialogIndex = (byte) s;
        int c = 0;
        lineCount = 0;
        String[] tmpStrings;
        for (int i = 0; i < storyTexts[dialogIndex].length; i++) {
            // 136 pixels fits the text column, which starts at x 36 beside the portrait drawn at x
            // 4.
            tmpStrings = wrapTextEven(storyTexts[dialogIndex][i], 136);
            for (int j = 0; j < tmpStrings.length; j++) {
                pageTexts[c] = tmpStrings[j];
                if (j % 2 == 0) {
                    speakers[lineCount] = speakerIndexes[dialogIndex][i];
                    lineCount++;
                }
                c++;
            }
        }
        textIndex = 0; //对话索引

        // Saved so advanceText can return to the scene that opened the dialog.
        prevState = sceneState; //储存主state
        // Rounds tickCount down to a multiple of 8 and adds 1; for example, 45 becomes 40 and then
        // 41.
        tickCount >>= 3;
        tickCount = (tickCount << 3) + 1;
        sceneState = 127; //使主state跳到对话态
        // Drops the key that triggered the dialog, so it does not also turn the first page.
        pendingKey = 0;
        message = null;
        if (dialogIndex == 2 || dialogIndex == 3) {
            message = "得到一颗灵魂宝石";
        }
    }

    private void advanceText() {//只在对话场景执行
        // Runs on KEY5 in scene 127. After the last page it raises maxStage, restores prevState
        // and sets the scriptStep that updateScript resumes from.
        textIndex++;
        if (textIndex == lineCount) {
            if (maxStage < stageLevels[dialogIndex]) {
                maxStage = stageLevels[dialogIndex];
            }
            sceneState = prevState;//返回

            // Dialog 6 brings the stranger in 38 pixels right of the player, in state 1; script
            // step 2 then plays its animation.
            if (dialogIndex == 6) {
                scriptStep = 2;
                world.strangerX = world.playerX + 38;
                world.strangerY = world.playerY;
                world.stranger.state = 1;
                world.stranger.subFrame = 0;
            } else if (dialogIndex == 7) {
                scriptStep = 3;
            } else if (dialogIndex == 8) {
                scriptStep = 5;
                world.stranger.state = 9;
                world.stranger.subFrame = 0;
            } else if (dialogIndex == 9) {
                scriptStep = 7;
                world.stranger.state = 9;
                world.stranger.subFrame = 0;
            } else if (dialogIndex == 10) {
                scriptStep = 9;
                world.stranger.state = 7;
                world.stranger.subFrame = 0;
            } else if (dialogIndex == 11) {
                scriptStep = 11;
            } else if ((dialogIndex == 4 || dialogIndex == 3) && 72 <= world.playerY && world.playerY <= 96) {
                world.spawnAt(17, world.scrollX, world.scrollY);
            }
        }
        // Consumes the KEY5 that turned the page.
        pendingKey = 0;
    }

    //////////
    //界面
    //////////

    private void drawDialogBox() {//底边绘制
        // Fills the 44-pixel strip from y 164 to the bottom, frames it, then draws the speaker
        // portrait and the two lines of page textIndex, taken from pageTexts at 2*textIndex and
        // 2*textIndex+1.
        graphics.setColor(bgColor);
        graphics.fillRect(0, 164, GameCanvas.screenWidth, 44);
        drawFrame(0, 164, screenWidth, 44);
        graphics.setColor(textColor);

        graphics.drawImage(iconImages[speakers[textIndex]], 4, 170, paintFlags[0]);
        graphics.drawString(pageTexts[textIndex << 1], 36, 166, paintFlags[0]);
        graphics.drawString(pageTexts[(textIndex << 1) + 1], 36, 186, paintFlags[0]);
        if (message != null)
            graphics.drawString(message, screenWidth >> 1, 104, paintFlags[1]);
    }

    /**
     * Edge pieces are placed every 8 pixels from offset 8 up to the last step short of the far
     * side, and corners go on last. Right and bottom pieces use RIGHT and BOTTOM anchors so they
     * sit inside x+width and y+height. For width 176, one is 22, which is exact, so it becomes 21
     * and top tiles sit at x+8 through x+160.
     */
    private void drawFrame(int x, int y, int width, int height) {
        int one = width >> 3;//即单位数
        if (one << 3 == width) {
            one--;
        }
        for (int i = 1; i < one; i++) {//上下边
            graphics.drawImage(tileImages[1], x + (i << 3), y, paintFlags[0]);
            graphics.drawImage(tileImages[6], x + (i << 3), y + height, paintFlags[6]);
        }
        // With height 44, one is 5 and 44 is not a multiple of 8, so side tiles go at y+8 through
        // y+32.
        one = height >> 3;
        if (one << 3 == height) {
            one--;
        }
        for (int i = 1; i < one; i++) {//左右边
            graphics.drawImage(tileImages[3], x, y + (i << 3), paintFlags[0]);
            graphics.drawImage(tileImages[4], x + width, y + (i << 3), paintFlags[2]);
        }
        graphics.drawImage(tileImages[0], x, y, paintFlags[0]);
        graphics.drawImage(tileImages[2], x + width, y, paintFlags[2]);
        graphics.drawImage(tileImages[5], x, y + height, paintFlags[6]);
        graphics.drawImage(tileImages[7], x + width, y + height, paintFlags[8]);
    }

    /**
     * Greedy pixel wrap: widths of characters before charIndex accumulate, and a line is cut when
     * it still fits but the next character would push it past width. The remainder is emitted when
     * charIndex reaches the end. An empty string returns an empty array, and the buffer gets
     * stringWidth/width+5 slots as headroom.
     */
    public static String[] wrapText(String text, int width) {
        int totalLength = text.length();
        String[] buffer = new String[font.stringWidth(text) / width + 5];
        int currentLineWidth = 0;
        int lineCount = 0;
        int segmentStart = 0;
        int charIndex = 0;
        while (true) {
            if (charIndex == totalLength) {
                break;
            }
            charIndex++;
            if (charIndex == totalLength) {
                buffer[lineCount] = text.substring(segmentStart, charIndex);
                lineCount++;
                break;
            }
            currentLineWidth += GameCanvas.font.charWidth(text.charAt(charIndex - 1));
            // If every glyph were 12 pixels wide with width 136, eleven characters make 132
            // pixels, the twelfth would make 144, so the cut falls after eleven characters.
            if (currentLineWidth <= width && currentLineWidth + GameCanvas.font.charWidth(text.charAt(charIndex)) > width) {
                //下一个字符放不下时换行
                buffer[lineCount] = text.substring(segmentStart, charIndex);
                segmentStart = charIndex;
                currentLineWidth = 0;
                lineCount++;
            }
        }

        // Copies only the filled slots, so the result length equals the line count.
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            result[i] = buffer[i];
        }
        return result;
    }

    /**
     * Same greedy wrap as wrapText, then padded with an empty line when the count is odd so
     * loadDialog's two-line pages stay within one utterance; 3 lines become 4. An empty string
     * yields no lines and so adds no page.
     */
    public static String[] wrapTextEven(String text, int width) {
        int totalLength = text.length();
        String[] buffer = new String[font.stringWidth(text) / width + 5];
        int lineWidthAccum = 0;
        int lineCount = 0;
        int startIdx = 0;
        int charIdx = 0;
        while (true) {
            if (charIdx == totalLength) {
                break;
            }
            charIdx++;
            if (charIdx == totalLength) {
                buffer[lineCount] = text.substring(startIdx, charIdx);
                lineCount++;
                break;
            }
            lineWidthAccum += font.charWidth(text.charAt(charIdx - 1));
            if (lineWidthAccum <= width && lineWidthAccum + font.charWidth(text.charAt(charIdx)) > width) {
                buffer[lineCount] = text.substring(startIdx, charIdx);
                startIdx = charIdx;
                lineWidthAccum = 0;
                lineCount++;
            }
        }

        String[] result;
        if (lineCount % 2 == 1) {
            result = new String[lineCount + 1];
            for (int i = 0; i < lineCount; i++) {
                result[i] = buffer[i];
            }
            result[lineCount] = "";
        } else {
            result = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                result[i] = buffer[i];
            }
        }

        return result;
    }


    /**
     * Besides the anchor table, it creates the MenuScreen and resets sceneState to 0, which the
     * constructor relies on before touching menu.
     */
    private void initPaintFlags() {
        paintFlags[0] = Graphics.TOP | Graphics.LEFT;
        paintFlags[1] = Graphics.TOP | Graphics.HCENTER;
        paintFlags[2] = Graphics.TOP | Graphics.RIGHT;
        paintFlags[3] = Graphics.VCENTER | Graphics.LEFT;
        paintFlags[4] = Graphics.VCENTER | Graphics.HCENTER;
        paintFlags[5] = Graphics.VCENTER | Graphics.RIGHT;

        paintFlags[6] = Graphics.BOTTOM | Graphics.LEFT;
        paintFlags[7] = Graphics.BOTTOM | Graphics.HCENTER;
        paintFlags[8] = Graphics.BOTTOM | Graphics.RIGHT;
        menu = new MenuScreen();
        sceneState = 0;
    }

    //////////
    //输入
    //////////
    protected void keyReleased(int keyCode) {
        // Only the tick is kept; updateKeys compares it with tickCount to clear the pending key at
        // the end of this tick.
        releaseTick = tickCount;
    }

    /**
     * Negative arrow, fire and soft key codes are mapped by assigning the constant and falling
     * through to its case; any other code is stored unchanged as a byte. Setting releaseTick to -1
     * marks the key as held.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
                keyCode = KEY_SELECT;
            case KEY_SELECT:
                break;
            case -5:
                keyCode = KEY5;
            case KEY5:
                break;
            case -1:
                keyCode = KEY_UP;
            case KEY_UP:
                break;
            case -2:
                keyCode = KEY_DOWN;
            case KEY_DOWN:
                break;
            case -3:
                keyCode = KEY_LEFT;
            case KEY_LEFT:
                break;
            case -4:
                keyCode = KEY_RIGHT;
            case KEY_RIGHT:
                break;
            case -7:
                keyCode = KEY_BACK;
                break;
        }
        pendingKey = (byte) keyCode;
        releaseTick = -1;
    }

    /**
     * Game logic runs inside paint: updateScene changes state first and renderScene then draws the
     * resulting state within the same call.
     */
    protected void paint(Graphics g) {
        graphics = g;
        graphics.setFont(font);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        updateScene();
        renderScene();
        graphics.drawLine(0, 208, 176, 208);
        graphics.drawLine(176, 0, 176, 208);
    }


    /**
     * Moves each history slot one tick older, then copies pendingKey into slot 0. If the key was
     * released during the tick just ended, pendingKey is cleared after the copy, so even a quick
     * tap is seen for one tick. While a key is held, its code repeats in slot 0 every tick unless
     * a handler clears pendingKey.
     */
    private void updateKeys() {
        for (int i = 4; i != 0; i--) {
            keyHistory[i] = keyHistory[i - 1];//按键历史后移
        }

        if (releaseTick == tickCount) {
            if (keyHistory[0] != pendingKey) {
                keyHistory[0] = pendingKey;
            }
            pendingKey = 0;
        } else {
            keyHistory[0] = pendingKey;
        }
    }

    /**
     * Per-tick logic by scene; states 0, 2, 7 and 10 have no case here and do their work in
     * renderScene.
     */
    public void updateScene() {
        switch (sceneState) {
            case 1: {
                menu.updateIntro();

                // The world is built at tick 41, one tick before updateIntro moves to the title at
                // tick 42.
                if (tickCount == 41) {
                    world = new World(screenWidth, screenHeight, this);
                }
            }
            break;//屏幕过渡
            case 3: {
                menu.handleKeys();
            }
            break;//封面
            case 4: {
                menu.handleMenuNav();
            }
            break;//帮助
            case 5: {
                menu.handleSettingsKey();
            }
            break;//设置
            case 8: {
                // SELECT resumes when paused and otherwise opens pause menu 125, remembering this
                // scene; BACK only pauses.
                if (keyHistory[0] == KEY_SELECT) {
                    if (paused) {
                        paused = false;
                    } else {
                        returnState = sceneState;
                        sceneState = 125;
                        cursor = 0;
                    }
                    pendingKey = 0;
                } else if (keyHistory[0] == KEY_BACK) {
                    if (!paused) {
                        paused = true;
                    }
                    pendingKey = 0;
                } else if (!paused) {//游戏
                    // KEY9 cycles abilityIndex through 1..abilityLevel; at level 3 it goes 1, 2,
                    // 3, 1, at level 1 it stays 1, and any other level sets 0.
                    if (keyHistory[0] == KEY9) {
                        if (world.abilityLevel == 1) {
                            world.abilityIndex = 1;
                        } else if (world.abilityLevel == 2) {
                            if (world.abilityIndex == 1) {
                                world.abilityIndex = 2;
                            } else {
                                world.abilityIndex = 1;
                            }
                        } else if (world.abilityLevel == 3) {
                            if (world.abilityIndex == 1) {
                                world.abilityIndex = 2;
                            } else if (world.abilityIndex == 2) {
                                world.abilityIndex = 3;
                            } else {
                                world.abilityIndex = 1;
                            }
                        } else {
                            world.abilityIndex = 0;
                        }
                        pendingKey = 0;
                    } else {
                        // The world advances only when unpaused and the key was not KEY9, so
                        // switching ability costs that tick's step.
                        world.step();
                    }
                }
            }
            break;//游戏
            case 9: {
                // Returns to the title after five ticks; exitTimer is zeroed there and then
                // incremented below, so it leaves at 1.
                if (world.exitTimer >= 5) {
                    pendingKey = 0;
                    sceneState = 3;
                    world.exitTimer = 0;
                    sprite = new SpriteSheet(this);
                    sprite.load("/res/Glo");
                    menuImages[0] = loadImage("/res/menu.png");
                    menuImages[1] = loadImage("/res/menu1.png");
                }
                world.exitTimer++;
            }
            break;//屏幕过渡
            case 123: {
                // Trial end screen: SELECT moves to state 2, which stops the loop.
                if (keyHistory[0] == KEY_SELECT) {
                    sceneState = 2;
                    pendingKey = 0;
                }
            }
            break;
            case 124: {
                // One more story character per tick; after 88 ticks, or on SELECT, the story image
                // is released and world.reset is called.
                textOffset++;
                if (textOffset >= 88 || keyHistory[0] == KEY_SELECT) {
                    textState = 0;
                    menuImages[0] = null; // 销毁资源
                    world.reset();
                    pendingKey = 0;
                }
            }
            break;
            case 125: {
                // The cursor is clamped to 0..2 without wrapping. SELECT or KEY5 then picks: 0
                // returns to returnState, 1 reloads the title assets and goes to scene 3, and 2
                // quits through state 2.
                if (keyHistory[0] == KEY_UP) {
                    cursor--;
                    if (cursor == -1)
                        cursor = 0;
                    pendingKey = 0;
                } else if (keyHistory[0] == KEY_DOWN) {
                    cursor++;
                    if (cursor == 3)
                        cursor = 2;
                    pendingKey = 0;
                } else if (keyHistory[0] == KEY_SELECT || keyHistory[0] == KEY5) {
                    if (cursor == 0) {
                        sceneState = returnState;
                    } else if (cursor == 1) {
                        sprite = new SpriteSheet(this);
                        sprite.load("/res/Glo");
                        sceneState = 3;
                        menuImages[0] = loadImage("/res/menu.png");
                        menuImages[1] = loadImage("/res/menu1.png");
                    } else {
                        sceneState = 2;
                    }
                    pendingKey = 0;
                }
            }
            break;//菜单
            case 126: {
                if (keyHistory[0] == KEY_SELECT) {
                    if (paused) {
                        paused = false;
                    } else {
                        returnState = sceneState;
                        sceneState = 125;
                        cursor = 0;
                    }
                    pendingKey = 0;
                } else if (keyHistory[0] == KEY_BACK) {
                    if (!paused) {
                        paused = true;
                    }
                    pendingKey = 0;
                } else if (!paused) {
                    // The script only advances while unpaused, so pausing freezes the cutscene
                    // exactly where it is.
                    updateScript();
                }
            }
            break;//过场动画
            case 127: {
                if (keyHistory[0] == KEY_SELECT) {
                    if (paused) {
                        paused = false;
                    } else {
                        returnState = sceneState;
                        sceneState = 125;
                        cursor = 0;
                    }
                    pendingKey = 0;
                } else if (keyHistory[0] == KEY_BACK) {
                    if (!paused) {
                        paused = true;
                    }
                    pendingKey = 0;
                } else if (!paused) {
                    // In both branches only KEY5 turns the page; other keys leave the dialog
                    // waiting.
                    if (prevState != 126) {
                        if (keyHistory[0] == KEY5) {
                            advanceText();//跳下一页
                        }
                        break;
                    } else if (keyHistory[0] == KEY5) {
                        advanceText();//跳下一页
                    }
                }
            }
            break;
        }
    }

    /**
     * Drives the cutscene by writing keyHistory[0] before world.step, as if the player held that
     * key, and chains dialogs through loadDialog. Steps that call loadDialog switch to scene 127,
     * and advanceText chooses the next step when the dialog ends. The order is 0, 1 (dialog 6), 2
     * (dialog 7), 3, 4 (dialog 8), 5, 6 (dialog 9), 7, 8 (dialog 10), 9, 12, 10 (dialog 11), 11.
     */
    private void updateScript() {
        switch (scriptStep) {
            case 0: {
                // Walks the player left until its state becomes 7.
                keyHistory[0] = KEY_LEFT;
                world.step();
                if (world.player.state == 7) {
                    scriptStep = 1;
                }
            }
            break;
            case 1: {
                // loadDialog switches the scene to 127 at once, so this step runs a single time.
                loadDialog(6);
            }
            break;
            case 2: {
                // Plays the stranger's animation to its last frame, then sets state 3; the check
                // below sees that same tick and opens dialog 7.
                world.stranger.subFrame++;
                if (world.stranger.subFrame == world.stranger.getFrameLengthAlt()) {
                    world.stranger.subFrame = 0;
                    world.stranger.state = 3;
                }
                if (world.stranger.state == 3) {
                    world.stranger.subFrame = 0;
                    world.stranger.state = 3;
                    loadDialog(7);
                }
            }
            break;
            case 3: {
                world.stranger.subFrame++;
                if (world.stranger.subFrame == world.stranger.getFrameLengthAlt()) {
                    world.stranger.subFrame = 0;
                }
                // Keeps the stranger looping while the player walks right until its state becomes
                // 6.
                keyHistory[0] = KEY_RIGHT;
                world.step();
                if (world.player.state == 6) {
                    scriptStep = 4;
                }
            }
            break;
            case 4: {
                world.stranger.subFrame = 0;
                world.stranger.state = 3;
                loadDialog(8);
            }
            break;
            case 5: {
                world.stranger.subFrame++;
                if (world.stranger.subFrame == world.stranger.getFrameLengthAlt()) {
                    world.stranger.subFrame = 0;
                }
                // Sends KEY5 every tick except while the player is in state 70; the step ends at
                // state 6, and the stranger is kept 38 pixels to the player's right.
                if (world.player.state == 70) {
                    keyHistory[0] = 0;
                } else {
                    keyHistory[0] = KEY5;
                }
                world.step();
                if (world.player.state == 6) {
                    scriptStep = 6;
                }
                world.strangerX = world.playerX + 38;
            }
            break;
            case 6: {
                world.stranger.subFrame = 0;
                world.stranger.state = 3;
                loadDialog(9);
            }
            break;
            case 7: {
                world.stranger.subFrame++;
                if (world.stranger.subFrame == world.stranger.getFrameLengthAlt()) {
                    world.stranger.subFrame = 0;
                }
                // Same pattern as step 5, holding back the key while the player is in state 74.
                if (world.player.state == 74) {
                    keyHistory[0] = 0;
                } else {
                    keyHistory[0] = KEY5;
                }
                world.step();
                if (world.player.state == 6) {
                    scriptStep = 8;
                }
                world.strangerX = world.playerX + 38;
            }
            break;
            case 8: {
                world.stranger.subFrame = 0;
                world.stranger.state = 3;
                loadDialog(10);
            }
            break;
            case 9: {
                world.stranger.subFrame++;
                // When the stranger's animation completes, step 12 begins walking toward the
                // marker at x 910.
                if (world.stranger.subFrame == world.stranger.getFrameLengthAlt()) {
                    world.stranger.subFrame = 0;
                    world.stranger.state = 3;
                    scriptStep = 12;
                }
            }
            break;
            case 10: {
                loadDialog(11);
            }
            break;
            case 11: {
                // Grants ability level 1, selects it, and hands control to gameplay scene 8.
                world.abilityLevel = 1;
                world.abilityIndex = 1;
                sceneState = 8;
            }
            break;
            case 12: {
                // Walks right, holding back the key during player state 74, until playerX is
                // strictly between 910 and 930; dialog 11 then follows through step 10.
                if (world.player.state == 74) {
                    keyHistory[0] = 0;
                } else {
                    keyHistory[0] = KEY_RIGHT;
                }
                world.step();
                if (910 < world.playerX && world.playerX < 930) {
                    scriptStep = 10;
                }
            }
            break;
        }
    }

    //////////

    public void drawLoading(int f) {
        // f % 10 picks one of ten slots, so the 9-pixel block steps from x 46 to 127 across the
        // 92-pixel track starting at 45 and restarts every ten ticks; for example, f 23 gives slot
        // 3 and x 73.
        int progress = f % 10;
        graphics.setColor(textColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRoundRect(45, 130, 92, 7, 4, 4);
        graphics.setColor(0xFFFF00);
        graphics.fillRoundRect(46 + progress * 9, 131, 9, 5, 3, 3);
        drawOutlinedText("载入中...", screenWidth / 2, screenHeight / 2 - 4, 0xFFFFFF, 0xFF, paintFlags[7]);
    }

    /**
     * Draws the outer color at four 1-pixel offsets and the inner color on top, which leaves a
     * one-pixel outline.
     */
    private void drawOutlinedText(String s, int x, int y, int inner, int outer, int flags) {
        graphics.setColor(outer);
        graphics.drawString(s, x, y + 1, flags);
        graphics.drawString(s, x, y - 1, flags);
        graphics.drawString(s, x - 1, y, flags); // 轮廓
        graphics.drawString(s, x + 1, y, flags); // 轮廓
        graphics.setColor(inner);
        graphics.drawString(s, x, y, flags);
    }

    //////////
    //Output
    //////////

    public void renderScene() {
        // Draws by scene, and some cases also change state: 0 loads the first intro image and
        // enters 1, 2 stops the loop, and 7 enters gameplay once world.pendingScene reaches 2.
        switch (sceneState) {
            case 0: {
                menu.images = new Image[5];
                menu.images[0] = loadImage("/res/mobile.png");
                sceneState = 1;
            }
            break;
            case 1: {
                menu.drawIntro();
            }
            break;
            case 2: {
                // Clearing running ends run's loop after this paint, and run then calls
                // GameMIDlet.exit.
                running = false;

            }
            break;
            case 3: {
                menu.drawSelector();
            }
            break;
            case 7: {
                if (world.pendingScene == 2) {
                    sceneState = 8;
                    // pendingScene is set back to 1 so this hand-off to gameplay does not fire
                    // again.
                    world.pendingScene = 1;
                }
                drawLoading(tickCount + 1);
            }
            break;
            case 9: {
                paintWorld();
            }
            break;
            case 8: {
                paintWorld();
                drawHud();
            }
            break;
            case 4: {
                menu.drawHelp();
            }
            break;
            case 5: {
                menu.drawSettings();
            }
            break;
            case 123: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight); // 清空背景
                graphics.setColor(0xFFFFFF);
                graphics.drawString("试玩版结束", screenWidth / 2, 80, paintFlags[7]);
                graphics.drawString("退出", 2, 206, paintFlags[6]);
            }
            break;
            case 124: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int totalChars = 0;
                int line;
                int charOffset = 0;
                for (line = 0; line < lines.length; line++) {
                    totalChars += lines[line].length();
                    if (totalChars > textOffset) {
                        charOffset = textOffset - (totalChars - lines[line].length());
                        break;
                    }
                }
                graphics.setColor(0xFFFFFF);
                if (line == lines.length) { // 全部显示
                    for (int i = 0; i < lines.length; i++) {
                        graphics.drawString(lines[i], 10, screenHeight - 18 - (lines.length - i) * 16, paintFlags[6]);
                    }
                } else {
                    for (int i = 0; i < line; i++) {
                        graphics.drawString(lines[i], 10, screenHeight - 18 - (line - i) * 16, paintFlags[6]);
                    }

                    String currentLine = lines[line].substring(0, charOffset);
                    graphics.drawString(currentLine, 10, screenHeight - 18, paintFlags[6]);
                }
                graphics.drawImage(menuImages[0], 0, 20, paintFlags[0]);
                graphics.drawString("略过", 2, 206, paintFlags[6]);
            }
            break;
            case 125: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // All three items are drawn grey first, then the one under the cursor is redrawn
                // in the light color.
                graphics.setColor(128, 128, 128);
                graphics.drawString("返回游戏", screenWidth / 2, 60, paintFlags[7]);
                graphics.drawString("主菜单", screenWidth / 2, 80, paintFlags[7]);
                graphics.drawString("退出游戏", screenWidth / 2, 100, paintFlags[7]);
                graphics.setColor(0xFFF4F4);
                if (cursor == 0) {
                    graphics.drawString("返回游戏", screenWidth / 2, 60, paintFlags[7]);
                } else if (cursor == 1) {
                    graphics.drawString("主菜单", screenWidth / 2, 80, paintFlags[7]);
                } else {
                    graphics.drawString("退出游戏", screenWidth / 2, 100, paintFlags[7]);
                }
            }
            break;
            case 126: {
                world.drawBackground(graphics);
                world.drawActors(graphics);
                // The stranger is shown only for script steps 2 through 9; at step 12 the marker
                // appears at world x 910.
                if (2 <= scriptStep && scriptStep < 10) {
                    world.drawStranger(graphics);
                }
                if (scriptStep == 12) {
                    graphics.drawImage(pointerImage, 910 - world.scrollX, 96 - world.scrollY + 35, paintFlags[6]);
                }
                // Black bars cover y 30 to 60 and 178 to 208 during cutscenes.
                graphics.setColor(0x000000);
                graphics.fillRect(0, 30, screenWidth, 30);
                graphics.fillRect(0, 178, screenWidth, 30);
                graphics.setColor(0xFFFFFF);
                if (paused) {
                    graphics.drawString("开始", 0, 208, paintFlags[6]);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("暂停中", screenWidth / 2, 104, paintFlags[1]);
                } else {
                    graphics.drawString("菜单", 0, 208, paintFlags[6]);
                    graphics.drawString("暂停", 176, 208, paintFlags[8]);
                }
                drawHud();
            }
            break;
            case 127: {
                world.drawBackground(graphics);
                world.drawActors(graphics);
                // A dialog opened from a cutscene keeps the bars and the stranger; over other
                // scenes only the world is drawn under the box.
                if (prevState == 126) {
                    if (2 <= scriptStep && scriptStep < 10) {
                        world.drawStranger(graphics);
                    }
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 30, screenWidth, 30);
                    graphics.fillRect(0, 178, screenWidth, 30);
                }
                graphics.setColor(0xFFFFFF);
                if (paused) {
                    graphics.drawString("开始", 0, 208, paintFlags[6]);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("暂停中", screenWidth / 2, 104, paintFlags[1]);
                } else {
                    graphics.drawString("菜单", 0, 208, paintFlags[6]);
                    graphics.drawString("暂停", 176, 208, paintFlags[8]);
                }
                drawDialogBox();
            }
            // Although it sits outside case 127's block, this runs before that case's break, so it
            // applies only to dialog scenes.
            drawHud();
            break;
            case 10: {
                paintWorld();
            }
            break;
        }
    }

    private void paintWorld() {
        // Draws the world, then the soft-key labels; while paused the left label changes and a red
        // notice is drawn in the center.
        world.drawBackground(graphics);
        world.drawActors(graphics);
        graphics.setColor(0xFFFFFF);
        if (paused) {
            graphics.drawString("开始", 0, 208, paintFlags[6]);
            graphics.setColor(0xFF0000);
            graphics.drawString("暂停中", screenWidth / 2, 104, paintFlags[1]);

        } else {
            graphics.drawString("菜单", 0, 208, paintFlags[6]);
            graphics.drawString("暂停", 176, 208, paintFlags[8]);

        }
    }

    /**
     * 绘制HUD：血量条、能量条和能力图标
     */
    public void drawHud() {
        // Draws the frame first, then reveals the full-width hp and energy bars by clipping them:
        // hp to world.hpWidth pixels and energy to (energy>>3)*3 pixels, so energy 80 shows 30
        // pixels. The clip is reset before the icons are drawn.
        graphics.drawImage(hudImages[0], 0, 0, paintFlags[0]);

        // 血量条
        graphics.setClip(36, 8, world.hpWidth, 7);
        graphics.drawImage(hudImages[1], 36, 8, paintFlags[0]);

        // 能量条
        graphics.setClip(36, 20, (world.energy >> 3) * 3, 3);
        graphics.drawImage(hudImages[2], 36, 20, paintFlags[0]);

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // The current ability's icon is drawn at (155,28) and the next one in KEY9's cycle at
        // (176,36); ability k uses hudImages[2+k]. At level 3 with index 3, icons 5 and 3 are
        // shown.
        if (world.abilityLevel == 1) {
            graphics.drawImage(hudImages[3], 155, 28, paintFlags[7]);
        } else if (world.abilityLevel == 2) {
            if (world.abilityIndex == 1) {
                graphics.drawImage(hudImages[3], 155, 28, paintFlags[7]);
                graphics.drawImage(hudImages[4], 176, 36, paintFlags[7]);
            } else {
                graphics.drawImage(hudImages[4], 155, 28, paintFlags[7]);
                graphics.drawImage(hudImages[3], 176, 36, paintFlags[7]);
            }
        } else if (world.abilityLevel == 3) {
            if (world.abilityIndex == 1) {
                graphics.drawImage(hudImages[3], 155, 28, paintFlags[7]);
                graphics.drawImage(hudImages[4], 176, 36, paintFlags[7]);
            } else if (world.abilityIndex == 2) {
                graphics.drawImage(hudImages[4], 155, 28, paintFlags[7]);
                graphics.drawImage(hudImages[5], 176, 36, paintFlags[7]);
            } else if (world.abilityIndex == 3) {
                graphics.drawImage(hudImages[5], 155, 28, paintFlags[7]);
                graphics.drawImage(hudImages[3], 176, 36, paintFlags[7]);
            }
        }
    }

    //////////
    //运维
    //////////

    public final void run() {
        // Each pass updates keys, stamps the time, increments tickCount, then repaints and waits
        // for paint to finish through serviceRepaints. It then sleeps for whatever is left of 125
        // ms, so a slow frame simply runs late with no catch-up.
        lastTime = System.currentTimeMillis();
        while (running) {
            updateKeys();
            lastTime = System.currentTimeMillis(); // 记录开始时间
            tickCount++;
            repaint(); // 异步请求绘制   paint()
            serviceRepaints(); // 执行绘制
            long delay = 1000 / 8 - (System.currentTimeMillis() - lastTime);
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached only after renderScene has cleared running.
        GameMIDlet.exit();
    }

    //////////
    //加载
    //////////

    public Image loadImage(String path) {
        // Returns null when the resource cannot be read; callers store that null as the image.
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Expects an unsigned byte frame count, then for each frame a big-endian short length followed
     * by that many bytes. Each frame is placed between a fixed 8-byte prefix and a 12-byte suffix
     * and decoded as an Image. On IOException the array is returned with the frames decoded so far
     * and null after them, or null if the count itself could not be read.
     */
    public Image[] loadImages(String path) {
        Image[] frames = null;
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));

            // 1. 读取总帧数 (Unsigned Byte)
            int total = dis.readByte();
            // Turns the signed byte into 0..255; for example, -56 becomes 200.
            if (total < 0) total += 256;

            frames = new Image[total];
            byte[] buffer;

            for (int i = 0; i < total; i++) {
                // 读取单帧数据长度
                int frameLen = dis.readShort();
                // For frameLen 100 the buffer is 120 bytes: the prefix fills 0..7, the data 8..107
                // and the suffix 108..119.
                buffer = new byte[frameLen + 8 + 12]; // 预分配头尾空间

                // 写入PNG头
                buffer[0] = (byte) 0x89;
                buffer[1] = (byte) 0x50;
                buffer[2] = (byte) 0x4E;
                buffer[3] = (byte) 0x47;
                buffer[4] = (byte) 0x0D;
                buffer[5] = (byte) 0x0A;
                buffer[6] = (byte) 0x1A;
                buffer[7] = (byte) 0x0A;

                // 读取数据体
                dis.readFully(buffer, 8, frameLen);

                // 写入PNG尾部 (IEND块)
                int tail = buffer.length - 1;
                buffer[tail] = (byte) 0x82;
                buffer[tail - 1] = (byte) 0x60;
                buffer[tail - 2] = (byte) 0x42;
                buffer[tail - 3] = (byte) 0xAE;
                buffer[tail - 4] = (byte) 0x44;
                buffer[tail - 5] = (byte) 0x4E;
                buffer[tail - 6] = (byte) 0x45;
                buffer[tail - 7] = (byte) 0x49;
                buffer[tail - 8] = 0x00;
                buffer[tail - 9] = 0x00;
                buffer[tail - 10] = 0x00;
                buffer[tail - 11] = 0x00;

                // 生成Image对象
                frames[i] = Image.createImage(buffer, 0, buffer.length);
            }
            dis.close();
        } catch (IOException e) {
        }

        return frames;
    }

    /**
     * Holds the state of the title menu, help pages and settings, and reads and writes the outer
     * scene fields directly, so its methods are meant to run on the loop thread from updateScene
     * and renderScene.
     */
    public class MenuScreen {
        /**
         * Six title items, 0 through 5, with wrap-around in handleKeys.
         */
        int menuIndex; // 菜单选项索引
        /**
         * Current help page; each page shows eight lines.
         */
        int pageIndex;
        /**
         * 0 means sound on and 1 means off; only handleSettingsKey changes it and drawSettings
         * reads it.
         */
        byte soundOff;
        /**
         * Created at tick 16 for the wobble effect and dropped at tick 40.
         */
        MathUtil logo;
        /**
         * Reused: intro images during the intro, then the arrow image on help pages.
         */
        Image[] images;
        String title;
        String[] lines;
        /**
         * [0] is the controls help and [1] the about page, as chosen by initHelp.
         */
        String[][] helpText = {{
                "移动——左右键或4、6",
                "跳跃——上键或2键。",
                "斜方向跳跃——1、3键。绝对方向的斜向跳跃。1键为左上，3键为右上。",
                "下蹲——下键或8键",
                "翻滚——蹲下状态时按当前面对的方向键或下键或者8键",
                "攻击——5键",
                "反弹跳——跳跃至面对的墙面时按2键",
                "魔法技能切换——9键",
                "魔法技能使用——7键"},
                {
                        "示例游戏工作室",
                        "电话",
                        "000－00000000",
                        "邮箱：",
                        "support@studio.example "
                }
        };

        /**
         * Intro timeline: at tick 16 images[0] is replaced and the wobble helper created, at tick
         * 40 the helper is dropped, and from tick 42 the intro images are released and the title
         * opens with its images loaded.
         */
        private void updateIntro() {
            if (tickCount != 8) {
                if (tickCount == 16) images[0] = loadImage("/res/mojalogo.png");
                else if (tickCount == 40) logo = null;
            }
            if (tickCount == 16) logo = new MathUtil();

            if (tickCount >= 42) {
                images = null;
                menu.menuIndex = 0;
                sceneState = 3;
                pendingKey = 0;
                menuImages[0] = loadImage("/res/menu.png");
                menuImages[1] = loadImage("/res/menu1.png");
            }
        }

        /**
         * Before tick 16 and from 36 to 40 it draws images[0] centered; from 16 to 35 it wobbles
         * it with frames 0 to 19; at 41 it draws the sprite. Tick 42 never reaches here because
         * updateScene has already switched to the title.
         */
        private void drawIntro() {
            if (tickCount < 16 || (tickCount >= 36 && tickCount <= 40)) {
                graphics.drawImage(images[0], screenWidth >> 1, 104, paintFlags[4]);
            } else if (tickCount >= 16 && tickCount < 36) {
                logo.drawWobble(graphics, tickCount - 16, 20, 0, images[0],
                        (screenWidth - images[0].getWidth()) / 2,
                        (screenHeight - images[0].getHeight()) / 2, 3);
            } else if (tickCount >= 41) {
                int f = tickCount % sprite.frames.length;
                sprite.drawParts(graphics, 80, 104, f);
            }
        }

        /**
         * Index 0 sets up help and any other value sets up about; text is wrapped to 166 pixels
         * and the page is reset to the first.
         */
        private void initHelp(int i) {
            if (i == 0) title = "帮助";
            else title = "关于";
            lines = wrapLines(helpText[i], screenWidth - 10);
            images = new Image[1];
            images[0] = loadImage("/res/UpadnDown.png");
            pageIndex = 0;
        }

        /**
         * Wraps each entry, counts the total, then copies the pieces in order into one flat array.
         */
        private String[] wrapLines(String[] textArray, int width) {
            String[][] allLines = new String[textArray.length][];
            for (int i = 0; i < textArray.length; i++) {
                allLines[i] = splitText(textArray[i], width);
            }
            int total = 0;
            for (int i = 0; i < textArray.length; i++) {
                total += allLines[i].length;
            }
            String[] result = new String[total];
            int index = 0;
            for (int i = 0; i < allLines.length; i++) {
                for (int j = 0; j < allLines[i].length; j++) {
                    result[index] = allLines[i][j];
                    index++;
                }
            }
            return result;
        }

        /**
         * Same greedy wrap as wrapText, with i marking the last measured character; unlike
         * wrapTextEven it adds no padding line.
         */
        public String[] splitText(String text, int width) {
            int len = text.length();
            String[] buffer = new String[font.stringWidth(text) / width + 5];
            int currentWidth = 0;
            int count = 0;
            int start = 0;
            int i = 0;
            while (true) {
                if (i == len) break;
                int next = i + 1;
                if (next == len) {
                    buffer[count++] = text.substring(start, next);
                    break;
                }
                int charW = font.charWidth(text.charAt(i));
                currentWidth += charW;
                int nextCharW = font.charWidth(text.charAt(next));
                if (currentWidth <= width && currentWidth + nextCharW > width) {
                    buffer[count++] = text.substring(start, next);
                    start = next;
                    currentWidth = 0;
                }
                i++;
            }
            String[] result = new String[count];
            for (int j = 0; j < count; j++) {
                result[j] = buffer[j];
            }
            return result;
        }

        /**
         * Shows eight lines from pageIndex*8, bottom-anchored 20 pixels apart from y 48. The
         * arrows share one image: the up arrow shows columns 0 to 11 at x 75, and the down arrow
         * draws the image at x 77 so its 89..101 clip shows columns 12 to 23.
         */
        private void drawHelp() {
            graphics.setColor(bgColor); // 绘制背景
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(textColor); // 绘制标题
            graphics.drawString(title, GameCanvas.screenWidth / 2, 18, paintFlags[7]);
            int startLine = pageIndex * 8;
            int endLine = startLine + 8;
            for (int i = startLine, j = 0; i < lines.length && i < endLine; i++, j++) {
                graphics.drawString(lines[i], 8, 48 + j * 20, paintFlags[6]);
            }
            if (pageIndex > 0) { // 上翻箭头
                graphics.setClip(75, 196, 12, 7);
                graphics.drawImage(images[0], 75, 203, paintFlags[6]);
            }
            if (endLine < lines.length) { // 下翻箭头
                graphics.setClip(89, 196, 12, 7);
                graphics.drawImage(images[0], 77, 203, paintFlags[6]);
            }
        }

        /**
         * All labels are drawn in textColor, then the active sound choice is redrawn in
         * highlightColor.
         */
        private void drawSettings() {
            graphics.setColor(0, 0, 0); // 绘制背景
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(textColor);
            graphics.drawString("设置", 88, 4, paintFlags[1]);
            graphics.drawString("声音设置", 88, 60, paintFlags[1]);
            graphics.drawString("开启", 88, 90, paintFlags[1]);
            graphics.drawString("关闭", 88, 120, paintFlags[1]);
            graphics.drawString("保存", 0, 208, paintFlags[6]);
            graphics.drawString("返回", 176, 208, paintFlags[8]);
            graphics.setColor(highlightColor);
            if (soundOff == 0) {
                graphics.drawString("开启", 88, 90, paintFlags[1]);
            } else {
                graphics.drawString("关闭", 88, 120, paintFlags[1]);
            }
        }

        /**
         * menuImages[0] is a strip of 16-pixel rows; shifting it up by menuIndex*16 inside a 73 by
         * 16 clip shows the current item. menuImages[1] is drawn twice, with clips exposing its
         * columns 0 to 13 on the left and 14 to 27 on the right.
         */
        private void drawSelector() {
            int f = tickCount % sprite.frames.length;
            sprite.drawParts(graphics, 80, 104, f);
            graphics.setClip(51, 176, 73, 16);
            graphics.drawImage(menuImages[0], 51, 176 - menuIndex * 16, paintFlags[0]); // 选择条
            graphics.setClip(37, 176, 14, 16);
            graphics.drawImage(menuImages[1], 37, 176, paintFlags[0]); // 左图标
            graphics.setClip(124, 176, 14, 16);
            graphics.drawImage(menuImages[1], 110, 176, paintFlags[0]); // 右图标
            graphics.setClip(0, 0, 176, 208); // 重置裁剪
        }

        /**
         * BACK returns to the title; up and down clamp the page. With 20 lines the pages are 0 to
         * 2, because 3*8 = 24 is not below 20.
         */
        private void handleMenuNav() {
            if (keyHistory[0] == KEY_BACK) {
                sceneState = 3;
            } else if (keyHistory[0] == KEY_UP) {
                pageIndex--;
                if (pageIndex == -1)
                    pageIndex = 0;
            } else if (keyHistory[0] == KEY_DOWN) {
                pageIndex++;
                if (pageIndex * 8 >= lines.length)
                    pageIndex--;
            }
            // Clearing the key every tick means a held key moves only one page per press.
            pendingKey = 0;
        }

        /**
         * Up selects on and down off; BACK, KEY5 and SELECT all return to the title, and the
         * choice stays only in soundOff.
         */
        private void handleSettingsKey() {
            if (keyHistory[0] == KEY_BACK) {
                sceneState = 3;
            } else if (keyHistory[0] == KEY5 || keyHistory[0] == KEY_SELECT) {
                sceneState = 3;
            } else if (keyHistory[0] == KEY_UP) {
                soundOff = 0;
            } else if (keyHistory[0] == KEY_DOWN) {
                soundOff = 1;
            }
            pendingKey = 0;
        }

        /**
         * Left and right wrap around the six items; KEY5 and SELECT both activate the current one.
         */
        private void handleKeys() {
            switch (keyHistory[0]) {
                case KEY_LEFT:
                    menuIndex--;
                    if (menuIndex == -1)
                        menuIndex = 5;
                    break;
                case KEY_RIGHT:
                    menuIndex++;
                    if (menuIndex == 6)
                        menuIndex = 0;
                    break;
                case KEY5:
                    activateItem();
                    break;
                case KEY_SELECT:
                    activateItem();
                    break;
            }
            pendingKey = 0; // 重置输入
        }

        /**
         * Item 0 starts the story (scene 124), 1 does nothing, 2 opens settings, 3 help, 4 about,
         * and 5 quits through state 2.
         */
        public void activateItem() {
            if (menuIndex == 0) {
                // The title sprite and menu images are released before menuImages[0] is reused for
                // the story picture that scene 124 draws and later frees.
                sprite = null;
                menuImages[0] = null;
                menuImages[1] = null;
                sceneState = 124;
                menuImages[0] = GameCanvas.this.loadImage("/res/gs.png");
                String[] storyLines = {
                        "为了找到贤者之石，莫菲斯只身一人来到了瓦尔哈拉巨塔，近看之下这座塔更加巨大，而且不停散发出阵阵邪恶气息，到底等待他的会是什么呢？"
                };
                String[][] processed = new String[storyLines.length][];
                int totalLines = 0;
                for (int i = 0; i < storyLines.length; i++) {
                    // Wrapped to 156 pixels, leaving a 10-pixel margin on each side to match the x
                    // 10 where scene 124 draws.
                    processed[i] = this.splitText(storyLines[i], screenWidth - 10 - 10);
                    totalLines += processed[i].length;
                }
                GameCanvas.this.lines = new String[totalLines];
                int idx = 0;
                for (int i = 0; i < storyLines.length; i++) {
                    for (int j = 0; j < processed[i].length; j++) {
                        GameCanvas.this.lines[idx++] = processed[i][j];
                    }
                }
                // Restarts the typewriter reveal from the first character.
                textOffset = 0;
            } else if (menuIndex == 1) {
            } else if (menuIndex == 2) {
                sceneState = 5;
            } else if (menuIndex == 3) {
                menu.initHelp(0);
                sceneState = 4;
            } else if (menuIndex == 4) {
                menu.initHelp(1);
                sceneState = 4;
            } else if (menuIndex == 5) {
                sceneState = 2;
            }
        }
    }
}
