/*
 * Passes the MIDlet lifecycle to one GameCanvas: start shows and resumes it, pause pauses it,
 * destroy makes it quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPro extends MIDlet {
	// 游戏画布
	private GameCanvas canvas = new GameCanvas(this);

	protected void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
		// 取消暂停，首次启动时开始启动画面
		this.canvas.resume();
	}

	protected void pauseApp() {
		// 暂停游戏并打开游戏菜单
		this.canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		// 结束游戏的各个循环
		this.canvas.quit();
	}
}
