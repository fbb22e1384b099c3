/*
 * Shows one posted image, received as encoded bytes in the "image_picture" extra, and lets the
 * user share it or save it. Sharing inserts the shown bitmap into the device image store and hands
 * the resulting URI to a chooser. Saving writes the bitmap to a new file under external storage.
 * Both actions read the bitmap back from the image view, which holds a BitmapDrawable because
 * onCreate fills it with setImageBitmap.
 */
package com.melrevel.Activity.Social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevel.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoDetailActivity extends AppCompatActivity {

    ImageView postedImageView, shareButton, downloadButton, backButton;

    /**
     * Creates the folder if it is missing and returns a path named by the current time in
     * milliseconds. The folder name is used for both the root and the child, so files land in
     * ".../Daily Social Images/Daily Social Images/".
     */
    private String createImageFilePath() {
        String root = Environment.getExternalStorageDirectory() + "/Daily Social Images";
        String albumName = "Daily Social Images";
        File myDir = new File(root, albumName);

        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        return myDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Returns null, after telling the user, if the file could not be opened. The image is written
     * as PNG, which ignores the quality value.
     */
    public String saveBitmapToFile(Bitmap bitmap) {
        String filename = createImageFilePath();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException ne) {
            ne.printStackTrace();
            Toast.makeText(this, "The picture could not be saved", Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filename;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_detail_acitivity);

        postedImageView = findViewById(R.id.iv_posted_image);
        shareButton = findViewById(R.id.iv_post_share);
        downloadButton = findViewById(R.id.iv_post_download);
        backButton = findViewById(R.id.iv_post_back);

        byte[] picArray = getIntent().getExtras().getByteArray("image_picture");
        // decodeByteArray returns null for bytes it cannot decode, which leaves the view empty.
        Bitmap picBitmap = BitmapFactory.decodeByteArray(picArray, 0, picArray.length);
        postedImageView.setImageBitmap(picBitmap);

        postedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawable drawable = postedImageView.getDrawable();
                Bitmap shareImage_bitmap = ((BitmapDrawable) drawable).getBitmap();

                Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                shareImageIntent.setType("image/jpeg");

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                shareImage_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // The store assigns a content URI string, which the chooser receives as
                // EXTRA_STREAM.
                String bitmapPath = MediaStore.Images.Media.insertImage(getContentResolver(),
                        shareImage_bitmap, "daily_post_image", null);
                // null when the store could not take it, e.g. with no storage
                if (bitmapPath == null) {
                    Toast.makeText(PhotoDetailActivity.this, "The picture could not be shared", Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri bitmapUri = Uri.parse(bitmapPath);
                shareImageIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                startActivity(Intent.createChooser(shareImageIntent, "Share to"));

            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawable drawable = postedImageView.getDrawable();
                Bitmap imageBitmap = ((BitmapDrawable) drawable).getBitmap();
                saveBitmapToFile(imageBitmap);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes with the shared-element return transition if one was set up.
                supportFinishAfterTransition();
            }
        });
    }
}
