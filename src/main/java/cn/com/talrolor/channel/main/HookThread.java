package cn.com.talrolor.channel.main;

public class HookThread extends Thread {

	protected boolean stop = false;
	protected boolean down = false;

	public void close() {
		this.stop = true;
	}

	public boolean isDown() {
		return this.down;
	}
}
