/*
 * Thread base with volatile stop and down flags; nothing here sets down, so isDown() stays false
 * unless a subclass sets it.
 */
package cn.com.talrolor.channel.main;

public class HookThread extends Thread {

	protected volatile boolean stop = false;
	protected volatile boolean down = false;

	public void close() {
		this.stop = true;
	}

	public boolean isDown() {
		return this.down;
	}
}
