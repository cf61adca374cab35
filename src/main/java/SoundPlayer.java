/*
 * Plays one MIDI resource at a time through an MMAPI Player, closing any current player before it
 * starts another. The static enabled flag and the per-instance paused flag both gate playSound,
 * and turning either one off closes whatever is playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;

// 游戏音效，编号n的声音资源为 /n.mid
public class SoundPlayer {
	// 音效开关
	public static boolean enabled;
	private boolean paused;
	private javax.microedition.media.Player player;

	// 开启或关闭音效，关闭时停止正在播放的声音
	void setSoundOn(boolean on) {
		enabled = on;
		if (!on) {
			this.stop();
		}
	}

	// 暂停时停止正在播放的声音
	void setPaused(boolean pause) {
		this.paused = pause;
		if (pause) {
			this.stop();
		}
	}

	// 播放编号为id的声音，loop为真时循环播放
	void playSound(int id, boolean loop) {
		if (!enabled || this.paused) {
			return;
		}
		this.stop();
		try {
			InputStream in = this.getClass().getResourceAsStream("/" + id + ".mid");
			this.player = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 repeats until stop closes the player.
			this.player.setLoopCount(loop ? -1 : 1);
			this.player.start();
		} catch (Exception e) {
			// 没有声音设备时游戏照常进行
			e.printStackTrace();
		}
	}

	private void stop() {
		if (this.player != null) {
			try {
				this.player.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.player = null;
		}
	}
}
