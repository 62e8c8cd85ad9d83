/*
 * Shows a customer-service question form with a category spinner, subject, body and up to four
 * picked images, and posts it as a multipart request signed with an MD5 hash. onCreateView finds
 * the views by resource name. onViewCreated then reads the fragment arguments and the stored SDK
 * version and wires the three buttons. Picking images runs through onAttachClick and
 * onActivityResult, which fill the shared filePath, filePathSize and fileSize. onSendClick checks
 * those limits and the subject, gets the storage or media permission that the running Android
 * version needs, and only then calls submitFeedback. The reply reaches showResponse, which clears
 * the form and shows a MessageDialog whose confirm comes back to onConfirm.
 */
package app.floating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.velmerex.softstarsdk.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the MessageDialog callback for the reply dialog kept in the dialog field, so a confirm
 * there ends in onConfirm.
 */
public class FeedbackFragment extends Fragment implements MessageDialog.Callback{

    public Spinner questionSpinner;
    public EditText edTitle,edContent;
    public Button annex,clearContent,sendQuestion;

    public ScrollView scrollView;
    public TextView showFilename;
    /**
     * Request code that onActivityResult matches to tell the image pick apart from any other
     * activity result.
     */
    private static final int FILE_SELECT_CODE = 1;
    /** The most the pictures of one question or reply may hold together, in bytes. */
    static final int MAX_ATTACHMENT_BYTES = 5 * 1024 * 1024;
    /**
     * Paths of the picked images. It is null before any pick and after a clear or a server reply,
     * and each pick result builds a new list. submitFeedback uploads one multipart file for each
     * entry.
     */
    public ArrayList<String> filePath;
    /**
     * Running total of the selected files' sizes in bytes.
     */
    public Long fileSize = 0L;
    /**
     * gameId and serverId come from the fragment arguments, sdkNo from the stored version string
     * and sortIndex from the spinner position; all four are sent as text parts of the request.
     */
    public String gameId,serverId,sortIndex,sdkNo;
    /**
     * The number of pictures in the last pick; a single pick counts one.
     */
    public int filePathSize;

    /**
     * Reply dialog that onConfirm dismisses; showResponse sets it before each show, so onConfirm
     * is only reached after that.
     */
    public MessageDialog dialog;

    /**
     * Read once when the fragment is created; submitFeedback uses it to choose between the test
     * endpoint and the live endpoint.
     */
    public boolean useTestServer = AnalyticsApplication.isTestServer();
    /**
     * Request code given to the fragment's own requestPermissions, so onRequestPermissionsResult
     * receives it and can offer the settings screen after a lasting denial.
     */
    public int PERMISSION_MEDIA_LOCATION = 39967;   //權限申請的碼


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout and view ids are looked up by name in the host activity's package at run time
        // rather than through compile-time constants; getIdentifier gives 0 for a name that
        // package does not define.
        View view = inflater.inflate(getResources().getIdentifier("questionlayout","layout",requireActivity().getPackageName()), container,false);
        int spinnerId = getResources().getIdentifier("questionspinner", "id", getActivity().getPackageName());
        int edTitleId = getResources().getIdentifier("edTitle", "id", getActivity().getPackageName());
        int edContentId = getResources().getIdentifier("edContent", "id", getActivity().getPackageName());
        int annexId = getResources().getIdentifier("annex", "id", getActivity().getPackageName());
        int clearContentId = getResources().getIdentifier("clearContent", "id", getActivity().getPackageName());
        int sendQuestionId = getResources().getIdentifier("sendQuestion", "id", getActivity().getPackageName());
        int showFilenameId = getResources().getIdentifier("showFilename", "id", getActivity().getPackageName());
        int scrollId = getResources().getIdentifier("scroll", "id", getActivity().getPackageName());

        questionSpinner = view.findViewById(spinnerId);
        edTitle = view.findViewById(edTitleId);
        edContent = view.findViewById(edContentId);
        annex = view.findViewById(annexId);
        clearContent = view.findViewById(clearContentId);
        sendQuestion = view.findViewById(sendQuestionId);
        showFilename = view.findViewById(showFilenameId);
        scrollView = view.findViewById(scrollId);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //==================關閉頂端的通知列==================================
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //======================spinner設定option=================================
        String[] languages = { "其他", "儲值", "活動獎勵", "帳號相關","遊戲問題","BUG","檢舉"};
        // The fragment must have arguments holding GAME_ID and server_id; both values are read as
        // they are and sent with every request.
        Bundle bundle = getArguments();
        gameId = bundle.getString("GAME_ID");
        serverId = bundle.getString("server_id");
        SharedPreferences preferences = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        String version = preferences.getString("Version", "");
        // The stored Version must contain a colon before its first underscore, or the indexing
        // throws. For example, "v:123_build" splits to "v:123" and then gives sdkNo "123".
        sdkNo = version.split("_")[0].split(":")[1];

        int spinnerRes = getResources().getIdentifier("questionspinner", "layout", getActivity().getPackageName());
        // The same named layout serves as both the item view and the drop-down view; the list
        // positions 0 to 6 are the values that Sort carries.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),spinnerRes , languages);

        adapter.setDropDownViewResource(spinnerRes);
        questionSpinner.setAdapter(adapter);

        questionSpinner.setSelection(0);

        //===============================spinner的選項回傳===========================
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                //parent：該控制項、view：被點到、position：第幾個選項、id：ID
                questionSpinner.setSelection(position);
                // The position is stored as text, so the fourth entry gives Sort "3"; until this
                // listener runs, sortIndex stays null.
                sortIndex = String.valueOf(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){ /*沒選*/ }
        });

        //===============================清除===========================
        clearContent.setOnClickListener(v ->clearForm(v));

        //===============================送出===========================
        sendQuestion.setOnClickListener(v ->onSendClick(v));

        //===============================添加附加檔案===========================
        annex.setOnClickListener(v ->onAttachClick(v));
    }

    //===============================FORMCLEAN===========================
    private void clearForm(View v) {
        // Resets the fields and the attachment state together, so the size and count limits in
        // onSendClick start again from zero.
        questionSpinner.setSelection(0);
        edTitle.setText(null);
        edContent.setText(null);
        showFilename.setText(null);
        showFilename.setVisibility(View.GONE);
        scrollView.fullScroll(View.FOCUS_UP);
        if (filePath != null){
            filePath.clear();
            filePath=null;
        }
        fileSize = 0L;
        filePathSize = 0;
    }

    //===============================onSendClick送出===========================
    private void onSendClick(View v) {
        // The checks run in order: total size, then picture count, then a non-empty subject. Only
        // a form that passes all three reaches the permission step.
        String title = edTitle.getText().toString();

        if (fileSize  > MAX_ATTACHMENT_BYTES){
            showFilename.setText(null);
            showFilename.setVisibility(View.GONE);
            filePath.clear();
            Toast.makeText(getActivity(), "選取檔案已超過5MB",Toast.LENGTH_LONG).show();

        }else if(filePathSize  >4){
            showFilename.setText(null);
            showFilename.setVisibility(View.GONE);
            filePath.clear();
            Toast.makeText(getActivity(), "選取檔案請勿超過4個",Toast.LENGTH_LONG).show();
        }
        else if (!title.matches("")) {
            // 版本與權限
            int sdk = Build.VERSION.SDK_INT;
            //判別 sdk = android版本
            if(sdk < Build.VERSION_CODES.Q){
                //判別是否已有權限可以使用
                boolean hasPermission = false;
                if (sdk <= Build.VERSION_CODES.Q) {
                    // Below Android 10 both storage permissions are needed. This request goes
                    // through the activity with code 1, which onRequestPermissionsResult here does
                    // not act on.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ||
                            ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // 向用戶取得權限
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                1
                        );
                    } else {
                        hasPermission = true;
                    }
                } else if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 向用戶取得權限
                    ActivityCompat.requestPermissions(
                            requireActivity(),
                            new String[]{
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            1
                    );
                } else {
                    hasPermission = true;
                }

                // Without both grants the send stops here; after the user grants them, tapping
                // send again passes this check and submits.
                if (!hasPermission) {
                    // 向用戶取得權限
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            1
                    );
                    return;
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and later need READ_MEDIA_IMAGES instead of storage access before
                // pictures can be sent.
                boolean permissionGranted = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;

                if (!permissionGranted) {
                    String MESSAGE = "您必須同意此權限才能提交照片並向客服人員發送問題。";
                    // Rationale false covers both a first request and a permanent denial; both
                    // show the explanation dialog, whose confirm asks the system again. A denial
                    // the system then gives without asking leads to the settings
                    // (onRequestPermissionsResult).
                    if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_MEDIA_IMAGES)) {

                        //將誡示框打開

                        MessageDialog permissionDialog = new MessageDialog(getActivity(), "權限需求", MESSAGE);
                        // Confirming the explanation dialog asks the system through the fragment,
                        // so the answer comes back with PERMISSION_MEDIA_LOCATION.
                        permissionDialog.callback = () -> requestMediaPermission(permissionDialog);
                        permissionDialog.show();
                    } else { // 用戶拒絕授權，顯示對話框並引導用戶去手機設置中手動開啟
                        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_MEDIA_IMAGES)) {
                            // 提供引導用戶前往應用程序設置頁面的對話框
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // A rationale of true means the user has denied once before; this
                            // dialog leads to the app's settings page instead of asking again.
                            builder.setMessage("您曾拒絕此權限申請，您需要在手機設置中手動啟用權限。");
                            builder.setNegativeButton("OK", (dialog, which) -> openAppSettings(dialog, which));
                            builder.setPositiveButton("取消", (dialog, which) -> { });
                            builder.show();
                        }
                    }
                    return; // 如果未獲得權限，則停止繼續執行
                }
            }else {
                //判別是否已有權限可以使用
                boolean permissionGranted = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                // Android 10 through 12 need only READ_EXTERNAL_STORAGE, requested in the same
                // two-way manner as the media permission above.
                if (!permissionGranted) {

                    String MESSAGE = "您必須同意此權限才能提交照片並向客服人員發送問題。";

                    if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        //將誡示框打開
                        MessageDialog permissionDialog = new MessageDialog(getActivity(), "權限需求", MESSAGE);
                        permissionDialog.callback = () -> requestStoragePermission(permissionDialog);
                        permissionDialog.show();
                    }else { // 用戶拒絕授權，顯示對話框並引導用戶去手機設置中手動開啟
                        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // 提供引導用戶前往應用程序設置頁面的對話框
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("您曾拒絕此權限申請，您需要在手機設置中手動啟用權限。");
                            builder.setNegativeButton("OK", (dialog, which) -> openStorageSettings(dialog, which));
                            builder.setPositiveButton("取消", (dialog, which) -> { });
                            builder.show();
                        }
                    }

                    return; // 如果未獲得權限，則停止繼續執行
                }
            }

            // Reached only when the limits are met, a subject is given and the permission for this
            // Android version is held.
            submitFeedback();
        }else  Toast.makeText(getActivity(), "主旨不得為空",Toast.LENGTH_LONG).show();
    }

    //===============================onAttachClick選取檔案===========================
    private void onAttachClick(View v) {
        //選取android本地檔案
        Intent intent = new Intent();
        // Limits the pick to images; on Android 4.3 and later the picker may return several, which
        // arrive as ClipData rather than a single URI.
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);//是否多選
        }else{
            intent.putExtra(Intent.ACTION_GET_CONTENT, true);
        }
        // The result comes back to onActivityResult under FILE_SELECT_CODE.
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "請選擇[相簿]裡的圖片上傳"), FILE_SELECT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == FILE_SELECT_CODE) {
            // Every pick starts a new list, so earlier picks are replaced rather than added to.
            filePath = new ArrayList<>();

            for (String path : getSelectedPaths(data)) {
                // With more than four pictures the loop stops on its first pass and leaves
                // filePath empty. filePathSize keeps the count, so onSendClick refuses the send as
                // well.
                if (getSelectedPaths(data).size()  > 4){
                    filePathSize = getSelectedPaths(data).size();
                    showFilename.setText(null);
                    showFilename.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案請勿超過4個",Toast.LENGTH_LONG).show();
                    break;
                }else{
                    filePath.add(path);
                }
            }


            fileSize = 0L;
            //回呼後重新選取檔案，將初始總容量設為0
            for (int i = 0; i < filePath.size(); i++) {

                // Sizes are read from the files on disk. Once the running sum passes 5,242,880
                // bytes the list is emptied, but fileSize keeps the excess sum and onSendClick
                // checks it again; three 2 MB pictures trip the limit on the third.
                long fileBytes = new File(copyFileList(filePath).get(i)).length();
                fileSize = fileSize + fileBytes;
                //大於5MB警告
                if (fileSize > MAX_ATTACHMENT_BYTES) {
                    showFilename.setText(null);
                    filePath = new ArrayList<>();
                    showFilename.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
                    break;

                }

            }
            // One picture shows its bare name, and several show each name followed by a line
            // break; a path "/a/b/c.jpg" shows as "c.jpg".
            String filename = "";
            for (int i = 0; i < filePath.size(); i++) {
                //檔案名字(不包含路徑)
                if (filePath.size() == 1) {
                    filename = filePath.get(i).substring(filePath.get(i).lastIndexOf("/") + 1);
                } else {
                    filename = filename + filePath.get(i).substring(filePath.get(i).lastIndexOf("/") + 1) + "\n";
                }
            }
            // An empty list leaves the label unchanged, so after a refused pick it stays hidden by
            // the steps above.
            if (!filename.equals("")){
                showFilename.setVisibility(View.VISIBLE);
                showFilename.setText(filename);
            }


        }

    }
    /**
     * Collects the account values for the current login type, builds the signature and posts the
     * form with its pictures; the reply goes to showResponse.
     */
    private void submitFeedback(){

        SharedPreferences preferences = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // LoginType chooses the key suffix: 4 reads the plain keys, 7 and 10 add "_7" or "_10",
        // and any other value reads the "_0" keys. The same rule chooses AccID and Token below.
        int loginType = preferences.getInt("LoginType", 0);
        String Uid = "";
        if (loginType == 4) {
            Uid = preferences.getString("Uid", "");
        } else if (loginType == 7) {
            Uid = preferences.getString("Uid_7", "");
        } else if (loginType == 10) {
            Uid = preferences.getString("Uid_10", "");
        } else {
            Uid = preferences.getString("Uid_0", "");
        }
        //------------------------------------------------
        SharedPreferences preferences_AccID = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType_parAccId = preferences_AccID.getInt("LoginType", 0);
        String AccID = null;
        if (loginType_parAccId == 4) {
            AccID = preferences_AccID.getString("AccID", "");
        } else if (loginType_parAccId == 7) {
            AccID = preferences_AccID.getString("AccID_7", "");
        } else if (loginType_parAccId == 10) {
            AccID = preferences_AccID.getString("AccID_10", "");
        } else {
            AccID = preferences_AccID.getString("AccID_0", "");
        }
        //---------------------------------------------------
        SharedPreferences preferences_Token = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType_parToken = preferences_Token.getInt("LoginType", 0);
        String Token = "";
        if (loginType_parToken == 4) {
            Token = preferences_Token.getString("Token", "");
        } else if (loginType_parToken == 7) {
            Token = preferences_Token.getString("Token_7", "");
        } else if (loginType_parToken == 10) {
            Token = preferences_Token.getString("Token_10", "");
        } else {
            Token = preferences_Token.getString("Token_0", "");
        }
        //------------------------------------------------------
        long currentTime = System.currentTimeMillis() / 1000L;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceModel;
        // A model that already starts with the maker is used on its own. For maker "abc" and model
        // "X1" the result is "Abc X1", and for model "abc X1" it is "Abc X1".
        if (model.startsWith(manufacturer))
            deviceModel = capitalizeFirst(model);
        else
            deviceModel = capitalizeFirst(manufacturer) + " " + model;

        // The signature hashes the URL-encoded AccID, Uid, a fixed key, the time and Token in that
        // order, matching the values sent as text parts below.
        String signSource =URLEncoder.encode(AccID) + Uid + "SIGN_KEY_PLACEHOLDER" + currentTime + Token;
        String sign = "";
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(signSource.getBytes());
            byte b[] = md.digest();
            StringBuilder result = new StringBuilder();
            for (Byte aByte : b) {
                // Each byte becomes two hex digits, so the 16-byte digest gives 32 characters,
                // which are lowercased after the loop.
                result.append(String.format("%02X", aByte));
            }
            sign = result.toString().toLowerCase();
        } catch (Exception exception) {
        }

        String url = useTestServer ? "https://test.feedback-api.example/auth_sdk/service_new/-1/" : "https://feedback-api.example/auth_sdk/service_new/-1/";
        String encodedModel = URLEncoder.encode(deviceModel);
        // AccID is sent URL-encoded, the same form it had when it was signed.
        String encodedAccId = URLEncoder.encode(AccID);

        Builders.Any.B bodyPost = Ion.with(requireActivity())
                .load("POST", url);

        if (filePath != null){
            for (int i = 0; i < filePath.size(); i++) {

                // Each picture is a part named UploadImg[]. The type follows the extension: ".png"
                // gives image/png, ".jpg" gives image/jpeg, and anything else an empty type.
                bodyPost.setMultipartFile("UploadImg[]",filePath.get(i).endsWith(".png") ? "image/png":
                        filePath.get(i).endsWith(".jpg") ? "image/jpeg" : "",new File(copyFileList(filePath).get(i)) );


            }
        }

        // send data
        bodyPost.setLogging("sendPostData", Log.ERROR)
                .setMultipartParameter("AccID", encodedAccId)
                .setMultipartParameter("Uid", Uid)
                .setMultipartParameter("Token", Token)
                .setMultipartParameter("timecall", String.valueOf(currentTime))
                .setMultipartParameter("GameID", gameId)
                .setMultipartParameter("ServerID", serverId)
                .setMultipartParameter("PhoneModel", encodedModel)
                .setMultipartParameter("SdkNo", sdkNo)
                .setMultipartParameter("Subject", edTitle.getText().toString())
                .setMultipartParameter("Content", edContent.getText().toString())
                .setMultipartParameter("sign", sign)
                .setMultipartParameter("Sort", sortIndex)
                .asString()
                .setCallback(this::showResponse);
    }

    /**
     * Uppercases only the first character. Null or empty input gives "", and a string that already
     * starts in uppercase comes back unchanged.
     */
    public final String capitalizeFirst(String str) {
        if (str == null || str.length() == 0)
            return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    //實用方法 -- 回傳電話上的檔案路徑
    public final List<String> getSelectedPaths(Intent data) {
        // A single pick arrives in getData rather than ClipData; it is read as a one-item ClipData.
        if (data.getClipData() == null && data.getData() != null)
            data.setClipData(ClipData.newRawUri("", data.getData()));
        //android 10運作此方法
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            // On Android 10 each URI is copied into the cache by resolveFilePath and items it
            // cannot copy are skipped, so filePathSize counts only the copies made.
            ArrayList<String> selectedPaths = new ArrayList<String>();
            ClipData clipData = data.getClipData();
            if(data.getClipData() != null){
                clipData = data.getClipData();
                //ClipData 多選時會回傳至此  單選為null
                //用clipData變數存放，已被getClipData()更新
                //數個content的URI回傳

                ArrayList<Uri> clipUri = new ArrayList<Uri>();
                //用arraylist將多個URI存放進去
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    //將目前取得uri存放於此，下面再將資料取出
                    Uri uri = clipData.getItemAt(i).getUri();
                    //取得URI，並轉換成字串的解析路徑(轉接器)；無法讀取的項目略過
                    String path = resolveFilePath(getContext(),uri);
                    if (path == null) continue;
                    clipUri.add(Uri.parse(path));
                    selectedPaths.add(path);
                }
                filePathSize = clipUri.size();
            }
            return selectedPaths;
        }else{
            //解析選取路徑欄位(不可為空)
            String []proj = {MediaStore.Images.Media.DATA};
            // On other versions the path comes from the MediaStore data column of each URI, and
            // filePathSize counts every URI returned.
            ArrayList<String> selectedPaths = new ArrayList<String>();
            ClipData clipData = data.getClipData();
            if(data.getClipData() != null){
                clipData = data.getClipData();
                //ClipData 多選時會回傳至此  單選為null
                //用clipData變數存放，已被getClipData()更新
                //數個content的URI回傳

                ArrayList<Uri> clipUri = new ArrayList<Uri>();
                //用arraylist將多個URI存放進去
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    //將目前取得uri存放於此，下面再將資料取出
                    Uri uri = clipData.getItemAt(i).getUri();
                    clipUri.add(uri);
                    //用contentResolver類別取得MediaStore中的一個query
                    //                      取得 , 輸入路徑     指定路徑名 ,   selection 條件   selectionArgs   排序
                    Cursor c =getActivity().getContentResolver().query(uri,proj,null,null,null);

                    // Only the first row is read, since each URI names one image.
                    c.moveToFirst();
                    //查詢指定欄位值索引
                    int columnIndex = c.getColumnIndex(proj[0]);
                    //指定回傳陣列內索引所存放的值
                    selectedPaths.add(c.getString(columnIndex));
                    c.close();
                }
                filePathSize = clipUri.size();
            }
            return selectedPaths;
        }

    }

    //實用方法 -- 回傳檔案路徑，Android 10才能使用
    public static String resolveFilePath(final Context context, final Uri uri) {
        File file = null;
        //by file type

        if ( "file".equals(uri.getScheme()) ) {
            // A file URI already names a file on disk, so its path is used without copying.
            file = new File(uri.getPath());
        }
        //by contentProvider
        else if ( "content".equals(uri.getScheme()) ) {
            FileOutputStream fos = null;
            InputStream in = null;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the last segment of the display name is kept, so the copy is always created
                // directly in the cache folder.
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (displayName != null) {
                    displayName = new File(displayName).getName();
                }

                try {
                    in = resolver.openInputStream(uri);
                    // A number from 1000 to 2000 prefixes the name, so "p.jpg" may become
                    // "1537p.jpg"; two picks with the same name then seldom overwrite each other.
                    int iNewName = (int) Math.round( (Math.random()+1)*1000 );
                    File newFile = new File( context.getExternalCacheDir().getAbsolutePath(),iNewName+displayName );
                    fos  = new FileOutputStream(newFile) ;
                    FileUtils.copy(in, fos);
                    // 複製完成後才採用此檔案
                    file = newFile;
                    fos.close();
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) cursor.close();
        }
        // Any other scheme, an empty cursor or a failed copy leaves file null: there is no path.
        if (file == null) return null;
        return file.getAbsolutePath();
    }

    @Override
    public void onConfirm() {
        // Dismisses the reply dialog that showResponse created and registered this fragment on.
        dialog.dismiss();
    }

    //----------API 33以上，權限要求
    private void requestMediaPermission(MessageDialog dialog) {
        // 向User取得權限
        requestPermissions(
                new String[]{
                        android.Manifest.permission.READ_MEDIA_IMAGES
                },
                PERMISSION_MEDIA_LOCATION
        );
        // The explanation dialog closes once the system request has been sent; the answer arrives
        // in onRequestPermissionsResult.
        dialog.dismiss();
    }

    private void requestStoragePermission(MessageDialog dialog) {
        // 向User取得權限
        requestPermissions(
                new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                },
                PERMISSION_MEDIA_LOCATION
        );
        dialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied with no rationale to show: the permission is denied for good, and only the
        // settings can grant it.
        if (requestCode == PERMISSION_MEDIA_LOCATION && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && !shouldShowRequestPermissionRationale(permissions[0])) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("您曾拒絕此權限申請，您需要在手機設置中手動啟用權限。");
            builder.setNegativeButton("OK", (dialog, which) -> openAppSettings(dialog, which));
            builder.setPositiveButton("取消", (dialog, which) -> { });
            builder.show();
        }
    }

    private void openStorageSettings(DialogInterface dialog, int which) {
        // 跳轉到設置界面進行手動開啟
        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName())));
    }

    /**
     * Opens this app's details page in the system settings, where the denied permission can be
     * turned on by hand.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        // 跳轉到設置界面進行手動開啟
        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName())));
    }

    /**
     * Clears the form once the server has answered; a failed request, or a reply that is not
     * JSON or has no auth or desc, keeps the form and shows an error.
     */
    private void showResponse(final Exception e, String result){
        try {
            JSONObject jsonObject = new JSONObject(result);

            String auth = jsonObject.getString("auth");
            String desc = jsonObject.getString("desc");

            // clean form
            edTitle.setText("");
            edContent.setText("");
            // clean image fileName and prompt
            showFilename.setText(null);
            showFilename.setVisibility(View.GONE);
            // With the list dropped, the next send posts no pictures unless new ones are picked.
            filePath = null;
            dialog = new MessageDialog(getActivity(),"客服回報",desc);
            dialog.callback = this;
            dialog.show();

        } catch (Exception ignored) {
            // After the screen has been left there is nothing to show it on.
            if (getActivity() == null)
                return;
            dialog = new MessageDialog(getActivity(),"客服回報","錯誤:問題送出失敗");
            dialog.callback = this;
            dialog.show();
        }
    }
    /**
     * Returns a new list with the same entries, so callers index into a snapshot rather than the
     * field itself.
     */
    public final List<String> copyFileList(ArrayList<String> original){
        ArrayList<String> temp = new ArrayList<String>(original);
        return temp;
    }

}
