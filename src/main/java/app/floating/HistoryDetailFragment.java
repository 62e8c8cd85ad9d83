/*
 * Shows one message thread fetched from a server and lets the user post a reply with up to four
 * image attachments. onCreateView binds the views by resource name, then onViewCreated reads the
 * fragment arguments and calls loadDetail, which sends a signed POST whose answer
 * parseDetailResponse turns into detailCollection before showDetails builds and styles one row per
 * entry. The reply path runs openImagePicker, then onActivityResult (which fills filePaths and
 * fileSize), then onSubmitClick, submitRequest and showReplyDialog, which reloads the thread. The
 * account id, uid and token used to sign both requests come from SharedPreferences, with the keys
 * chosen by the stored LoginType.
 */
package app.floating;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.velmerex.softstarsdk.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailFragment extends Fragment implements MessageDialog.Callback {
    public TextView dateText, sortNameText, subjectText, fileNameText;
    public LinearLayout requestLayout, answerContainer;
    public ImageButton editButton, cancelButton, accessoryButton, againButton;
    public EditText contentEdit;
    public MessageDialog dialog;
    public String gameId, nid, url, serverId, status;
    public ScrollView scrollView;
    public View rootView;
    /**
     * answerLayoutId holds the thread container's resource id. flagCount counts the entries whose
     * Flag is "0" in the last load. fileCount is set only by the API 29 branch of
     * getPathsFromIntent.
     */
    public int answerLayoutId, flagCount, fileCount;
    /**
     * Maps each entry's position in the response's "desc" array to its fields. The keys are
     * "Flag", "Content" and "ImgUrl", and each is present only if the entry had that field.
     */
    public Map<Integer, Map<String, String>> detailCollection;
    /**
     * Chooses between the test and live endpoints in both requests, read once when the fragment
     * object is created.
     */
    public boolean testMode = AnalyticsApplication.isTestServer();
    /**
     * Total size in bytes of the current attachment selection, summed in onActivityResult and
     * checked in onSubmitClick.
     */
    public Long fileSize = 0L;
    /**
     * Stays null until the first image pick, and is set back to null after a reply is answered, so
     * submitRequest then sends no files.
     */
    public ArrayList<String> filePaths;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every layout, id and drawable is looked up by name in the host package at runtime, so
        // the resources must exist under exactly these names.
        final int layoutId = getResources().getIdentifier("historydetaillayout", "layout", getActivity().getPackageName());
        rootView = inflater.inflate(layoutId, container, false);

        int dateTextId  = getResources().getIdentifier("showDate", "id", getActivity().getPackageName());
        int sortTextId  = getResources().getIdentifier("showSort", "id", getActivity().getPackageName());
        int subjectTextId  = getResources().getIdentifier("showSubject", "id", getActivity().getPackageName());

        int showEditContentId  = getResources().getIdentifier("showEditContent", "id", getActivity().getPackageName());
        int showRequestContentId  = getResources().getIdentifier("showRequestContent", "id", getActivity().getPackageName());
        int scrollViewId = getResources().getIdentifier("scrollView", "id", getActivity().getPackageName());

        int edContentId  = getResources().getIdentifier("edContent", "id", getActivity().getPackageName());
        int requestCancelId = getResources().getIdentifier("requestCancel", "id", getActivity().getPackageName());
        int requestAccessoryId = getResources().getIdentifier("requestAccessory", "id", getActivity().getPackageName());
        int requestAgainId = getResources().getIdentifier("requestAgain", "id", getActivity().getPackageName());
        int answerLayoutIdFind = getResources().getIdentifier("answerLayout", "id", getActivity().getPackageName());
        int fileId = getResources().getIdentifier("fileName", "id", getActivity().getPackageName());
        answerLayoutId  =  answerLayoutIdFind;

        dateText = rootView.findViewById(dateTextId);
        sortNameText = rootView.findViewById(sortTextId);
        subjectText = rootView.findViewById(subjectTextId);

        editButton = rootView.findViewById(showEditContentId);
        requestLayout = rootView.findViewById(showRequestContentId);
        contentEdit = rootView.findViewById(edContentId);
        cancelButton = rootView.findViewById(requestCancelId);
        accessoryButton = rootView.findViewById(requestAccessoryId);
        againButton = rootView.findViewById(requestAgainId);
        answerContainer = rootView.findViewById(answerLayoutIdFind);
        fileNameText = rootView.findViewById(fileId);
        scrollView = rootView.findViewById(scrollViewId);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Makes the host activity's window fullscreen for as long as that flag stays set.
        getActivity().getWindow().setFlags(WindowManager
                .LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The arguments bundle must carry these four keys. status is compared with "1" later to
        // decide whether replying is allowed.
        gameId = getArguments().getString("GAME_ID");
        nid = getArguments().getString("nid");
        serverId = getArguments().getString("ServerID");
        status = getArguments().getString("status");
        // A fresh map is made each time the view is created, so it starts empty before the first
        // load.
        detailCollection = new LinkedHashMap<>();
        loadDetail(nid);
    }

    /**
     * Requests the thread for nid. The sign is the lowercase MD5 of the URL-encoded account id,
     * uid, fixed key, timestamp in seconds and token, joined in that order; submitRequest builds
     * the same string.
     */
    public final void loadDetail( String nid) {
        String Uid = getUserId();
        String encodeAccID = getAccountId();
        String Token = getToken();
        // Seconds, not milliseconds, go into both the signature and the "timecall" parameter.
        long timecall = System.currentTimeMillis() / 1000L; //時間戳記
        String code = "YOUR_SIGN_KEY";
        // The single-argument encoder escapes reserved characters, so an account id "a@b" becomes
        // "a%40b". That encoded form is both signed and sent.
        String encodedAccID = URLEncoder.encode(encodeAccID);
        String temp = encodedAccID + Uid + code + timecall + Token;
        String md5 = md5(temp);

        url = testMode ?  "https://mmm-ts.service.example/auth_sdk/service_query/"
                : "https://mmm.service.example/auth_sdk/service_query/";

        // The request is asynchronous. The result string or the exception is handed to
        // parseDetailResponse, which fills the map and draws the thread.
        Ion.with(requireActivity())
                .load("POST", url)
                .setLogging("HistoryDetailFragment", Log.ERROR)
                .setBodyParameter("AccID", encodedAccID)
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("Token", Token)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("sign", md5)
                .setBodyParameter("nid", nid)
                .asString()
                .setCallback((e, result) -> parseDetailResponse(e, result));

    }

    /**
     * Builds the thread in two passes. The first pass creates the views and gives them computed
     * ids, and the second finds them by id and styles them. A Flag "0" entry at index i uses ids
     * 4i to 4i+3, and its image rows use 100+10i+3r to 102+10i+3r. A Flag "1" entry uses 1000+4i
     * to 1003+4i. For example, entry 2 with Flag "0" gets ids 8 to 11 and image rows 120 to 122
     * and 123 to 125.
     */
    public final void showDetails(Map<Integer, Map<String, String>> detailCollection) throws JSONException {

        // Flag "0" icons get the content background, and Flag "1" icons get the reply background.
        int questionBgId = getResources().getIdentifier("textdetailcontent", "drawable", getActivity().getPackageName());
        Drawable contentBg = getActivity().getResources().getDrawable(questionBgId);

        int answerBgId = getResources().getIdentifier("textdetailreply", "drawable", getActivity().getPackageName());
        Drawable replyBg = getActivity().getResources().getDrawable(answerBgId);

        // A reload rebuilds the thread, so the ids below stay unique.
        answerContainer.removeAllViews();

        // Reads entries with get(i) for i from 0 up to size-1, which relies on parseDetailResponse
        // storing them under consecutive array indices.
        for (int i = 0; i < detailCollection.size(); i++) {
            LinearLayout linearLayout = new LinearLayout(getActivity());
            ImageView iconImage = new ImageView(getActivity());
            TextView showContent = new TextView(getActivity());
            View dividerLine = new View(getActivity());
            // In landscape the icon sits beside the text, and in portrait it sits above it.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                linearLayout.setOrientation(LinearLayout.VERTICAL);
            }
            // An entry with no "Flag" makes this equals call throw. Because showDetails runs
            // inside parseDetailResponse's try, that ends in the error dialog.
            if (detailCollection.get(i).get("Flag").equals("0")) {
                linearLayout.setId(0 + 4*i);
                iconImage.setId(1 + 4*i);
                showContent.setId(2 + 4*i);
                dividerLine.setId(3 + 4*i);

                // The entry's layout goes into the container first, then its image rows. The
                // divider comes last, after the branch.
                answerContainer.addView(linearLayout);
                linearLayout.addView(iconImage);
                linearLayout.addView(showContent);

                // An entry without images has no "ImgUrl", or an empty one (parseDetailResponse).
                if (!TextUtils.isEmpty(detailCollection.get(i).get("ImgUrl"))) {
                    String imgUrl = detailCollection.get(i).get("ImgUrl");
                    JSONArray jsonArray = new JSONArray(imgUrl);
                    final int imgUrlPerRow=2;
                    // There is one row per two URLs, rounded up: 1 or 2 URLs give one row, and 3
                    // or 4 give two rows.
                    for (int rowCnt = 0; rowCnt < (jsonArray.length()+1)/imgUrlPerRow  ; rowCnt++) {
                        LinearLayout linearLayoutForImageRow = new LinearLayout(getActivity());
                        // The vertical orientation stacks the row's two images one above the
                        // other.
                        linearLayoutForImageRow.setOrientation(LinearLayout.VERTICAL);
                        linearLayoutForImageRow.setGravity(Gravity.CENTER);

                        ImageView showImgOne = new ImageView(getActivity());
                        ImageView showImgTwo = new ImageView(getActivity());

                        linearLayoutForImageRow.setId(100 + 10*i + 3*rowCnt);
                        showImgOne.setId(101 + 10*i + 3*rowCnt);
                        showImgTwo.setId(102 + 10*i + 3*rowCnt);

                        // Image rows are direct children of the container, not of the entry's
                        // layout, and the second pass finds them by id there.
                        answerContainer.addView(linearLayoutForImageRow);

                        linearLayoutForImageRow.addView(showImgOne);
                        linearLayoutForImageRow.addView(showImgTwo);
                    }
                }
            } else if (detailCollection.get(i).get("Flag").equals("1")) {

                linearLayout.setId(1000 + 4*i);
                iconImage.setId(1001 + 4*i);
                showContent.setId(1002 + 4*i);
                dividerLine.setId(1003 + 4*i);

                answerContainer.addView(linearLayout);
                linearLayout.addView(iconImage);
                linearLayout.addView(showContent);
            } else {
                // Entries with any other Flag get no views and no divider.
                continue;
            }
            answerContainer.addView(dividerLine);
        }

        // A single params object, 1 dp high with 10 dp above and below, is shared by every
        // divider.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) dpToPx(1));
        linearLayoutParams.setMargins(0, (int) dpToPx(10), 0, (int) dpToPx(10));
        // The second pass repeats the first pass's Flag checks, so each id it looks up was created
        // above.
        for (int j = 0; j < detailCollection.size(); j++) {
            LinearLayout findLinearLayout;
            ImageView findIconImg;
            TextView findTextView;
            View findDividerLine;

            if (detailCollection.get(j).get("Flag").equals("0")) {
                findLinearLayout = answerContainer.findViewById(0 + j *4);
                findIconImg = findLinearLayout.findViewById(1 + j *4);
                findIconImg.setBackground(contentBg);
                findTextView = findLinearLayout.findViewById(2 + j *4) ;
                findTextView.setTextColor(Color.BLACK);
                findDividerLine = answerContainer.findViewById(3 + j *4);
                if (!TextUtils.isEmpty(detailCollection.get(j).get("ImgUrl"))) {
                    String imgUrl = detailCollection.get(j).get("ImgUrl");
                    // The URL list is parsed again here, and the second pass computes the same row
                    // count as the first.
                    JSONArray jsonArray = new JSONArray(imgUrl);
                    String[] getImgFiles = new String[jsonArray.length()];
                    int layoutSizeW  = LinearLayout.LayoutParams.MATCH_PARENT;
                    int layoutSizeH  = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int imageSizeW = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int imageSizeH = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int shiftX = 0;
                    int shiftY = 4;
                    // Thumbnails are resized to fit inside 204 by 156 dp, and centerInside keeps
                    // the aspect ratio.
                    int thumbnailWidth=204;
                    int thumbnailHeight=156;
                    LinearLayout.LayoutParams layoutParamsImg = new LinearLayout.LayoutParams( layoutSizeW, layoutSizeH);
                    layoutParamsImg.setMargins((int)dpToPx(shiftX), (int)dpToPx(0), (int)dpToPx(shiftX), (int)dpToPx(shiftX));
                    LinearLayout.LayoutParams layoutParamsImgRow = new LinearLayout.LayoutParams( imageSizeW, imageSizeH);
                    // Adds 4 dp above and below the image. Since shiftX is 0, there is no side
                    // margin.
                    layoutParamsImgRow.setMargins((int)dpToPx(shiftX), (int)dpToPx(shiftY), (int)dpToPx(shiftX), (int)dpToPx(shiftY));
                    for(int cnt= 0; cnt<jsonArray.length(); cnt++) {
                        getImgFiles[cnt] = jsonArray.getString(cnt);
                    }
                    final int imgUrlPerRow=2;
                    for (int index = 0; index < (jsonArray.length()+1)/imgUrlPerRow  ; index++) {
                        LinearLayout findLayoutForThumbnail;
                        ImageView showThumbnailImgOne, showThumbnailImgTwo;
                        findLayoutForThumbnail = answerContainer.findViewById(100 + j *10 + 3*index);
                        showThumbnailImgOne = findLayoutForThumbnail.findViewById(101 + j *10 + 3*index);
                        showThumbnailImgTwo = findLayoutForThumbnail.findViewById(102 + j *10 + 3*index);

                        findLayoutForThumbnail.setLayoutParams(layoutParamsImg);
                        // Only the first image of each row gets these params. The second keeps the
                        // defaults it got from addView.
                        showThumbnailImgOne.setLayoutParams(layoutParamsImgRow);

                        // Only rows 0 and 1 receive images, which covers URLs 0 to 3. Each second
                        // slot is filled only when that URL exists.
                        switch(index){
                            case 0:
                                // Picasso loads the image asynchronously into the view, so the
                                // thumbnail appears after the layout is already built.
                                Picasso.get().load(getImgFiles[0]).resize((int)dpToPx(thumbnailWidth), (int)dpToPx(thumbnailHeight)).centerInside().into(showThumbnailImgOne);
                                if(jsonArray.length()>1) {
                                    Picasso.get().load(getImgFiles[1]).resize((int)dpToPx(thumbnailWidth), (int)dpToPx(thumbnailHeight)).centerInside().into(showThumbnailImgTwo);
                                }
                                break;
                            case 1:
                                Picasso.get().load(getImgFiles[2]).resize((int)dpToPx(thumbnailWidth), (int)dpToPx(thumbnailHeight)).centerInside().into(showThumbnailImgOne);
                                if(jsonArray.length()>3) {
                                    Picasso.get().load(getImgFiles[3]).resize((int)dpToPx(thumbnailWidth), (int)dpToPx(thumbnailHeight)).centerInside().into(showThumbnailImgTwo);
                                };
                                break;
                        }
                    }
                }

            } else if (detailCollection.get(j).get("Flag").equals("1")) {
                findLinearLayout = answerContainer.findViewById(1000 + j *4);
                findIconImg = findLinearLayout.findViewById(1001 + j *4);
                findIconImg.setBackground(replyBg);
                findTextView = findLinearLayout.findViewById(1002 + j *4);
                // Flag "1" entries use this orange text colour, and Flag "0" entries use black.
                findTextView.setTextColor(Color.parseColor("#e05f0a"));
                findDividerLine = answerContainer.findViewById(1003 + j *4);

            } else {
                findTextView = null;
                findDividerLine = null;
                findIconImg = null;
                // The first pass made no views for this entry.
                continue;
            }
            int widthOfIcon = 43;
            int heightOfIcon = 15;

            int widthOfTextview = LinearLayout.LayoutParams.WRAP_CONTENT;
            int heightOfTextview = LinearLayout.LayoutParams.WRAP_CONTENT;

            LinearLayout.LayoutParams layoutParamsForIcon = new LinearLayout.LayoutParams((int)dpToPx(widthOfIcon), (int)dpToPx(heightOfIcon));
            // Weight 1 lets the text take whatever space the 43 by 15 dp icon leaves in a
            // horizontal row.
            LinearLayout.LayoutParams layoutParamsForTextview = new LinearLayout.LayoutParams( widthOfTextview, heightOfTextview,1);

            layoutParamsForIcon.gravity = Gravity.CENTER;
            layoutParamsForTextview.setMargins((int)dpToPx(8), 0, (int)dpToPx(8), 0);
            layoutParamsForTextview.gravity = Gravity.CENTER;
            // An entry with no "Content" gets null, which the TextView shows as empty text.
            findTextView.setText(detailCollection.get(j).get("Content"));
            findDividerLine.setBackgroundColor(Color.DKGRAY);
            findDividerLine.setLayoutParams(linearLayoutParams);

            findIconImg.setAdjustViewBounds(true);
            findIconImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            findIconImg.setLayoutParams(layoutParamsForIcon);

            findTextView.setLayoutParams(layoutParamsForTextview);
        }

        // This check runs after parseDetailResponse has attached listeners, so the reply controls
        // end up hidden whenever flagCount is at least 3 or status is "1", whatever "re_pass"
        // says. For example, status "0" with three Flag "0" entries and re_pass true gets
        // listeners, and then the controls are hidden here.
        if (flagCount >= 3 || status.equals("1")){
            editButton.setVisibility(View.GONE);
            requestLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the thread response, and only acts when "auth" is 1. Subject, date and sort name are
     * written once per entry, so the last entry that has each field is the one shown. A failed
     * request or a reply that cannot be read shows an error.
     */
    private void parseDetailResponse(Exception e, final String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // "auth" is read as a string and then parsed. A non-numeric value throws and shows the
            // error. Any number other than 1 leaves the screen unchanged, with no dialog.
            String auth = jsonObject.getString("auth");
            if (Integer.parseInt(auth) == 1) {

                JSONArray temp = jsonObject.getJSONArray("desc");
                // Reset on every load so that a reload counts afresh rather than adding to the
                // previous total.
                flagCount = 0;
                for (int j = 0; j < temp.length(); j++) {
                    JSONObject subObject = temp.getJSONObject(j);
                    // Subject, date and sort name go straight to the header views. Only Flag,
                    // Content and ImgUrl are kept for showDetails.
                    Map<String, String> hashMap = new LinkedHashMap<>();
                    if (subObject.has("Subject")) {
                        String subject = subObject.optString("Subject");
                        subjectText.setText(subject);
                    }

                    if (subObject.has("Flag")) {
                        String flag = subObject.optString("Flag");
                        hashMap.put("Flag", flag);

                        if (flag.equals("0"))
                            flagCount++;
                    }

                    if (subObject.has("Content")) {
                        String content = subObject.optString("Content");
                        hashMap.put("Content", content);
                    }

                    if (subObject.has("CreateDate")) {
                        String
                                date = subObject.optString("CreateDate");
                        dateText.setText(date);
                    }

                    if (subObject.has("SortName")) {
                        String sortName = subObject.optString("SortName");
                        sortNameText.setText(sortName);
                    }

                    if (subObject.has("ImgUrl")) {
                        String imgUrl = subObject.optString("ImgUrl");
                        if (imgUrl.length() > 0) {
                            // Checks that the value parses as a JSON array. Invalid text throws,
                            // so the error dialog appears and the thread is not drawn.
                            new JSONArray(imgUrl);
                            hashMap.put("ImgUrl", imgUrl);
                        } else {
                            // An empty value is stored as "", which showDetails treats as having
                            // no images.
                            hashMap.put("ImgUrl", "");
                        }
                    }
                    // Entries are stored under their array index, and put replaces the entry of a
                    // previous load at the same index; showDetails then rebuilds the views.
                    detailCollection.put(j, hashMap);
                }
                // A missing "re_pass" throws before any listener is attached or any view is built.
                boolean isExceedLimit = jsonObject.getBoolean("re_pass");

                // The reply controls become active unless all three conditions hold: re_pass is
                // false, status is "1" and flagCount is at least 3.
                if (isExceedLimit || !status.equals("1") || flagCount < 3) {
                    editButton.setOnClickListener((button) -> showRequestAndScroll(button));
                    accessoryButton.setOnClickListener((button) -> openImagePicker(button));
                    cancelButton.setOnClickListener((button) -> clearContent(button));
                    againButton.setOnClickListener((button) -> onSubmitClick(button));

                } else {
                    editButton.setVisibility(View.GONE);
                    requestLayout.setVisibility(View.GONE);
                }
                // Runs only after every entry is stored, because the first pass depends on the map
                // being complete.
                showDetails(detailCollection);
            }

        } catch (JSONException e2) {
            // Both catches show the same message. The generic catch also takes number-format and
            // missing-field failures from showDetails.
            showError("錯誤:讀取問題內容出現錯誤");
        } catch (Exception j) {
            showError("錯誤:讀取問題內容出現錯誤");
        }
    }

    /**
     * Closes whichever dialog was shown last, since every dialog made here stores itself in the
     * dialog field.
     */
    @Override
    public void onConfirm() {
        dialog.dismiss();
    }

    /**
     * Runs after a submission. Once the server has answered, it clears the typed text and the
     * attachment label, shows the server's "desc" in a dialog, and reloads the thread. The sent
     * images are dropped; fileSize keeps its last value. A failed request keeps the reply and
     * shows an error.
     */
    private void showReplyDialog(Exception e, final String response) {
        Activity activity = getActivity();
        try {
            // If "auth" or "desc" is missing, nothing below runs, so the typed text and
            // attachments remain for another try.
            JSONObject jsonObject = new JSONObject(response);
            String auth = jsonObject.getString("auth");
            String desc = jsonObject.getString("desc");
            contentEdit.setText("");
            fileNameText.setText(null);
            fileNameText.setVisibility(View.GONE);
            filePaths = null;
            dialog = new MessageDialog(activity, "客服回報", desc);
            dialog.callback = this;
            dialog.show();
            // Reloads so the new reply appears. parseDetailResponse overwrites the stored entries
            // and showDetails clears the old views before rebuilding.
            loadDetail(nid);

        } catch (Exception err) {
            showError("錯誤:回覆送出失敗");
        }
    }

    /**
     * Every error goes to a dialog with the same title, and onConfirm closes it.
     */
    private void showError(String message) {
        // After the screen has been left there is nothing to show it on.
        if (getActivity() == null)
            return;
        dialog = new MessageDialog(getActivity(), "客服回報", message);
        dialog.callback = this;
        dialog.show();
    }

    private void openImagePicker(View view) {
        // On API 18 and later this asks for multiple selection. On older versions the extra is
        // stored under the ACTION_GET_CONTENT string instead. The request code 1 is what
        // onActivityResult matches.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                Intent.EXTRA_ALLOW_MULTIPLE : Intent.ACTION_GET_CONTENT, true);
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "請選擇[相簿]裡的圖片上傳"), 1);
    }

    /**
     * On API 29 each picked item is copied into the app's external cache, and the copy's path is
     * used. On other versions the path comes from the MediaStore DATA column. An item whose copy
     * cannot be made is left out.
     */
    public final List<String> getPathsFromIntent(Intent data) {
        List<String> paths;
        // A single pick arrives in getData rather than ClipData; it is read as a one-item ClipData.
        if (data.getClipData() == null && data.getData() != null)
            data.setClipData(ClipData.newRawUri("", data.getData()));

        // The copy-to-cache route is taken only on API 29 exactly, which matches
        // getFilePathFromUri's use of FileUtils.copy, available from that level.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            paths = new ArrayList<>();
            ArrayList <Uri> uriList;
            if(data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                uriList = new ArrayList<>();
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    ClipData.Item item = clipData.getItemAt(index);
                    Uri uri = item.getUri();
                    String path = getFilePathFromUri(getContext(),uri);
                    // Items that give no path are skipped, so fileCount counts only the items that
                    // were copied.
                    if (path == null) continue;
                    Uri parseUri = Uri.parse(path);
                    uriList.add(parseUri);
                    paths.add(path);
                }
                fileCount = uriList.size();
            }

        } else {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            paths = new ArrayList<>();
            ArrayList <Uri> uriList;
            if(data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                uriList = new ArrayList<>();
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    //選取個數<=4
                    if (clipData.getItemCount() <= 4) {
                        ClipData.Item item = clipData.getItemAt(index);
                        Uri uri = item.getUri();
                        uriList.add(uri);
                        // Reads the MediaStore DATA column of the first row as the file path for
                        // this item.
                        Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        paths.add(cursor.getString(cursor.getColumnIndex(filePathColumn[0])));
                        cursor.close();
                    }else{
                        //超過個數就break
                        Toast.makeText(getActivity(),"選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
                        break;
                    }

                }
            }

        }

        return paths;
    }

    /**
     * Returns a file path for file: or content: URIs. For content URIs it copies the data into the
     * external cache under a name made of a 1000..2000 prefix and the display name, so two picks
     * of the same name rarely collide. Any other scheme, an empty cursor or a failed copy gives
     * null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        File file = null;
        // A "file" URI is used as it is. A "content" URI is copied into the external cache.
        if (uri.getScheme().equals("file")) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals("content")) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                if (displayName != null) {
                    // Keeps only the last part of the display name, so the copy is written
                    // directly into the cache directory.
                    displayName = new File(displayName).getName();
                }

                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = contentResolver.openInputStream(uri);
                    // (Math.random() + 1) * 1000 rounds to a value from 1000 to 2000. For example,
                    // 0.432 gives 1432, and the file becomes "1432photo.jpg". A null display name
                    // is joined as the text "null".
                    File cacheFile = new File(context.getExternalCacheDir().getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + displayName);
                    outputStream = new FileOutputStream(cacheFile);
                    FileUtils.copy(inputStream, outputStream);
                    // the copy is kept even if closing the streams fails
                    file = cacheFile;
                    outputStream.close();
                    inputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // The cursor is closed whether or not a copy was made.
            cursor.close();
        }
        if (file == null) return null;
        return file.getAbsolutePath();
    }

    // 計算MD5字串
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            return hexString.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    private void scrollToBottom() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    private void showRequestAndScroll(View button) {
        requestLayout.setVisibility(View.VISIBLE);
        // Posting defers the scroll until after the newly visible request layout has been laid
        // out, so the scroll reaches its real bottom.
        scrollView.post(() -> scrollToBottom());
    }

    private void clearContent(View view) {
        contentEdit.setText(null);
    }

    /**
     * Checks run in order: size (in bytes), then count, then non-empty text. onActivityResult
     * already clears the selection at 5 MB.
     */
    private void onSubmitClick(View view) {
        // The size check uses more-than, while onActivityResult clears the selection at
        // greater-or-equal. So a total exactly at the limit was already cleared there.
        if(fileSize > FeedbackFragment.MAX_ATTACHMENT_BYTES){
            Toast.makeText(getActivity(),"選取檔案已超過5MB", Toast.LENGTH_LONG).show();
        }else if((fileCount > 4)) {
            Toast.makeText(getActivity(),"選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
        }else if (contentEdit.getText().length() >= 1) {
                submitRequest();

        } else {
            Toast.makeText(getActivity(), "請說明您的問題", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the reply for thread nid as multipart form data, signed the same way as loadDetail.
     * The signature does not cover Content or ServerID.
     */
    public final void submitRequest() {
        String Uid = getUserId();
        String locAccId = getAccountId();
        String Token = getToken();
        long timecall = System.currentTimeMillis() / 1000L; //時間戳記
        String code = "YOUR_SIGN_KEY";
        String encodedAccID = URLEncoder.encode(locAccId);
        String temp = encodedAccID + Uid + code + timecall + Token;
        String md5 = md5(temp);
        // The thread id is added to the path, so the endpoint becomes the base URL followed by nid
        // and "/".
        url = testMode ? "https://mmm-ts.service.example/auth_sdk/service_new/"
                : "https://mmm.service.example/auth_sdk/service_new/";
        Builders.Any.B builder =Ion.with(getActivity())
                .load("POST", url + nid + "/");

        if (filePaths != null) {
            for (int i = 0; i < filePaths.size(); i++) {

                // The MIME type comes from the extension alone: ".png" and ".jpg" are recognised,
                // and anything else is sent with an empty type.
                String mimeType;
                if (filePaths.get(i).endsWith(".png")) {
                    mimeType = "image/png";
                } else if (filePaths.get(i).endsWith(".jpg")) {
                    mimeType = "image/jpeg";

                } else {
                    mimeType = "";
                }
                // Every file is sent under the same repeated field name "UploadImg[]", in the
                // order of filePaths.
                builder.setMultipartFile("UploadImg[]", mimeType, new File(copyList(filePaths).get(i)));
            }
        }
        builder
                .setMultipartParameter("AccID", encodedAccID)
                .setMultipartParameter("Uid", Uid)
                .setMultipartParameter("Token", Token)
                .setMultipartParameter("timecall", String.valueOf(timecall))
                .setMultipartParameter("GameID", gameId)
                .setMultipartParameter("ServerID", serverId)
                .setMultipartParameter("Content", contentEdit.getText().toString())
                .setMultipartParameter("sign", md5)
                .asString()
                .setCallback((e, result) -> showReplyDialog(e, result));

    }

    /**
     * The same LoginType mapping is used by getToken, getAccountId and getUserId: 4 uses the plain
     * key, 7 adds "_7", 10 adds "_10", and anything else adds "_0". The three getters must stay in
     * step so that the signed values belong to one login.
     */
    public final String getToken() {
        Activity activity = getActivity();
        SharedPreferences preferencesToken = activity.getSharedPreferences("Preference",Context.MODE_PRIVATE);
        int loginType_ = 0;
        loginType_ = preferencesToken.getInt("LoginType", 0);
        String locToken;
        // For example, LoginType 7 reads "Token_7". A missing key gives "".
        if (loginType_ == 4)
            locToken = preferencesToken.getString("Token", "");
        else if (loginType_ == 7)
            locToken = preferencesToken.getString("Token_7", "");
        else if (loginType_ == 10)
            locToken = preferencesToken.getString("Token_10", "");
        else {
            locToken = preferencesToken.getString("Token_0", "");
        }

        return locToken;
    }

    public final String getAccountId() {
        Activity activity = getActivity();
        SharedPreferences preferencesTemp = activity.getSharedPreferences("Preference",Context.MODE_PRIVATE);
        int loginType = 0;
        // A missing LoginType reads as 0, which falls through to the "_0" keys.
        loginType = preferencesTemp.getInt("LoginType", 0);

        String locAccID;
        if (loginType == 4)
            locAccID = preferencesTemp.getString("AccID", "");
        else if (loginType == 7)
            locAccID = preferencesTemp.getString("AccID_7", "");
        else if (loginType == 10)
            locAccID = preferencesTemp.getString("AccID_10", "");
        else {
            locAccID = preferencesTemp.getString("AccID_0", "");
        }
        return locAccID;
    }

    public final String getUserId() {
        Activity activity = getActivity();
        int loginType_ = 0;
        SharedPreferences preferencesUid = activity.getSharedPreferences("Preference",Context.MODE_PRIVATE);
        // The result is sent as "Uid" and is also part of the signature, so it must come from the
        // same login as the token and account id.
        loginType_ = preferencesUid.getInt("LoginType", 0);
        String locUid;
        if (loginType_ == 4)
            locUid = preferencesUid.getString("Uid", "");
        else if (loginType_ == 7)
            locUid = preferencesUid.getString("Uid_7", "");
        else if (loginType_ == 10)
            locUid = preferencesUid.getString("Uid_10", "");
        else {
            locUid = preferencesUid.getString("Uid_0", "");
        }
        return locUid;
    }

    /**
     * Replaces the attachment list on each pick. More than four paths gives an empty list. Sizes
     * are added up in bytes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 1:

                    // Each successful pick starts a new list, so attachments from an earlier pick
                    // are replaced, not added to.
                    filePaths = new ArrayList<>();
                    for (final String path : getPathsFromIntent(data)) {
                        if (getPathsFromIntent(data).size() > 4){
                            fileNameText.setText(null);
                            fileNameText.setVisibility(View.GONE);
                            Toast.makeText(getActivity(),"選取檔案請勿超過4個",Toast.LENGTH_LONG).show();
                            break;
                        }
                        filePaths.add(path);

                    }
                    // The total is recomputed from zero for the new selection. Once it reaches the
                    // limit, the list is emptied, but fileSize keeps the partial sum, which
                    // onSubmitClick checks.
                    fileSize = 0L;
                    for(int fileIndex =0; fileIndex < filePaths.size();fileIndex++){
                        fileSize = fileSize + new File(copyList(filePaths).get(fileIndex)).length();
                        if(fileSize >= FeedbackFragment.MAX_ATTACHMENT_BYTES) {
                            filePaths = new ArrayList<>();
                            fileNameText.setText(null);
                            fileNameText.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // One file shows its bare name. Several files show one name per line, each
                    // followed by "\n". For example, "/c/a.png" and "/c/b.jpg" give
                    // "a.png\nb.jpg\n".
                    String str ="";
                    for(int fileIndex =0; fileIndex < filePaths.size();fileIndex++) {
                        if (filePaths.size() == 1) {
                            str=filePaths.get(fileIndex).substring(filePaths.get(fileIndex).lastIndexOf("/")+1);
                        } else {
                            str = str + filePaths.get(fileIndex).substring(filePaths.get(fileIndex).lastIndexOf("/")+1) + "\n";
                        }
                    }
                // An empty label leaves the name view as it was, which the over-limit branches
                // have already hidden.
                if(!str.equals("")) {
                    fileNameText.setVisibility(View.VISIBLE);
                    fileNameText.setText(str);

                }
                    break;
            }

    }


    /**
     * Returns a new list with the same paths, so the caller gets a separate list object each time.
     */
    public final List<String> copyList(ArrayList<String> filePathList){
        ArrayList<String> sendFileList=new ArrayList<>(filePathList);
        return sendFileList;
    }

    /**
     * Converts dp to px at the screen's density. For example, 10 at density 2.0 gives 20 px.
     */
    public final float dpToPx(float dp) {
        return dp * getActivity().getResources().getDisplayMetrics().density;
    }
}
