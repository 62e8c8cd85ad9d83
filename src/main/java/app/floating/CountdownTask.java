/*
 * Counts phoneLogin.countdownSeconds down once per second on its handler. LoginCallback sets the
 * count to 120 and posts this task at once, so the first run leaves 119.
 */
package app.floating;

/*
   倒數計時
*/
public class CountdownTask implements Runnable {
    public final LoginCallback owner;

    public CountdownTask(LoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.phoneLogin.countdownSeconds--;
        // 將Runnable加入到隊列裡，並每隔1秒執行一次
        owner.phoneLogin.handler.postDelayed(this, 1000);
        // 當倒數結束時，從隊列中移除Runnable
        if (owner.phoneLogin.countdownSeconds == 0) {
            // The removal comes after the repost, so the run just scheduled is cancelled and the
            // count stops at 0.
            owner.phoneLogin.handler.removeCallbacks(owner.phoneLogin.pendingRunnable);
        }
    }
}
