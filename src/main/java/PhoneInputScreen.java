/*
 * Runs a phone-number entry screen for uploading a score, driven by a byte state: 0 edits digits,
 * 1 asks for confirmation, 2 performs the upload in update, then 3 (failure) or 4 (success) wait
 * for any key to return to 0. The constructor builds score messages from the shared BattleScreen
 * counters, and splitText cuts them into pages for drawLines. handleKey edits the number and moves
 * the state forward, update runs the upload and drives the cursor blink, and render draws whatever
 * the current state calls for.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PhoneInputScreen 
{
	public byte messageIndex = 0;
	/**
	 * Counts from 0 up to 11 while editing and then wraps to 0; render shows the cursor only while
	 * it is below 5, so the cursor blinks.
	 */
	private byte blinkTimer = 0;
	/**
	 * Insert position measured back from the end of inputText, kept between -length and 0. At 0,
	 * digits are appended.
	 */
	private byte cursorOffset = 0;
	BattleScreen game;
	Graphics graphics;
	private byte state = 0;
	String [] messages;
	public int page;
	public int pageCount;

	public String [] lines;

	public PhoneInputScreen(BattleScreen game, Graphics g)
	{
		this.game = game;
		this.graphics = g;
		initMessages();
		BattleScreen.screenId = -127;
	}

	final void initMessages()
	{
		if (game.catchRecords == null) 
		{
			game.loadCounters();
		}
		// The shift binds after the division, so 42 records give 4200 / 84 = 50, doubled to 100.
		int score = (game.catchRecords[85] * 100) / 84 << 1;
		if (score > game.bestScore) 
		{
			game.bestScore = score;
		}
		messageIndex = 0;
		this.messages = new String [] {
			"您目前的宠物捕获度为" + (game.catchRecords[85] * 100 / 84) + "%,获得的游戏积分为" + (game.catchRecords[85] * 100 / 84 << 1) + "分,兑换成QQ积分为" + (game.catchRecords[85] * 100 / 84) + "分，累计最高游戏积分为" + game.bestScore + "分，累积最高QQ积分为" + (game.bestScore / 2) + "分。",
			"您的游戏积分兑换成QQ积分是" + (game.bestScore / 2) + "分(每2分游戏积分可兑换1分QQ积分！)。免费上传QQ积分（不含通信费），赢取大奖！",
			"通过QQ手游PK台的WAP页面查看自己的QQ游戏积分排名，挑战QQ手游PK台，PK英雄榜，赢取大奖！是否查看？",
			"您每新得到一种宠物图鉴里的怪兽就可以获得对应积分！每2分游戏积分可兑换1分QQ积分。努力探索吧!祝您游戏愉快!",
			"确定键免费上传积分，返回键返回游戏积分查询菜单！"};
		this.lines = splitText(this.messages[this.messageIndex], (byte) 10);
		page = 1;
	}

	public final void update()
	{
		if (state == 2) 
		{
			Launcher launcher = Launcher.forConnection(game.owner.midlet);
			// Sends half the best score, which matches the halved total shown in the messages.
			boolean uploaded = launcher.checkPoints(1, 0, 0, game.inputText, game.bestScore / 2);
			// The state leaves 2 at once, so each confirmation runs the upload only once.
			state = uploaded ? (byte) 4 : (byte) 3;
			game.owner.saveBestScore();
		}
		if (state == 0 && blinkTimer++ > 10) 
		{
			blinkTimer = 0;
		}
	}

	public final void handleKey(int key)
	{
		blinkTimer = 0;
		if (state == 0) 
		{
			// Caps the number at 13 digits, which matches the 13-character-wide box in render.
			if (game.inputText.length() < 13) 
			{
				String digit = "";
				switch (key) 
				{
				case Canvas.KEY_NUM0:
					digit = "0";
					break;
				case Canvas.KEY_NUM1:
					digit = "1";
					break;
				case Canvas.KEY_NUM2:
					digit = "2";
					break;
				case Canvas.KEY_NUM3:
					digit = "3";
					break;
				case Canvas.KEY_NUM4:
					digit = "4";
					break;
				case Canvas.KEY_NUM5:
					digit = "5";
					break;
				case Canvas.KEY_NUM6:
					digit = "6";
					break;
				case Canvas.KEY_NUM7:
					digit = "7";
					break;
				case Canvas.KEY_NUM8:
					digit = "8";
					break;
				case Canvas.KEY_NUM9:
					digit = "9";
					break;
				}
				// Keys other than 0 to 9 leave digit empty, so this rebuild changes nothing for
				// them.
				game.inputText = game.inputText.substring(0, game.inputText.length() + cursorOffset) + digit + game.inputText.substring(game.inputText.length() + cursorOffset, game.inputText.length());
			}
			if (key == -8 || key == Canvas.KEY_STAR) 
			{
				// Needs at least one character in front of the cursor. At offset -length there is
				// none, so nothing is deleted.
				if (game.inputText.length() + cursorOffset - 1 >= 0) 
				{
					game.inputText = game.inputText.substring(0, game.inputText.length() + cursorOffset - 1) + game.inputText.substring(game.inputText.length() + cursorOffset, game.inputText.length());
				}
			}
			else
				if (key == -6) 
				{
					state = 1;
				}
				else
					if (key == -7) 
					{
						messageIndex = 2;
						page = 1;
						lines = splitText(this.messages[this.messageIndex], (byte) 10);
						if (game.owner.screenState != 30) 
						{
							BattleScreen.screenId = -127;
						}
					}
					else
						if (key == -3) 
						{
							// The post-decrement moves first and the clamp then pulls it back.
							// With length 3 and offset -3, it goes to -4 and is reset to -3.
							if (cursorOffset-- <= -game.inputText.length()) 
							{
								cursorOffset = (byte) -game.inputText.length();
							}
						}
						else
		if (key == -4) 
		{
								// Same pattern in the other direction: from 0 it briefly becomes 1
								// and is then reset to 0.
								if (cursorOffset++ >= 0)
			{
				cursorOffset = 0;
							}
						}
		}
		else
			if (state == 1) 
			{
				if (key == -6) 
				{
					state = 2;
				}
				else
					if (key == -7) 
					{
						state = 0;
						page = 1;
					}
			}
			else
				if (state == 3) 
				{
					state = 0;
				}
				else
					if (state == 4) 
					{
						state = 0;
						if (game.owner.screenState != 30) 
						{
							BattleScreen.screenId = -127;
						}
						messageIndex = 2;
						page = 1;
						lines = splitText(this.messages[this.messageIndex], (byte) 10);
					}
		// Runs after every key, so each change is redrawn.
		game.owner.refresh();
	}

	final void render()
	{
		graphics = game.owner.graphics;
		game.drawFrame(0, 0, 176, 208, 0);
		game.drawFrame(0, 0, 176, 16, 0);
		graphics.setColor(3284998);
		graphics.drawString("请输入上传的QQ号:", 7, 20, 0);
		graphics.drawString("QQ:", 7, 34, 0);
		graphics.drawString("C 键或 * 键退格", 169, 118, 40);
		int w = GameCanvas.font.stringWidth("Q");
		graphics.setColor(5925708);
		graphics.fillRect(2, 59, 13 * w, 16);
		graphics.setColor(0);
		graphics.drawRect(2, 59, 13 * w, 16);
		graphics.setColor(16777215);
		graphics.drawString(game.inputText, 5, 60, 0);
		int dw = GameCanvas.font.stringWidth("0");
		if (blinkTimer < 5) 
		{
			// With 5 digits, offset -2 and an 8-pixel digit width, x = 5 + 40 - 16 = 29, which
			// lies between the third and fourth digits.
			int x = 5 + game.inputText.length() * dw + cursorOffset * dw;
			graphics.drawLine(x, 59, x, 73);
		}
		if (state == 0) 
		{
			game.drawSoftKeys(true, true);
		}
		else
			if (state == 1) 
			{
				game.drawFrame(10, 151, 156, 26, 0);
				graphics.setColor(0);
				graphics.drawString("确定发送吗?", 88, 156, 17);
				game.drawSoftKeys(true, true);
			}
			else
				if (state == 2) 
				{
					game.drawFrame(10, 151, 156, 26, 0);
					graphics.setColor(0);
					graphics.drawString("短信发送中……", 88, 156, 17);
				}
		if (state == 4) 
		{
			game.drawFrame(10, 151, 156, 26, 0);
			graphics.setColor(0);
			graphics.drawString("积分已成功上传！", 88, 156, 17);
			game.drawSoftKeys(true, false);
		}
		else
			if (state == 3) 
			{
				game.drawFrame(10, 151, 156, 26, 0);
				graphics.setColor(0);
				graphics.drawString("积分上传失败！", 88, 156, 17);
				game.drawSoftKeys(true, false);
			}
	}

	// Splits the text into chunks of 10 characters; the second argument is not used
	public final String[] splitText(String s, byte lineCount) 
	{
		// Rounds up, so 25 characters make 3 lines. pageCount is then also set as a side effect,
		// here to 1.
		int lines = s.length() / 10 + (s.length() % 10 == 0 ? 0 : 1);
		pageCount = lines / 3 + (lines % 3 == 0 ? 0 : 1);
		String[] lineList = new String [lines];
		for (int l = 0; l < lineList.length; l++) 
		{
			int start = l * 10;
			int end = start + 10;
			if (end > s.length()) 
			{
				end = s.length();
			}
			lineList[l] = s.substring(start, end);
		}
		return lineList;
	}

	final void drawLines(Graphics g, String[] lines, int position)
	{
		g.setColor(0);
		int l = 0;
		for (int i = (this.page - 1) * 3; i < (this.page - 1) * 3 + 3 && i < lines.length; i++) 
		{
			// l = 0, 1 and 2 give y = 124, 138 and 152, stepping 14 pixels down the screen.
			g.drawString(lines[i], 88, 208 - 14 * (3 - l + 1) - 28, 17);
			l++;
		}
	}
}
