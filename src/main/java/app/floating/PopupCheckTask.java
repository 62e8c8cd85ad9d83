/*
 * Timer task that, on each run, checks whether the owner's popupWindow exists and is showing. It
 * reports the answer by sending an empty message with what 1 or 0 to the owner's messageHandler.
 * It runs on the Timer's thread, so it only sends messages and leaves any UI work to the handler.
 */
package app.floating;

import java.util.TimerTask;

public class PopupCheckTask extends TimerTask {
    public final FloatButton owner;

	public PopupCheckTask(FloatButton owner) {
		this.owner=owner;
	}

	@Override
	public void run()
	{
		// 依PopupWindow是否顯示中通知Handler (1: 顯示中, 0: 未顯示)
        if(owner.popupWindow != null && owner.popupWindow.isShowing()) {
            owner.messageHandler.sendEmptyMessage(1);
        }
        else {
            owner.messageHandler.sendEmptyMessage(0);
        }
	}
}
