/*
 * Splits one of its fixed texts into rows and draws a scrollable window of them inside a clipped
 * box. init must run first, because it sets the box, row height, first row and step and builds
 * lines. After that, scrollUp and scrollDown move the first shown row, and draw paints from that
 * row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 文字框：剧情对话、帮助和关于信息
class Menu {
	// 0为关于信息，1为游戏帮助，2以后为剧情对话
	private static final String[] texts = new String[] {
			"横版动作游戏\n版本：1.0\n\n操作说明请看游戏帮助。",
			"4/6键左右前进\n2键跳跃、爬梯、进门\n8键向下爬、离开山洞\n5键'灭魔斩'攻击\n1键'射日弓'攻击\n3键'穿云刺'攻击\n0键'紫电破'攻击\n*键使用'回血剂'\n#键使用'凝神液'\n左软键：攻击、确定\n右软键：游戏菜单、返回",
			"妖魔夺走了宝珠，我要把它夺回来！",
			"前方山路危险，千万小心。",
			"小子，竟敢闯到这里来！",
			"妖将已除，继续前进！",
			"山中的兵营驻满了妖兵。",
			"兄弟们，把他围起来！",
			"兵营已破，只剩最后一关了。",
			"魔王就在前面的宫殿里。",
			"宝珠归我所有，你来送死吗？",
			"宝珠终于夺回，天下太平了。" };

	private String[] lines;	// 折行后的各行文字
	private int x;
	private int y;
	private int width;
	private int height;
	private int lineHeight;
	private int line;		// 当前显示的第一行
	private int step;		// 每次滚动的行数
	private Font font;

	// 设定文字框：文字编号、位置、大小、行高、起始行、是否折行、滚动步长
	void init(int text, int x, int y, int width, int height, int lineHeight,
			int firstLine, boolean wrap, int step) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.lineHeight = lineHeight;
		this.line = firstLine;
		this.step = step;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// 中文没有空格，按字折行
		Vector rows = new Vector();
		String s = texts[text];
		int start = 0;
		// The loop runs one index past the end so the text after the last newline also becomes a
		// row; a trailing newline gives an empty last row.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				rows.addElement(s.substring(start, i));
				start = i + 1;
			} else if (wrap && i > start
					&& this.font.substringWidth(s, start, i - start + 1) > width) {
				// Adding char i would pass the width, so the row ends before it and i starts the
				// next row; the i > start test keeps at least one char in every row.
				rows.addElement(s.substring(start, i));
				start = i;
			}
		}
		this.lines = new String[rows.size()];
		rows.copyInto(this.lines);
	}

	// 向上滚动
	void scrollUp() {
		this.line -= this.step;
		if (this.line < 0) {
			this.line = 0;
		}
	}

	// 向下滚动，最后一行显示出来后不再滚动
	void scrollDown() {
		if (this.line + this.height / this.lineHeight < this.lines.length) {
			this.line += this.step;
		}
	}

	void draw(Graphics g) {
		g.setFont(this.font);
		g.setColor(255, 255, 255);
		g.setClip(this.x, this.y, this.width, this.height);
		// Only rows whose bottom edge fits inside height are drawn, so a half-visible row is left
		// out.
		for (int i = this.line; i < this.lines.length
				&& (i - this.line + 1) * this.lineHeight <= this.height; i++) {
			g.drawString(this.lines[i], this.x, this.y + (i - this.line) * this.lineHeight,
					Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
