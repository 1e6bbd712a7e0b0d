package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import CyteVia.CyteViaDeluxe;
import com.fendara.ifpm.api.ApplicationBase;

/**
 * Runs the screens: the first screen (初始化界面), the SMS activation prompt and the recommend
 * screen. A screen change is asked for through pendingState and made by the next preUpdate().
 */
public final class GameEngine {
	// Screens
	private final static int MENU = 0;
	private final static int SMS = 1;
	private final static int RECOMMEND = 2;

	// Strings table entries
	private final static int STR_TITLE = 0;
	private final static int STR_ACTIVATE = 1;
	private final static int STR_RECOMMEND = 2;
	private final static int STR_ACTIVE = 3;
	private final static int STR_SCORE = 4;
	private final static int STR_CONFIRM = 5;
	private final static int STR_BACK = 6;
	private final static int STR_PROMPT = 7; // 提示的第一行
	private final static int PROMPT_LINES = 3;

	private final static int RES_MUSIC = 1;

	// Game actions from ApplicationBase.mapKeyCode
	private final static int ACT_UP = 1;
	private final static int ACT_DOWN = 2;
	private final static int ACT_FIRE = 5;
	private final static int ACT_CONFIRM = 10;
	private final static int ACT_BACK = 11;

	public static Font textFont;
	// Kept in the record store: the activation and the recommend bonus score
	private static boolean activated;
	private static int score;
	private static RecordStore recordStore;

	public int pendingState = -1;
	// A bit per game action while its key is down
	public int keyFlags;
	private int lastKeyFlags;
	private int state = -1;
	private int selected;
	private int width;
	private int height;
	private final CyteViaDeluxe midlet;
	private SmsSender smsSender;
	private RecommendScreen recommend;

	public GameEngine(CyteViaDeluxe midlet) {
		this.midlet = midlet;
	}

	// Opens the record store, creating it, and reads the saved record if there is one.
	public static final void initRecordStore(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						recordStore.getRecord(1)));
				activated = in.readBoolean();
				score = in.readInt();
			}
		} catch (Exception e) {
			Debug.log("[RMS] " + e);
		}
	}

	private static void saveRecord() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(activated);
			out.writeInt(score);
			byte[] data = bytes.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			Debug.log("[RMS] " + e);
		}
	}

	public final void prepare() {
		textFont = Font.getDefaultFont();
		Canvas canvas = midlet.gameCanvas;
		width = canvas.getWidth();
		height = canvas.getHeight();
	}

	public final void start() {
		pendingState = MENU;
		playMusic();
	}

	private void playMusic() {
		midlet.playSound(RES_MUSIC, true, "audio/midi");
	}

	public final void preUpdate() {
		if (pendingState == -1) {
			return;
		}
		// The new screen is set up before it is shown to the key and paint threads.
		int next = pendingState;
		pendingState = -1;
		if (next == SMS) {
			String[] prompt = new String[PROMPT_LINES];
			for (int i = 0; i < PROMPT_LINES; i++) {
				prompt[i] = ApplicationBase.getString(STR_PROMPT + i);
			}
			smsSender = SmsSender.getInstance();
			smsSender.setAddressAndText(CyteViaDeluxe.smsNumber, CyteViaDeluxe.smsCommand
					+ CyteViaDeluxe.smsPrice + " " + CyteViaDeluxe.smsGameId
					+ CyteViaDeluxe.smsChannel);
			smsSender.setPrompt(prompt, 0, ApplicationBase.getString(STR_CONFIRM),
					ApplicationBase.getString(STR_BACK));
		} else if (next == RECOMMEND) {
			recommend = RecommendScreen.getInstance(midlet);
			recommend.setTheme(textFont, 0x000000, 0x07);
			recommend.setup(width, height, CyteViaDeluxe.smsGameId, CyteViaDeluxe.smsChannel,
					CyteViaDeluxe.smsNumber, ApplicationBase.getString(STR_TITLE), score);
		}
		state = next;
	}

	public final void update() {
		// Only keys that went down since the last update act.
		int pressed = keyFlags & ~lastKeyFlags;
		lastKeyFlags = keyFlags;
		boolean fire = (pressed & (1 << ACT_FIRE | 1 << ACT_CONFIRM)) != 0;
		switch (state) {
		case MENU:
			if ((pressed & (1 << ACT_UP | 1 << ACT_DOWN)) != 0) {
				selected = 1 - selected;
			} else if (fire && selected == 1) {
				pendingState = RECOMMEND;
			} else if (fire && !activated) {
				pendingState = SMS;
			} else if ((pressed & 1 << ACT_BACK) != 0) {
				midlet.exit();
			}
			break;
		case SMS:
			// 1 sent, 2 failed, 3 cancelled; only a confirmed send is kept.
			int result = smsSender.updateState(fire, (pressed & 1 << ACT_BACK) != 0);
			if (result == 1) {
				activated = true;
				saveRecord();
			}
			if (result != 0) {
				pendingState = MENU;
			}
			break;
		case RECOMMEND:
			if (!recommend.update()) {
				if (score != recommend.getBonusScore()) {
					score = recommend.getBonusScore();
					saveRecord();
				}
				pendingState = MENU;
			}
			break;
		}
	}

	public final void paint(Graphics g) {
		g.setFont(textFont);
		drawBorder(g, 0, 0, width, height);
		switch (state) {
		case MENU:
			int lineHeight = textFont.getHeight() + 2;
			int y = height / 2 - 2 * lineHeight;
			drawCentered(g, ApplicationBase.getString(STR_TITLE), y, 0x000000);
			drawCentered(g, ApplicationBase.getString(activated ? STR_ACTIVE : STR_ACTIVATE),
					y + 2 * lineHeight, selected == 0 ? 0xff0000 : 0x000000);
			drawCentered(g, ApplicationBase.getString(STR_RECOMMEND), y + 3 * lineHeight,
					selected == 1 ? 0xff0000 : 0x000000);
			drawCentered(g, ApplicationBase.getString(STR_SCORE) + score, y + 5 * lineHeight,
					0x000000);
			drawSoftKeys(g, true, true);
			break;
		case SMS:
			smsSender.draw(g, this, 1, width, height, false);
			break;
		case RECOMMEND:
			recommend.paint(g, this);
			break;
		}
	}

	private void drawCentered(Graphics g, String text, int y, int color) {
		drawColoredText(g, text, width - textFont.stringWidth(text) >> 1, y, 0, color);
	}

	public final void keyPressed(int keyCode) {
		keyFlags |= 1 << midlet.mapKeyCode(keyCode);
		if (state == RECOMMEND) {
			recommend.onKeyCode(keyCode);
		}
	}

	// A held key acts again on the next update.
	public final void keyRepeated(int keyCode) {
		lastKeyFlags &= ~(1 << midlet.mapKeyCode(keyCode));
		keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		keyFlags &= ~(1 << midlet.mapKeyCode(keyCode));
		if (state == RECOMMEND) {
			recommend.onKeyRelease(keyCode);
		}
	}

	// Keys held when the MIDlet paused are forgotten.
	public final void pause() {
		lastKeyFlags = 0;
		if (recommend != null) {
			recommend.onKeyRelease(0);
		}
	}

	// Plays the music again after a pause or a hide.
	public final void onShow() {
		if (GameState.suspended) {
			GameState.suspended = false;
			playMusic();
		}
	}

	public final void onHide() {
		midlet.pause();
	}

	// Labels of the confirm (right soft key) and back (left soft key) keys, in the current colour.
	public final void drawSoftKeys(Graphics g, boolean confirm, boolean back) {
		Font font = g.getFont();
		int y = height - font.getHeight() - 2;
		if (confirm) {
			String label = ApplicationBase.getString(STR_CONFIRM);
			drawText(g, label, width - font.stringWidth(label) - 2, y, 0);
		}
		if (back) {
			drawText(g, ApplicationBase.getString(STR_BACK), 2, y, 0);
		}
	}

	// Fills the area white and frames it; leaves the colour black.
	public final void drawBorder(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(0x7facfd);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x000000);
	}

	// Text is placed by its top-left corner whatever anchor is passed.
	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawColoredText(Graphics g, String text, int x, int y, int anchor,
			int color) {
		int oldColor = g.getColor();
		g.setColor(color);
		drawText(g, text, x, y, anchor);
		g.setColor(oldColor);
	}

	// Breaks the text at each separator, then wraps each piece to the width.
	public final String[] wrapText(String text, char separator, int maxWidth, Font font) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(separator, start);
			if (end == -1) {
				end = text.length();
			}
			int lineStart = start;
			for (int i = start + 1; i < end; i++) {
				if (font.substringWidth(text, lineStart, i + 1 - lineStart) > maxWidth) {
					lines.addElement(text.substring(lineStart, i));
					lineStart = i;
				}
			}
			lines.addElement(text.substring(lineStart, end));
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
