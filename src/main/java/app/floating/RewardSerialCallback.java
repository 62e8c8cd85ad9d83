/*
 * Handles the server reply to a serial-number request for a RewardPage. It closes the page's
 * progress dialog, reads auth and desc from the JSON and shows desc in the page's dialog.
 */
package app.floating;

import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.RewardPage;

import org.json.JSONObject;

public class RewardSerialCallback implements FutureCallback {

    public final RewardPage rewardPage;

    public RewardSerialCallback(RewardPage rewardPage) {
        this.rewardPage = rewardPage;
    }

    @Override
    public void onCompleted(Exception e, Object message) {
        String result = (String) message;
        //progress
        rewardPage.progressDialog.dismiss();
        String auth;
        String desc;
        try {
            JSONObject jsonObject = new JSONObject(result);
            auth = jsonObject.getString("auth");
            desc = jsonObject.getString("desc");

            // auth must be numeric text. Only 1 puts SerNum into the serial field, and any missing
            // key or parse error shows the fixed error message instead.
            int authCode = Integer.valueOf(auth);

            if (authCode == 1) {
                String SerNum = jsonObject.getString("SerNum");
                rewardPage.serialNumberText.setText(SerNum);
            }

            rewardPage.showDialog("領獎中心", desc);

        } catch (Exception exception) {
            rewardPage.showDialog("領獎中心", "錯誤:取得序號出現錯誤");
        }
    }
}
