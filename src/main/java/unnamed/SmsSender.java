/*
 * Shows a prompt for sending a text message, sends it over the wireless messaging API on a
 * background thread, and draws the progress and the result. getInstance hands out one shared
 * instance, resetting it on each later call. The caller then sets the address, text and prompt,
 * calls updateState once per frame with key input, and paints with draw. The state moves through 1
 * (prompt), 2 (sending), 3 (sent), 4 (failed) and 5 (cancelled): run moves 2 to 3 or 4 from its
 * own thread, and updateState turns the end states into return codes 1, 2 and 3, or 0 otherwise.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	// 发送手机短信的界面

	private SmsSender() {

		reset();
	}

	/**
	 * Creates the instance on the first call; later calls keep the same object but clear it back
	 * to state 1, so each call starts a fresh send.
	 */
	public static final SmsSender getInstance() {

		if (self == null) {

			self = new SmsSender();

		} else {

			self.reset();
		}

		return self;
	}

	// 已发送 (state 3)
	public static final boolean isSent() {

		// Reads the shared instance directly, so getInstance must have run before this or
		// hasFailed is called.
		return self.state == 3;
	}

	// 发送失败 (state 4)
	public static final boolean hasFailed() {

		return self.state == 4;
	}

	// 重置短信发送
	public final void reset() {

		address = null;
		message = null;

		// 状态
		state = 1;

		// 信息
		if (strings != null) {

			for (int i = 0; i < strings.length; i++) {

				strings[i] = null;
			}

			strings = null;
		}

		// 菜单
		softKey2 = null;
		softKey1 = null;

		scrollTimer = 0;

		timer = 0;
	}

	public final synchronized void setAddressAndText(final String address,
			final String message) {

		Debug.check(address != null && !address.equals(""), "address format error!");

		Debug.check(message != null && !message.equals(""), "message format error!");

		Debug.log("[SMS] Address: " + address);

		this.address = "sms://" + address;

		Debug.log("[SMS] " + message);

		this.message = message;
	}

	public final synchronized void setPrompt(final String[] strings,
			final int scroll, final String softKey1, final String softKey2) {

		Debug.check(strings != null, "prompt string error!");

		// A copy, so that reset() clears this one and not the caller's array.
		this.strings = new String[strings.length];
		System.arraycopy(strings, 0, this.strings, 0, strings.length);

		// The value is cut to a short, so larger values wrap.
		this.scrollTimer = (short) scroll;

		this.softKey1 = softKey1;

		this.softKey2 = softKey2;
	}

	public final byte updateState(final boolean fire, final boolean cancel) {

		// timer is a byte, so after 127 the increment goes negative and it restarts at 0, keeping
		// it within 0..127.
		if (++timer < 0) {

			timer = 0;
		}

		switch (state) {

		case 1:

			// Acts on odd ticks only, so scrollTimer drops by 8 on every second call.
			if ((timer & 1) >= 1) {

				scrollTimer -= 8;
			}

			if (fire) {

				// 按下fire建

				state = 2;

				// The send runs on its own thread so this method keeps returning while the network
				// call blocks; run later sets state to 3 or 4.
				new Thread(this).start();

			} else if (cancel) {

				// 按下删除键(返回键)

				state = 5;
			}

			break;

		case 2:

			try {

				// While waiting for run, each call pauses the calling thread for 200 ms.
				Thread.sleep(200L);

			} catch (InterruptedException ex) {
			}

			break;

		case 3:

			if (fire) {

				// 按下fire或任意键
				// 变为开始初始化界面
				return 1;
			}

			break;

		case 4:

			if (fire) {

				// 按下fire或任意键
				// 退回到初始化界面
				return 2;
			}

			break;

		case 5:

			// 按下删除键(返回键)
			// 退回到初始化界面
			return 3;

		default:

			break;
		}

		return 0;
	}

	public final void run() {

		MessageConnection connect = null;

		try {

			// Any exception, including a failed cast or an open with no address set, ends in state
			// 4; an opened connection is closed either way.
			connect = (MessageConnection) Connector.open(address);

			TextMessage msg = (TextMessage) connect.newMessage("text");

			msg.setPayloadText(message);

			connect.send(msg);

			state = 3;

			Debug.log("[SMS] SMS send successfully :)");

		} catch (Exception ex) {

			state = 4;

			Debug.log("[SMS] SMS send error!");

		} finally {

			if (connect != null) {

				try {

					connect.close();

				} catch (IOException ioe) {

					Debug.log("[SMS] Close SMS connection error caught!");
				}
			}
		}
	}

	// 界面
	public final void draw(final Graphics graphics, final GameEngine game,
			final int selectItem, final int scrWidth, final int scrHeight,
			final boolean leftAlignedSoftKeys) {

		// 画边框
		game.drawBorder(graphics, 0, 0, scrWidth, scrHeight);

		// 字体和字体高度
		Font font = graphics.getFont();
		int fontHeight = font.getHeight() + 2;

		int labelWidth;
		int textWidth;
		int item;
		boolean highlighted;
		int lineY;
		String[] lines;
		int x;
		highlighted = false;

		// In state 5 only the border is drawn.
		switch (state) {

		case 1:

			graphics.setClip(0, 0, scrWidth, scrHeight);

			item = 0;
			highlighted = false;

			// Centres the block vertically: with a 320-pixel screen, 5 lines and fontHeight 16,
			// the first line starts at (320 - 80) >> 1 = 120. strings must have been set by
			// setPrompt, or this throws.
			lineY = (scrHeight - strings.length * fontHeight) >> 1;

			for (int n = 0; n < strings.length; n++) {

				// Lines wholly above the top are skipped, and so are lines that would leave no
				// room for the soft-key row, though lineY still advances past them.
				if (lineY + fontHeight <= 0) {

					if (n == strings.length - 1) {

						break;
					}

					lineY += fontHeight;

				} else if (lineY + fontHeight * 2 > scrHeight) {

					lineY += fontHeight;

				} else {

					// Lines starting with & are selectable items numbered from 1. The item equal
					// to selectItem turns on the red highlight, which stays on for the plain lines
					// after it until the next item.
					if (strings[n].startsWith("&")) {

						if (selectItem == ++item) {

							highlighted = true;

						} else if (highlighted) {

							highlighted = false;
						}
					}

					final String text = (strings[n].startsWith("&")) ? strings[n]
							.substring(1) : strings[n];

					textWidth = GameEngine.textFont.stringWidth(text);

					// Minus binds tighter than the shift, so x is (scrWidth - textWidth) / 2.
					game.drawColoredText(graphics, text, scrWidth - textWidth >> 1, lineY, 5,
							(highlighted) ? 0xff0000 : 0);

					lineY += fontHeight;
				}
			}

			textWidth = (softKey1 != null) ? font.stringWidth(softKey1) : 0;

			// softKey1 goes at the left when leftAlignedSoftKeys is set and otherwise at the
			// right; softKey2 takes the other corner.
			x = (leftAlignedSoftKeys) ? 2 : scrWidth - textWidth
					- 2;

			if (softKey1 != null && softKey1.length() > 0) {

				game.drawText(graphics, softKey1, x,
						scrHeight - fontHeight - 2, 5);
			}

			labelWidth = (softKey2 != null) ? font.stringWidth(softKey2) : 0;

			x = (leftAlignedSoftKeys) ? scrWidth - labelWidth
					- 2 : 2;

			if (softKey2 != null && softKey2.length() > 0) {

				game.drawText(graphics, softKey2, x,
						scrHeight - fontHeight - 2, 5);
			}

			break;

		case 2:

			graphics.setClip(0, 0, scrWidth, scrHeight);

			final String sending = "正在发送短信";

			final String wait = "请稍候...";

			lineY = scrHeight - (2 * fontHeight) >> 1;

			labelWidth = font.stringWidth(sending);

			x = scrWidth - labelWidth >> 1;

			graphics.drawString(sending, x, lineY, Graphics.LEFT | Graphics.TOP);

			lineY += fontHeight;

			textWidth = font.stringWidth(wait);

			x = scrWidth - textWidth >> 1;

			game.drawText(graphics, wait, x, lineY, 5);

			break;

		case 3:

		case 4:

			graphics.setClip(0, 0, scrWidth, scrHeight);

			String s;

			if (state == 3) {

				s = "祝贺您，功能已经开启，祝您玩的愉快！";

			} else {

				s = "短信发送失败";
			}

			// Wraps at '^' and to a width 40 pixels narrower than the screen; only softKey1 is
			// shown in these end states.
			lines = game.wrapText(s, '^', scrWidth - 40,
					font);

			lineY = scrHeight - (lines.length * fontHeight) >> 1;

			for (int n = 0; n < lines.length; n++) {

				textWidth = font.stringWidth(lines[n]);

				x = scrWidth - textWidth >> 1;

				game.drawText(graphics, lines[n], x, lineY, 5);

				lineY += fontHeight;
			}

			labelWidth = (softKey1 != null) ? font.stringWidth(softKey1) : 0;

			x = (leftAlignedSoftKeys) ? 2 : scrWidth - labelWidth
					- 2;

			if (softKey1 != null && softKey1.length() > 0) {

				game.drawText(graphics, softKey1, x,
						scrHeight - fontHeight - 2, 5);
			}

			break;
		}
	}

	// 字段
	private String address;

	private String message;

	// 界面信息

	// 状态
	private byte state;

	// 提示字符
	private String[] strings;

	// 提示字符滚动
	private short scrollTimer;

	// 按键
	private String softKey2, softKey1;

	// 时间
	private byte timer;

	// single instance
	private static SmsSender self = null;

}
