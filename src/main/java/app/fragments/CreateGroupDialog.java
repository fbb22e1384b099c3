/*
 * Collects a name, a description and an optional picture in a bottom sheet and posts them to the
 * group endpoint as one multipart request. The picture's file path travels through the "mypref"
 * preferences under KEY_GROUP_DP: onCreate clears it, onActivityResult stores the picked image's
 * path, and the create click reads it back together with the "pref_audience" privacy value before
 * calling createGroup. A reply whose "status" is 1 closes the sheet and sends a local
 * ACTION_CREATED_GROUP broadcast. The create button stays disabled while a request is in flight.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.melrevel.Activity.Social.MultipartRequest;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupDialog extends BottomSheetDialogFragment {


    String logTag = "..."+ CreateGroupDialog.class.getSimpleName();
    
    /**
     * Editor for appPrefs, opened fresh in onActivityResult each time a picture result arrives.
     */
    private SharedPreferences.Editor prefsEditor;
    SharedPreferences loginPrefs;
    /**
     * The "mypref" store that holds KEY_GROUP_DP and pref_audience. It is assigned in onCreate,
     * which runs before onCreateView, so it is already set by the time the create button can be
     * tapped.
     */
    private SharedPreferences appPrefs;
    
    public CreateGroupDialog() {
        
    }
    
    /**
     * The arguments bundle is empty, and the dialog reads nothing from it.
     */
    public static CreateGroupDialog newInstance() {
        CreateGroupDialog dialog = new CreateGroupDialog();
      
        Bundle args = new Bundle();
        dialog.setArguments(args);
        
        
        return dialog;
    }
    
    
    
    Button createButton, addPictureButton;
    TextInputEditText nameField, descriptionField;
    ProgressBar progressBar;
    
     
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_create_group_dialog, container,
                false);

        addPictureButton = v.findViewById(R.id.btn_add_pic);
        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 routes the gallery pick to case 1 of onActivityResult, which
                // resolves the chosen image to a file path.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            }
        });

        previewImage = v.findViewById(R.id.preview);
        // The preview stays hidden until a picture result sets its bitmap.
        previewImage.setVisibility(View.GONE);
        
        nameField = v.findViewById(R.id.textFieldGroupName);
        descriptionField = v.findViewById(R.id.textFieldGroupDesc);
        progressBar = v.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        
        
        createButton = v.findViewById(R.id.btn_get_started);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Old errors are cleared first, so a field fixed since the last tap loses its
                // message.
                nameField.setError(null);
                descriptionField.setError(null);
                
                // Only emptiness is checked here. The name is checked before the description, so
                // at most one error shows per tap.
                if (nameField.getText().toString().length() <= 0) {
                    nameField.setError("Please enter a valid group name of at-least 2 letters");
                } else if (descriptionField.getText().toString().length() <= 0) {
                    descriptionField.setError("Please enter a group description");
                } else {
                    loginPrefs = getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
                    
                    // Privacy falls back to "Public" when no audience has been stored.
                    String privacy = appPrefs.getString("pref_audience", "Public");
                    
                    // This is null when no picture was picked since onCreate cleared the key,
                    // which makes getByteData return null.
                    String picturePath = appPrefs.getString("KEY_GROUP_DP", null);
                    
                    
                    
                    createGroup(picturePath, privacy);

                }

            }
        });

        return v;

    }


    /**
     * Reads the DATA column, the image's path on disk, from the first row the resolver returns for
     * uri. It returns an empty string, not null, when there is no resolver or the query yields no
     * cursor.
     */
    @Nullable
    public String getFilePath(@NonNull Uri uri) {
        final Cursor cursor;
        if(getContext().getContentResolver() != null) {
            cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                cursor.close();
                return filePath;
            }
        }
        return "";
    }

    /**
     * Inserts the bitmap into MediaStore under the title "CamImage" and parses the returned string
     * into the content URI of the new entry, which getFilePath can then resolve to a path.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "CamImage", null));
    }
    
    
    /**
     * Re-encodes any bitmap as JPEG at quality 80 and returns the bytes, which become the body of
     * the "post_img" part.
     */
    public byte[] compressToJpeg(Bitmap bitmap) {
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        return outputStream.toByteArray();
        
    }

    /**
     * Every user value goes in the query string, and the body carries only the optional picture.
     * The button is disabled here and re-enabled by both the success and the error listener, so a
     * second tap cannot start a duplicate request while one is pending.
     */
    public void createGroup(String thumbnailLocation, String privacy) {

        Toast.makeText(getContext(), "Creating group...",Toast.LENGTH_SHORT).show();
        createButton.setEnabled(false);

        // query values are encoded so spaces or '&' in user input keep the URL intact
        String url = "https://api.example/social/groups.php?create&" +"email="+ Uri.encode(CommonUtils.getUserEmail(getContext()))
                + "&names=" + Uri.encode(CommonUtils.getUserName(getContext()))
                + "&groupname=" + Uri.encode(nameField.getText().toString())
                + "&description=" + Uri.encode(descriptionField.getText().toString())
                + "&privacy=" + Uri.encode(privacy);
        
        Log.d(logTag, "sendCreateGrouprequest2() fired with url: "+ url);
        
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, url,  new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // The button is re-enabled first. The getContext check then stops the Toasts and
                // the broadcast once the dialog has been detached, since they need a context.
                createButton.setEnabled(true);
                if (getContext() == null) return;
                Log.d(logTag,  " Response create group: " + new String(response.data));
                try {
                    // The body is decoded with the charset named in the response headers; the log
                    // line above used the platform default instead.
                    String res = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Succes Response2",res);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(res);
                        // Only status 1 counts as success. Any other value leaves the dialog open
                        // with no message, and a missing "status" key lands in the JSONException
                        // branch.
                        if (object.getInt("status") ==  1) {
                            Log.e(logTag,"Error got 1");
                            dismiss();
                            Toast.makeText(getContext(), "Successfully created group", Toast.LENGTH_SHORT).show();
                                

                                // Receivers registered with LocalBroadcastManager for this action
                                // learn that a group was created. The intent carries no extras, so
                                // it does not say which group.
                                Intent broadcastIntent = new Intent("ACTION_CREATED_GROUP");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);

                            
                            
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(logTag,"json error: " +e.toString());
                        Toast.makeText(getContext(), "Error: "+ e.toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (UnsupportedEncodingException  e) {
                    e.printStackTrace();
                    Log.e(logTag,"eerror: " +e.toString());
                    Toast.makeText(getContext(), "Error: "+ e.toString(), Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                createButton.setEnabled(true);
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Error: "+ error.toString(), Toast.LENGTH_SHORT).show();

                Log.e(logTag,"error creating group: " + error.toString() );


            }
        }){
            @Override
            protected Map<String, MultipartRequest.DataPart> getByteData() {
                // With no stored picture path, no file part is built and the method returns null
                // instead of a map.
                if (thumbnailLocation == null) return null;

                Map<String, MultipartRequest.DataPart> params = new HashMap<>();

                long timeNow = System.currentTimeMillis();
                // The extension keeps its dot. For "/sdcard/DCIM/cat.png", index points at '.', so
                // extension is ".png" and the part is named "<millis>.png", while the bytes are
                // still JPEG from compressToJpeg.
                int index = thumbnailLocation.lastIndexOf('.');
                String extension =  thumbnailLocation.substring(index);
                // The part key is "post_img". The current time in milliseconds gives the uploaded
                // file a name that differs per request.
                params.put("post_img", new MultipartRequest.DataPart( timeNow+extension, compressToJpeg(BitmapFactory.decodeFile(thumbnailLocation))));
                return params;
            }
        };

        // A new request queue is created for each call rather than shared.
        Volley.newRequestQueue(getContext()).add(multipartRequest);

    }
    
    

    /**
     * Shows the picked picture. It is found in onCreateView and filled in by onActivityResult.
     */
    private ImageView previewImage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("Photo Request","Reached here");
        
        // A cancelled picker leaves the stored picture and the preview unchanged.
        if(resultCode != Activity.RESULT_CANCELED) {
            // The preferences and editor are reopened here, so writes go to the same "mypref"
            // store that onCreate cleared.
            appPrefs = getContext().getSharedPreferences("mypref", Context.MODE_PRIVATE);
            prefsEditor = appPrefs.edit();
        
            switch (requestCode) {
                // Case 0 expects a Bitmap in the "data" extra. It is written to MediaStore first,
                // because only a file path can be stored under KEY_GROUP_DP and decoded again for
                // upload.
                case 0:
                    if(resultCode == Activity.RESULT_OK && data!=null){
                        Bitmap  selectedImage = (Bitmap) data.getExtras().get("data");
                        previewImage.setImageBitmap(selectedImage);
                        previewImage.setVisibility(View.VISIBLE);
                        String filePath = getFilePath(saveBitmapToGallery(getContext(), selectedImage));
                       
                        prefsEditor.putString("KEY_GROUP_DP", filePath);
                        prefsEditor.commit();
                    }
                    break;
                case 1:
                    if(resultCode == Activity.RESULT_OK && data != null){
                        Uri  selectedImage = data.getData();
                        // If the URI or cursor is null, this placeholder is never stored, so
                        // KEY_GROUP_DP keeps its previous value.
                        String filePath = " ";
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        if(selectedImage!=null){
                            Cursor cursor = getContext().getContentResolver().query(
                                    selectedImage,filePathColumn, null, null, null);
                            if(cursor!=null){
                                cursor.moveToFirst();

                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                filePath = cursor.getString(columnIndex);
                                // commit writes synchronously, so the path is saved before the
                                // create click can read it.
                                prefsEditor.putString("KEY_GROUP_DP", filePath);
                                prefsEditor.commit();

                                previewImage.setImageBitmap(
                                        BitmapFactory.decodeFile(filePath));
                                previewImage.setVisibility(View.VISIBLE);
                                cursor.close();
                            }
                        }
                    }
                    break;
            }
        }

        

        
    }
    /**
     * Clearing KEY_GROUP_DP each time the dialog is created keeps a picture chosen in an earlier
     * sheet from being uploaded with a new group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appPrefs = getContext().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("KEY_GROUP_DP", null);
        editor.apply();
        
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1:{
                // An empty result array shows no message. Only the first permission's result is
                // checked, and only for request code 1.
                if(grantResults.length >0) {
                    if (grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getContext(), "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "Please allow permission to use app", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    
}
