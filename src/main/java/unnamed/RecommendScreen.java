/*
 * A singleton screen, driven by a host game loop, that shows a menu of up to three items, a
 * wrapped message text and a phone-number entry box, and sends one or two SMS messages through
 * SmsSender on a background thread. The host calls setup, then calls update on each tick and paint
 * on each frame. onKeyCode stores a pending key that dispatchKey uses and clears. update runs
 * leaveState, enterState, updateState and dispatchKey in that order, so a state chosen by a key
 * takes effect on the next tick. Most data is static and shared across sessions, including the
 * texts that setup and initPhone rewrite in place.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class RecommendScreen {
	/**
	 * Holds the internal key action written by onKeyCode and onKeyRelease and cleared by
	 * dispatchKey; 0 means no key. All three methods are synchronized on the instance.
	 */
	private byte pendingKey = 0;
	// State constants
	private final static byte MENU = 1; // 初始选择界面
	private final static byte PHONE_INPUT = 2; // 手机输入界面
	private final static byte SINGLE = 3; // 串接界面
	private final static byte LIST = 4; // 列表发送
	/**
	 * Has no enter or leave handler; once state holds this value, update returns false.
	 */
	private final static byte BACK_TO_GAME = 99; // 返回点击菜单

	// Internal key actions
	private final static byte KEY_SELECT = 1;
	private final static byte KEY_BACK = 2;
	private final static byte KEY_UP = 3;
	private final static byte KEY_DOWN = 4;
	private final static byte KEY_LEFT = 5;
	private final static byte KEY_RIGHT = 6;
	private final static byte KEY_DELETE = 7;
	private final static byte KEY_POUND = 8;
	/**
	 * Digit actions 10 to 19 correspond to digits 0 to 9, but onPhoneKey maps each one with its
	 * own case.
	 */
	private final static byte KEY_NUM0 = 10;
	private final static byte KEY_NUM1 = 11;
	private final static byte KEY_NUM2 = 12;
	private final static byte KEY_NUM3 = 13;
	private final static byte KEY_NUM4 = 14;
	private final static byte KEY_NUM5 = 15;
	private final static byte KEY_NUM6 = 16;
	private final static byte KEY_NUM7 = 17;
	private final static byte KEY_NUM8 = 18;
	private final static byte KEY_NUM9 = 19;

	/**
	 * The item index is also the bit tested in activeTabs and the index into contents and smsCode.
	 */
	private final static String[] menuItems = { "玩家龙虎榜", "最新游戏", "推荐好友" };
	/**
	 * Static and rewritten by setup and initPhone, so each placeholder is consumed only once per
	 * class load. The two-character sequence "/n" forces a line break in processContent.
	 */
	private static String[] contents = {
			"查看一下龙虎榜吧，看看有多少人的成绩比您更发烧，赶超前人，誓夺第一～！/n玩家龙虎榜1.5元",
			"",
			"推荐朋友一起来《[GAME_NAME]》吧。*号键删除（会有两条信息发送，一条直接发送给你的朋友，"
					+ "另一条由服务器生成链接后发送给你的朋友以方便下载，[ADD_SCORE]不收取信息费）。" };
	/**
	 * Inserted at [ADD_SCORE] when scoreTab is enabled; otherwise the placeholder is removed.
	 */
	private static String bonus = "推荐成功增加额外积分20，";

	private static String friendText = "强烈推荐手机游戏《[GAME_NAME]》看似简单，巧妙无穷。进http://wap.gamesite.example，或等会打开帮你申请的链接下载。";
	/**
	 * Prefix of each service message, followed by a space, gameName and gameCode, a space, and
	 * then the score or the typed number.
	 */
	private final static String[] smsCode = { "BXRK20", "", "BXTJ00" };
	/**
	 * Sends from this tab add 20 to currScore, and its enable bit decides whether the bonus
	 * sentence stays in the texts.
	 */
	private static int scoreTab = 2;

	private static String[] messages = null;
	private static String currentContent = null;
	// wrapped text lines shown on screen
	private static String[] lines = null;

	// Sender member
	private static String[] addresses = null;
	/**
	 * Length of the parallel messages and addresses arrays for the current send.
	 */
	private static int sendCount = 0;
	/**
	 * Index of the message being sent; doSending advances it after each success.
	 */
	private static int currItem = 0;
	/**
	 * Typed digits, never longer than INPUT_LIMIT.
	 */
	private static StringBuffer inputLine = null;
	// Other members
	private static String gameName;
	private static String gameCode;
	/**
	 * Default destination until setup replaces it.
	 */
	private static String serviceNumber = "1066000000";
	private int topMargin = 10;
	private int sideMargin = 36;
	private int inputBoxHeight = 20;
	private int inputBoxWidth = 120;
	/**
	 * Insertion point in inputLine, kept between 0 and inputLen.
	 */
	private int inputCursor;
	private int inputLen;
	/**
	 * Menu index, reused by initSingle and initPhone to pick the text and the service code.
	 */
	private static int selected = 0;
	private int selectedColor = 0xff0000;
	private int menuTop;
	/**
	 * Number of wrapped lines that fit in the view, set by processContent.
	 */
	private int pageLines;
	private int topLine;
	private int lineCount;
	private int width = 120;
	private int height = 120;
	private Font font;
	private int textColor;
	private int lineHeight;
	private static int currScore;
	/**
	 * Bit i enables menu item i, and 0x07 enables all three. At least one of the three low bits
	 * must be set, or the search loops in initMenu and onMenuKey do not end.
	 */
	private static int activeTabs = 0x07;
	private static SmsSender sender;
	/**
	 * Drawn by drawSendStatus. onSendKey ignores SELECT while this is SEND_START.
	 */
	private static int sendStatus; // SEND_START, SEND_DONE, SEND_FAIL
	// State transition
	private static RecommendScreen thisInstance = null;
	private static MIDlet midlet = null;
	private byte state;
	private byte newState;
	private byte action;

	/**
	 * Width and height are placeholders until setup supplies the real view size.
	 */
	private RecommendScreen(MIDlet midlet) {
		RecommendScreen.midlet = midlet;
		width = 120;
		height = 120;
		font = Font.getDefaultFont();
		lineHeight = font.getHeight();
		textColor = 0xffffff;
		topLine = 0;
		currScore = 0;
		sendStatus = 0;
		inputCursor = 0;
	}

	/**
	 * Selects the first enabled item, wrapping past the end.
	 */
	private void initMenu() {
		selected = 0;
		while (!enableTab(selected)) {
			if (++selected == menuItems.length)
				selected = 0;
		}

		// Centres the item block vertically. For example, height 160 with 3 items and font height
		// 16 gives 80 - 3 * 8 = 56.
		menuTop = (height >> 1) - menuItems.length * (font.getHeight() >> 1);
	}

	private void drawMenu(Graphics g) {
		int j = 0;
		for (int i = 0; i < menuItems.length; i++) {
			if (!enableTab(i))
				continue;
			if (selected == i)
				g.setColor(selectedColor);
			else
				g.setColor(textColor);
			// The BOTTOM|RIGHT anchor at the centre plus half the text width centres each item
			// horizontally. j counts only enabled items, so disabled items leave no gap.
			g.drawString(menuItems[i], (width >> 1)
					+ (font.stringWidth(menuItems[i]) >> 1), menuTop
					+ lineHeight * j + (lineHeight >> 1),
					Graphics.BOTTOM | Graphics.RIGHT);
			j++;
		}
		g.setColor(textColor);
	}

	private void onMenuKey(int key) {
		switch (key) {
		case KEY_UP:
			// The post-decrement tests the old value, so moving up from 0 wraps to the last item.
			// The loop then skips disabled items.
			if (selected-- == 0)
				selected = menuItems.length - 1;

			while (!enableTab(selected)) {
				if (selected-- == 0)
					selected = menuItems.length - 1;
			}
			break;
		case KEY_DOWN:
			if (++selected == menuItems.length)
				selected = 0;

			while (!enableTab(selected)) {
				if (++selected == menuItems.length)
					selected = 0;
			}
			break;
		case KEY_SELECT:
			// Item 0 opens the text view, item 1 opens the ranking page while the menu stays, and
			// item 2 goes to phone entry.
			if (selected == 0) {
				action = SINGLE;
			} else if (selected == 1) {
				openUrl(GO_RANK);
			} else if (selected == 2) {
				action = PHONE_INPUT;
			}
			break;
		case KEY_BACK:
			action = BACK_TO_GAME;
			break;
		}
	}

	/**
	 * Builds a single service message. With gameName "G", gameCode "7" and score 30, the part
	 * after the code reads " G77 30" without the first 7 doubled, that is " G7 30".
	 */
	private void initSingle() {
		sendCount = 1;

		messages = new String[sendCount];
		addresses = new String[sendCount];
		currentContent = contents[selected];
		messages[0] = smsCode[selected] + " " + gameName + gameCode + " "
				+ currScore;
		addresses[0] = serviceNumber;
		// Wraps the text to the full screen, because this view has no input box.
		processContent(currentContent, width, height);
	}

	private void drawSingle(Graphics g) {
		if (lines == null)
			return;

		// Shows at most pageLines lines, starting at the scroll offset topLine.
		for (int i = 0; i < pageLines; i++) {
			if (topLine + i >= lineCount)
				return;
			g.drawString(lines[topLine + i], 10, 13 + i * lineHeight, Graphics.LEFT
					| Graphics.TOP);
		}
		if (lineCount > pageLines) {
			drawArrow(g, 10, true, 0);
			drawArrow(g, 10, false, 0);
		}
	}

	private void onSingleKey(int key) {
		switch (key) {
		case KEY_DOWN:
			// Stops once the last line is visible. With lineCount 8 and pageLines 5, topLine stops
			// at 3.
			if (topLine + pageLines >= lineCount)
				break;
			topLine++;
			break;
		case KEY_UP:

			if (topLine <= 0)
				break;
			topLine--;

			break;
		case KEY_SELECT:
			action = LIST;
			break;
		case KEY_BACK:
			action = PHONE_INPUT;
			break;
		}
	}

	private static final int INPUT_VSPACE = 3;
	/**
	 * Maximum number of digits accepted in inputLine.
	 */
	private static final int INPUT_LIMIT = 11;

	private void initPhone() {

		// Forces the scoreTab entry, so the text and the service code come from that tab whatever
		// item was highlighted.
		selected = scoreTab;
		sendCount = 2;
		// replaceTemplate rewrites the static texts in place, so only the first entry decides
		// whether the bonus sentence stays. Later entries find no placeholder and change nothing.
		for (int i = 0; i < contents.length; i++) {
			if (enableTab(scoreTab)) {
				contents[i] = replaceTemplate(contents[i], bonus,
						"[ADD_SCORE]", true);
			} else {
				contents[i] = replaceTemplate(contents[i], bonus,
						"[ADD_SCORE]", false);
			}
		}
		messages = new String[sendCount];
		addresses = new String[sendCount];
		currentContent = contents[selected];
		// The first message goes to the friend and the second goes to the service. updatePhone
		// later replaces addresses[0] with the typed number and appends that number to
		// messages[1].
		messages[0] = friendText;
		addresses[0] = serviceNumber;
		messages[1] = smsCode[selected] + " " + gameName + gameCode + " ";
		addresses[1] = serviceNumber;
		// The wrap height leaves room for the input box, the top margin and another 16 pixels.
		processContent(currentContent, width, height - inputBoxHeight - topMargin
				- 16);

		if (inputLine == null) {
			inputLine = new StringBuffer(INPUT_LIMIT);
		} else {

			// Clears the reused buffer; deleting up to INPUT_LIMIT covers its whole length,
			// because it never grows past that.
			inputLine.delete(0, INPUT_LIMIT);
		}
		inputLen = 0;

		inputCursor = 0;
	}

	private void drawPhone(Graphics g) {
		if (lines == null)
			return;
		int i = 0;
		g.setColor(0x333333);
		// input box
		g.drawRect(width - inputBoxWidth >> 1, topMargin, inputBoxWidth,
				inputBoxHeight);
		g.drawRect((width - inputBoxWidth >> 1) + 1, topMargin + 1,
				inputBoxWidth - 2, inputBoxHeight - 2);
		g.setColor(textColor);

		for (; i < pageLines && topLine + i < lineCount; i++) {
			g.drawString(lines[topLine + i], width >> 1, inputBoxHeight + topMargin
					+ 10 + INPUT_VSPACE + i * lineHeight + 4,
					Graphics.TOP | Graphics.HCENTER);
		}

		if (lineCount > pageLines) {
			drawArrow(g, 10, true, inputBoxHeight + topMargin + INPUT_VSPACE);
			drawArrow(g, 10, false, inputBoxHeight + topMargin);
		}
		// input string
		g.drawString(inputLine.toString(), (sideMargin >> 1) + 2, (topMargin >> 1) + 2 + 5,
				Graphics.LEFT | Graphics.TOP);
		// cursor
		g.drawLine((sideMargin >> 1) + 2
				+ font.substringWidth(inputLine.toString(), 0, inputCursor),
				(topMargin >> 1) + 4 + 5,
				(sideMargin >> 1) + 2
						+ font.substringWidth(inputLine.toString(), 0,
								inputCursor), inputBoxHeight
						- (topMargin >> 1));
	}

	/**
	 * Called by leaveState when leaving PHONE_INPUT. Because leaveState runs before enterState,
	 * the typed number is in place before startSend reads these arrays.
	 */
	private void updatePhone() {
		addresses[0] = inputLine.toString();
		messages[1] = messages[1] + inputLine.toString();
	}

	private void onPhoneKey(int key) {
		switch (key) {
		case KEY_SELECT:
			action = LIST;
			break;
		case KEY_BACK:
			action = BACK_TO_GAME;
			break;
		case KEY_UP:
			if (topLine > 0)
				topLine--;
			break;
		case KEY_DOWN:
			if (topLine + pageLines < lineCount)
				topLine++;
			break;
		case KEY_NUM0:
			addInputDigit(0);
			break;
		case KEY_NUM1:
			addInputDigit(1);
			break;
		case KEY_NUM2:
			addInputDigit(2);
			break;
		case KEY_NUM3:
			addInputDigit(3);
			break;
		case KEY_NUM4:
			addInputDigit(4);
			break;
		case KEY_NUM5:
			addInputDigit(5);
			break;
		case KEY_NUM6:
			addInputDigit(6);
			break;
		case KEY_NUM7:
			addInputDigit(7);
			break;
		case KEY_NUM8:
			addInputDigit(8);
			break;
		case KEY_NUM9:
			addInputDigit(9);
			break;
		case KEY_DELETE: {
			// Deletes the digit before the cursor and moves the cursor back onto its position.
			if (inputCursor > 0) {
				inputLine.deleteCharAt(--inputCursor);
				inputLen--;
			}
			break;
		}
		case KEY_POUND:
			break;
		case KEY_LEFT:
			if (inputCursor > 0)
				inputCursor--;
			break;
		case KEY_RIGHT:
			if (inputCursor < inputLen && inputCursor < INPUT_LIMIT)
				inputCursor++;
			break;

		default:
			break;
		}
	}

	private void addInputDigit(int digit) {
		// insert(int, int) adds the digit's decimal text, a single character, at the cursor.
		if (inputLen < INPUT_LIMIT) {
			inputLine.insert(inputCursor, digit);
			inputCursor++;
			inputLen++;
		}
	}

	/**
	 * Starts sending message 0 on a new thread; doSending then polls the result on each tick.
	 */
	private void startSend() {
		sender = SmsSender.getInstance();
		sendStatus = SEND_START;
		currItem = 0;
		sender.setAddressAndText(addresses[currItem], messages[currItem]);
		new Thread(sender).start();
	}

	/**
	 * Polls SmsSender's static flags. A failure sets SEND_FAIL, and no later message is started
	 * while the flags stay unchanged.
	 */
	private void doSending() {

		if (!SmsSender.isSent()) {
			if (SmsSender.hasFailed()) {
				System.out.println("ErrorOccured");
				sendStatus = SEND_FAIL;

			} else {
				sendStatus = SEND_START;
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		} else {
			System.out.println("DoSuccessfully");
			currItem++;
			// With sendCount 2, the first success starts message 1, and the second success sets
			// SEND_DONE.
			if (currItem >= sendCount) {
				sendStatus = SEND_DONE;

				return;
			}
			sender = SmsSender.getInstance();
			sendStatus = SEND_START;
			sender.setAddressAndText(addresses[currItem], messages[currItem]);
			new Thread(sender).start();
			// Runs only after a success that is not the last one. In the phone flow, that is the
			// first message, so scoreTab adds 20 once.
			if (selected == scoreTab)
				currScore += 20;
		}
	}

	private static final byte SEND_START = 0;
	private static final byte SEND_DONE = 1;
	private static final byte SEND_FAIL = 2;

	private void drawSendStatus(Graphics g) {
		if (sendStatus == SEND_START) {
			// The shift binds loosest, so y is (height - lineHeight) / 2, which centres the status
			// text vertically.
			g.drawString("正在发送中...", (width >> 1), height - lineHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
		} else if (sendStatus == SEND_DONE) {
			g.drawString("发送成功", (width >> 1), height - lineHeight >> 1, Graphics.HCENTER
					| Graphics.TOP);
		} else if (sendStatus == SEND_FAIL) {
			g.drawString("发送失败", (width >> 1), height - lineHeight >> 1, Graphics.HCENTER
					| Graphics.TOP);
		}
	}

	private void resetSend() {
		currItem = 0;
	}

	private void onSendKey(int key) {
		switch (key) {
		case KEY_SELECT:
			// While the send is in progress, SELECT is ignored.
			if (sendStatus != SEND_START)
				action = BACK_TO_GAME;
			break;
		}
	}

	private static final byte GO_RANK = 1;

	private void openUrl(byte act) {
		try {
			switch (act) {
			case GO_RANK:
				midlet.platformRequest("http://wap.gamesite.example");
				break;
			default:
			}

		} catch (ConnectionNotFoundException ex) {

			// If the platform cannot open the page, the exception is printed and the menu remains
			// active.
			System.out.println(ex.toString());
		}

	}

	private void leaveState() {
		// Runs only on a real change of state.
		if (newState == state)
			return;

		switch (state) {
		case MENU:
			break;
		case PHONE_INPUT:
			updatePhone();
			break;
		case SINGLE:
			break;
		case LIST:
			resetSend();
			break;
		}

	}

	private void enterState() {
		if (newState == state)
			return;
		// The paint thread draws the new state only once its data is set up.
		switch (newState) {
		case MENU:
			initMenu();
			break;
		case PHONE_INPUT:
			initPhone();
			break;
		case SINGLE:
			initSingle();
			break;
		case LIST:
			startSend();
			break;
		}
		// Set after the init step, so paint never draws a state whose data is not yet built.
		state = newState;
	}

	private void updateState() {

		switch (state) {
		case MENU:
			break;
		case PHONE_INPUT:
			break;
		case SINGLE:
			break;
		case LIST:
			doSending();
			break;
		}
	}

	/**
	 * Runs under the same lock as onKeyCode and onKeyRelease, so a key cannot arrive between the
	 * handler call and the clear.
	 */
	private synchronized void dispatchKey() {

		switch (state) {
		case MENU:
			onMenuKey(pendingKey);
			break;
		case PHONE_INPUT:
			onPhoneKey(pendingKey);
			break;
		case SINGLE:
			onSingleKey(pendingKey);
			break;
		case LIST:
			onSendKey(pendingKey);
			break;
		}
		pendingKey = 0;
	}

	private boolean enableTab(int tab) {
		// For example, activeTabs 0x05 enables items 0 and 2 and hides item 1.
		if ((activeTabs & (1 << tab)) == 0)
			return false;
		else
			return true;
	}

	/**
	 * Only the first occurrence is handled; with replace false the placeholder is removed rather
	 * than replaced.
	 */
	private String replaceTemplate(String source, String target,
			String template, boolean replace) {
		// With source "a[X]b" and template "[X]", replace true gives "a" + target + "b", and
		// replace false gives "ab".
		int i = source.indexOf(template);
		if (i == -1)
			return source;
		if (replace) {
			return source.substring(0, i) + target
					+ source.substring(i + template.length(), source.length());
		}
		return source.substring(0, i)
				+ source.substring(i + template.length(), source.length());
	}

	/**
	 * Fills a triangle from horizontal lines, then draws a white outline. startTop gives an up
	 * arrow at vArrowPos; otherwise a down arrow size + 3 pixels above the bottom.
	 */
	private void drawArrow(Graphics g, int size, boolean startTop, int vArrowPos) {
		if (g == null || size < 1)
			return;
		// For the up arrow, lines shrink from the base at y + size up to the tip at y. For the
		// down arrow, lines shrink from the base at y down toward the tip.
		int y = startTop ? vArrowPos : (height - size - 3);
		int x = (width >> 1) - (size >> 1);
		g.setColor(0x7facfd);
		if (startTop) {
			int tempY = y + size;
			for (int l = size; l > 0; l--) {
				// horizontal line
				g.drawLine(x - l, tempY, x + l, tempY);
				tempY--;
			}
		} else {
			for (int l = size; l > 0; l--) {
				// horizontal line
				g.drawLine(x - l, y, x + l, y);
				y++;
			}
		}

		// 白
		y = startTop ? vArrowPos : (height - size - 3);
		g.setColor(0xffffff);
		if (startTop) {
			// horizontal line
			g.drawLine(x + size, y + size, x - size, y + size);
			g.drawLine(x + size, y + size, x, y);
			g.drawLine(x - size, y + size, x, y);
		} else {
			// horizontal line
			g.drawLine(x + size, y, x - size, y);
			g.drawLine(x + size, y, x, y + size);
			g.drawLine(x - size, y, x, y + size);
		}
	}

	/**
	 * Wraps the text into at most 30 lines, after subtracting a 20-pixel horizontal and a 14-pixel
	 * vertical margin. With viewHeight 160 and lineHeight 16, pageLines is (160 - 14) / 16 = 9.
	 */
	private void processContent(String input, int viewWidth, int viewHeight) {
		if (input == null)
			return;
		int len = input.length();
		int lineWidth = 0;
		int h = 0;
		int start = 0;
		if (len == 0) {
			return;
		}
		viewWidth = (viewWidth - 10) - 10;
		viewHeight = viewHeight - 10 - 4;

		lines = new String[30];
		pageLines = viewHeight / lineHeight;
		lineCount = 0;
		String currStr = null;
		String nextStr = null;
		while (h < len) {
			currStr = input.substring(h, h + 1);
			// "/n" marks a line break
			if (currStr.equals("/")) {
				h++;
				if (h < len) {
					nextStr = input.substring(h, h + 1);
					if (nextStr.equals("n")) {
						// A "/n" at the very end is dropped, and only the text before it is
						// flushed.
						if (h == len - 1) {
							h--;
							break;
						}
						h++;
						// h points past the "n", so h - 2 excludes both marker characters from the
						// line.
						lines[lineCount] = input.substring(start, h - 2);
						lineCount++;
						start = h;
						lineWidth = 0;
					}
				}
				continue;
			}

			lineWidth += font.stringWidth(currStr);

			// A character that makes the line exactly full stays on that line, and one that
			// overflows starts the next line. With width 100 and 12-pixel characters, the ninth
			// character gives 108, so the line keeps 8 characters.
			if (lineWidth >= viewWidth) {
				if (lineWidth > viewWidth) {
					h--;
				}
				lines[lineCount] = input.substring(start, h + 1);
				lineCount++;
				start = h + 1;
				lineWidth = 0;
			}
			h++;
		}

		// Flushes the remaining partial line.
		if (lineWidth != 0) {
			lines[lineCount] = input.substring(start, h);
			lineCount++;
		}
	}

	/**
	 * Only the first call's MIDlet is stored; later arguments are ignored.
	 */
	public static final synchronized RecommendScreen getInstance(MIDlet midlet) {
		if (thisInstance == null) {
			thisInstance = new RecommendScreen(midlet);
		}
		return thisInstance;
	}

	/**
	 * Prepares a send session; the next update() enters the menu. inputBoxHeight is an eighth
	 * of the height (160 gives 20).
	 */
	public final void setup(int viewWidth, int viewHeight, String name,
			String code, String number, String title, int score) {
		width = viewWidth;
		height = viewHeight;
		topLine = 0;
		currScore = 0;
		inputCursor = 0;
		lineHeight = font.getHeight();
		inputBoxWidth = viewWidth - sideMargin;
		inputBoxHeight = viewHeight >> 3;

		// The next update leaves the previous state and then runs initMenu, because newState now
		// differs from state.
		newState = MENU;
		pendingKey = 0;
		gameName = name;
		gameCode = code;
		serviceNumber = number;
		// A negative score leaves the total at 0.
		if (score >= 0)
			currScore = score;

		// [GAME_NAME] is replaced in the static texts only once, so titles from later calls are not
		// used.
		for (int i = 0; i < contents.length; i++) {
			contents[i] = replaceTemplate(contents[i], title, "[GAME_NAME]",
					true);
		}
		friendText = replaceTemplate(friendText, title, "[GAME_NAME]", true);
	}

	/**
	 * setup copies the font height into lineHeight, so calling this after setup keeps the earlier
	 * font's line height for layout.
	 */
	public final void setTheme(Font font, int textColor, int tabActivity) {
		this.font = font;
		this.textColor = textColor;
		activeTabs = tabActivity;
	}

	public final boolean update() {
		// Clears action so that only a key handled on this tick can choose the next state.
		action = 0;
		leaveState();
		enterState();
		updateState();
		dispatchKey();

		if (state == BACK_TO_GAME) {
			return false;
		}
		// The chosen state is entered on the next call, not on this one.
		if (action != 0)
			newState = action;
		return true;
	}

	/**
	 * Does not change state or newState; setup does that.
	 */
	public final void reset() {
		pendingKey = 0;
		selected = 0;
		System.gc();
	}

	public final void paint(Graphics g, GameEngine e) {
		g.setColor(textColor);
		g.setFont(font);
		switch (state) {
		case MENU:
			drawMenu(g);
			break;
		case PHONE_INPUT:
			drawPhone(g);
			break;
		case SINGLE:
			drawSingle(g);
			break;
		case LIST:
			drawSendStatus(g);
			break;
		}

		g.setColor(0x000000);

		// PHONE_INPUT draws both soft-key variants, and LIST draws one only after sending has
		// finished or failed.
		if (state == PHONE_INPUT) {
			e.drawSoftKeys(g, false, true);
		}
		if (state == PHONE_INPUT
				|| (state == LIST && sendStatus != SEND_START)) {
			e.drawSoftKeys(g, true, false);
		}
	}

	// maps device key codes to internal key actions
	public final synchronized void onKeyCode(int code) {
		// Negative device codes map to navigation; -20 and -22 both mean SELECT. Any unlisted code
		// leaves pendingKey as it was.
		switch (code) {
		case -22:
			pendingKey = KEY_SELECT;
			break;
		case -21:
			pendingKey = KEY_BACK;
			break;
		case -20:
			pendingKey = KEY_SELECT;
			break;
		case -6:
			pendingKey = KEY_DOWN;
			break;
		case -5:
			pendingKey = KEY_RIGHT;
			break;
		case -2:
			pendingKey = KEY_LEFT;
			break;
		case -1:
			pendingKey = KEY_UP;
			break;
		case Canvas.KEY_POUND:
			pendingKey = KEY_POUND;
			break;
		case Canvas.KEY_STAR:
			pendingKey = KEY_DELETE;
			break;
		case Canvas.KEY_NUM0:
			pendingKey = KEY_NUM0;
			break;
		case Canvas.KEY_NUM1:
			pendingKey = KEY_NUM1;
			break;
		case Canvas.KEY_NUM2:
			pendingKey = KEY_NUM2;
			break;
		case Canvas.KEY_NUM3:
			pendingKey = KEY_NUM3;
			break;
		case Canvas.KEY_NUM4:
			pendingKey = KEY_NUM4;
			break;
		case Canvas.KEY_NUM5:
			pendingKey = KEY_NUM5;
			break;
		case Canvas.KEY_NUM6:
			pendingKey = KEY_NUM6;
			break;
		case Canvas.KEY_NUM7:
			pendingKey = KEY_NUM7;
			break;
		case Canvas.KEY_NUM8:
			pendingKey = KEY_NUM8;
			break;
		case Canvas.KEY_NUM9:
			pendingKey = KEY_NUM9;
			break;
		}
	}

	public final synchronized void onKeyRelease(int code) {
		// A key pressed and released before the next update is lost.
		pendingKey = 0;
	}

	public final int getBonusScore() {
		// Never returns a negative score.
		if (currScore > 0)
			return currScore;
		return 0;
	}
}
