/*
 * Shows one captured installation image and lets the user rename or delete it, returning the
 * outcome to the caller. The image URI and its record arrive as intent extras; BitmapWorkerTask
 * decodes the bitmap, and the stored name then fills both a label and an edit field. Deletes and
 * renames go through startHandler, where runAsync does the file and table work and onPostRunAsync
 * acts on its Boolean result. Leaving normally returns RESULT_OK with the possibly renamed URI and
 * record, while a delete finishes with RESULT_CANCELED.
 */
package com.dallator.cnArcher.features.installsummary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.PermissionActivity;
import com.dallator.cnArcher.base.img.BitmapWorkerTask;
import com.dallator.cnArcher.database.InstallationImagesTable;
import com.dallator.cnArcher.utils.InstallerLog;

import java.io.File;

public class ReviewImage extends PermissionActivity
        implements BitmapWorkerTask.BitmapWorkerTaskCallback, TextView.OnEditorActionListener {

    private static final String TAG = ReviewImage.class.getSimpleName();
    public static final String FILE_RENAMING_ERR = "Error in Renaming the Image File.";

    /**
     * Request ids shared by startHandler, runAsync and onPostRunAsync; the two rename ids do the
     * same work but differ in what follows success.
     */
    private final int REQUEST_ID_DELETE = 1;
    private final int REQUEST_ID_RENAME_IMAGE = 2;
    private final int REQUEST_ID_BACK = 3;

    private ImageView imageView1;
    private TextView tvImageName;
    private EditText edImageName;
    private InstallationImagesTable mTable;
    /**
     * Both may be replaced by renameFile inside runAsync and are read by UI callbacks and goBack.
     */
    private volatile InstallationImage installationImage;
    private volatile Uri mImageUri;

    /**
     * Id handed to the bitmap task; onTaskComplete doesn't check it, as only one task is started.
     */
    private final int mRequestId = 111;
    private BitmapWorkerTask.BitmapTask task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_image);

        setupToolbar();
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        tvImageName = (TextView) findViewById(R.id.tvImageName);
        edImageName = (EditText) findViewById(R.id.edImageName);

        ImageView btnDelete = (ImageView) findViewById(R.id.btnDelete);

        tvImageName.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        edImageName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edImageName.setOnEditorActionListener(this);

        mImageUri = getIntent().getParcelableExtra("ImageURI");
        installationImage = getIntent().getParcelableExtra("EXTRA_DATA");

        mTable = new InstallationImagesTable();

        task = new BitmapWorkerTask.BitmapTask();
        // getPath is used, so the decoder reads a file path; a missing ImageURI extra fails here
        // with a NullPointerException.
        task.imageSDCardLocation = mImageUri.getPath();
        task.requestID = mRequestId;
        task.resultBitmapType = BitmapWorkerTask.BitmapType.BITMAP_TYPE_OPTIMIZED;

        new BitmapWorkerTask(this, task, this).execute();
    }


    @Override
    public void onTaskComplete(int taskId, Bitmap bitmap) {
        // A null bitmap leaves the name fields empty and shows a snackbar.
        if (bitmap != null) {
            try {
                imageView1.setImageBitmap(bitmap);
                if (installationImage != null) {
                    String imageText = installationImage.getImageName();

                    tvImageName.setText(imageText);
                    edImageName.setText(imageText);
                } else {
                    InstallerLog.e(TAG, "Installation Image found as null.");
                }

            } catch (Exception e) {
                InstallerLog.e(TAG, e);
            }
        } else {
            showSnackbar(R.string.imagenotavailable);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDelete:
                startHandler(REQUEST_ID_DELETE);
                break;

            case R.id.tvImageName:
                // Swaps the label for the edit field, with the cursor at the end of the text and
                // the keyboard shown.
                tvImageName.setVisibility(View.GONE);
                edImageName.setVisibility(View.VISIBLE);
                edImageName.requestFocus();
                edImageName.setSelection(edImageName.getText().length());
                showKeyboard(edImageName);
                break;

            default:
                super.onClick(view);
                break;
        }

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // A rename runs only when the edited text differs from the label ignoring case;
            // otherwise the label just comes back. A blank name is rejected, and returning true
            // consumes the action.
            if (isRenameRequired()) {
                if (TextUtils.isEmpty(edImageName.getText())) {
                    showSnackbar("Image name can't be blanked.");
                    return true;
                } else {
                    startHandler(REQUEST_ID_RENAME_IMAGE, edImageName.getText().toString());
                }
            } else {
                showImageName();
            }
        }
        // Returning false lets the default Done handling run as well.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A pending rename is saved before leaving; goBack then runs from onPostRunAsync only if
        // the rename succeeded, and a blank name keeps the user on this screen.
        if (isRenameRequired()) {
            if (!TextUtils.isEmpty(edImageName.getText())) {
                startHandler(REQUEST_ID_BACK, edImageName.getText().toString());
            } else {
                showSnackbar("Image name can't be blanked.");
            }
        } else {
            goBack();
        }
    }

    @Override
    protected Object runAsync(int requestId, Object data) {
        switch (requestId) {
            case REQUEST_ID_DELETE:
                try {
                    // Removes the record's file entry through the table, then the file at the URI
                    // if it still exists; any exception reports false.
                    mTable.deleteImageFile(installationImage);
                    File file = new File(mImageUri.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                    return true;
                } catch (Exception e) {
                    InstallerLog.e(TAG, "Error in deleting the image file.", e);
                    return false;
                }

            case REQUEST_ID_RENAME_IMAGE:
            case REQUEST_ID_BACK:
                // Both ids rename the file; data is the new name passed to startHandler.
                return renameFile(data.toString());


            default:
                break;
        }
        return null;
    }

    @Override
    protected void onPostRunAsync(int requestId, Object data) {
        switch (requestId) {
            case REQUEST_ID_DELETE:
                if (data != null && Boolean.valueOf(data.toString())) {
                    // A deleted image returns RESULT_CANCELED with no result data.
                    finishScreen(RESULT_CANCELED, null);
                } else {
                    showSnackbar("Error in deleting the Image File.");
                }
                break;


            case REQUEST_ID_RENAME_IMAGE:
                if (data != null && Boolean.valueOf(data.toString())) {
                    showImageName();
                } else {
                    showSnackbar(FILE_RENAMING_ERR);
                }
                break;

            case REQUEST_ID_BACK:
                if (data != null && Boolean.valueOf(data.toString())) {
                    goBack();
                } else {
                    showSnackbar(FILE_RENAMING_ERR);
                }
                break;

            default:
                break;
        }

    }

    private void showImageName() {
        edImageName.setVisibility(View.GONE);
        // The label takes the edited text, so later isRenameRequired checks compare against the
        // new name.
        tvImageName.setText(edImageName.getText());
        tvImageName.setVisibility(View.VISIBLE);
    }

    private void goBack() {
        Intent intent = new Intent();
        intent.putExtra("ImageURI", mImageUri);
        intent.putExtra("EXTRA_DATA", installationImage);

        finishScreen(RESULT_OK, intent);
    }

    private void finishScreen(int resultCode, Intent intent) {
        setResult(resultCode, intent);
        finish();
    }

    private boolean isRenameRequired() {
        // Case-insensitive, so "Roof" against "roof" counts as unchanged and no rename runs.
        return !tvImageName.getText().toString().equalsIgnoreCase(edImageName.getText().toString());
    }

    /**
     * Renames the file on disk, then updates the URI and record; if the table update throws, the
     * file, URI and name are restored and the exception reaches the outer catch, which logs it and
     * returns false. A missing source file also gives false.
     */
    private boolean renameFile(String newName) {
        try {
            String path = mImageUri.getPath();
            // The new name always gets a .png extension, e.g. .../img_1.png with newName roof
            // becomes .../roof.png.
            path =  path.replace(mImageUri.getLastPathSegment(), newName+".png");
            File from = new File(mImageUri.getPath());
            File to = new File(path);
            if (from.exists()) {
                if (!from.renameTo(to)) {
                    return false;
                }

                Uri oldUri = mImageUri;
                String oldName = null;
                try {
                    oldName = installationImage.getImageName();
                    mImageUri = Uri.fromFile(to);
                    installationImage.setImageName(newName);

                    mTable.renameImageFile(installationImage);
                } catch (Exception e) {
                    // The file is moved back so disk and table keep the old name together.
                    to.renameTo(from);
                    mImageUri = oldUri;
                    if (installationImage != null) {
                        installationImage.setImageName(oldName);
                    }
                    throw e;
                }
                return true;
            }
        } catch (Exception e) {
            InstallerLog.e(TAG, FILE_RENAMING_ERR, e);
        }
        return false;
    }
}
