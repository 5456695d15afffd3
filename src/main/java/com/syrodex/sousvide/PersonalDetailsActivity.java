/*
 * Lets the logged-in user see their name, email and avatar, and replace the avatar with a camera
 * shot or a gallery image. A pick starts in onChangeImageClicked and returns in onActivityResult,
 * where it is decoded into mThumb and previewed. Only the save button uploads the image, as a
 * JPEG. The save then re-reads the user's details to learn the stored image path and hands that
 * path to the account manager. The user and the pending camera file path survive recreation
 * through the instance state, but the decoded bitmap does not. Saving before any image is chosen
 * only shows a warning.
 */
package com.syrodex.sousvide;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.account.User;
import com.syrodex.sousvide.api.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalDetailsActivity extends AppCompatActivityExt {

    private static final String TAG = "PersonalDetailsActivity";

    /**
     * Instance-state keys for the shown user and the camera output path.
     */
    private static final String BUNDLE_USER = "bundle_user";
    private static final String BUNDLE_PHOTO_PATH = "photo_path";
    /**
     * Request codes that let onActivityResult tell a gallery result from a camera result.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int REQUEST_IMAGE_CAPTURE = 101;

    /**
     * Decoded image waiting for upload. It stays null until a camera or gallery result is applied,
     * and the save button checks it.
     */
    private Bitmap mThumb = null;
    /**
     * User whose details are shown and whose image path is replaced after a successful upload.
     */
    private User user = null;
    /**
     * File URI string of the camera's output file. createImageFile sets it before the camera
     * starts, and onActivityResult reads it when the result comes back.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_details);

        // A recreated activity reuses the parceled user instead of reloading it from the account
        // manager, and keeps the camera's file for a capture still under way.
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable(BUNDLE_USER);
            mCurrentPhotoPath = savedInstanceState.getString(BUNDLE_PHOTO_PATH);
        } else {
            user = AccountManager.INSTANCE.getLoggedUser();
        }

        // init only sets labels and listeners; updateUI then fills in the user's data, so it needs
        // a non-null user from either source.
        init();
        updateUI(user);
    }

    private void init() {
        TextView detailsTitleView = findViewById(R.id.detailsTitleView);
        detailsTitleView.setText(translation.getYourDetails());

        TextView profileImageLabelView = findViewById(R.id.profileImageLabel);
        profileImageLabelView.setText(translation.getProfileImage());

        Button changeImageButton = findViewById(R.id.changeImageButton);
        changeImageButton.setText(translation.getChangeImage());
        changeImageButton.setOnClickListener(view -> this.onChangeImageClicked());

        TextView usernameLabelView = findViewById(R.id.usernameLabel);
        usernameLabelView.setText(translation.getUsername());

        final Button saveButton = findViewById(R.id.saveButton);
        saveButton.setText(translation.getSave());
        saveButton.setOnClickListener(view -> this.onSaveUserDetailButtonClicked());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_USER, user);
        outState.putString(BUNDLE_PHOTO_PATH, mCurrentPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled results are ignored, leaving any earlier pick in mThumb.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The camera wrote into the file named by EXTRA_OUTPUT, so the image is read back
                // from the saved path, not from the result intent.
                try {
                    Uri selectedImage = Uri.parse(mCurrentPhotoPath);
                    mThumb = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    applyUserImage();
                } catch (IOException e) {
                    // A failed decode here is only logged, and mThumb keeps its earlier value.
                    Log.e(TAG, "Cannot apply captured picture", e);
                }
            } else if (requestCode == SELECT_PHOTO) {
                try {
                    // The picker returns the chosen image's content URI as the intent's data.
                    Uri selectedImage = intent.getData();
                    mThumb = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    applyUserImage();

                } catch (Exception e) {
                    // Any failure here, not only I/O, is logged and reported with a toast, and
                    // mThumb keeps its previous value.
                    Log.e(TAG, "Cannot apply selected picture", e);
                    Toast.makeText(this, R.string.personal_detail_cannot_take_picture, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    public void onChangeImageClicked() {
        Log.d(TAG, "onSaveButtonClicked");

        // Item positions map to the switch below: 0 for camera, 1 for gallery, 2 for cancel.
        // Cancel has no case and just closes the dialog.
        final String[] items = {translation.getTakePhoto(), translation.getLibrary(), translation.getCancel()};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(translation.getChooseImageFrom());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        File photoFile = null;
                        try {
                            // Creating the file also records its path in mCurrentPhotoPath for
                            // onActivityResult.
                            photoFile = createImageFile();
                        } catch (IOException e) {
                            Log.e(TAG, "Cannot take a picture", e);
                            Toast.makeText(PersonalDetailsActivity.this, R.string.personal_detail_cannot_take_picture, Toast.LENGTH_SHORT).show();
                        }

                        // If no file could be made, the camera is not started, since it would have
                        // nowhere to write.
                        if (photoFile != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }

                        break;
                    case 1:
                        // GET_CONTENT with the openable category and an image type offers only
                        // images that can be opened as a stream.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void onSaveUserDetailButtonClicked() {
        // Uploading needs a picked image; without one, the else branch only warns.
        if (mThumb != null) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            // The network calls run off the main thread. onPostExecute hides the progress view and,
            // while the screen is still there, shows the result dialog on the main thread.
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // The upload and the re-read must both succeed; if either fails, the task
                    // returns false and the warning dialog appears.
                    ApiResponse saveUserDetailResponse = saveUserDetail();
                    if (!saveUserDetailResponse.isSuccess()) {
                        Log.w(TAG, "Couldn't save user detail: " + saveUserDetailResponse.getErrorMessage());
                        return false;
                    }

                    // The user's details are fetched again to learn where the uploaded image is
                    // now stored.
                    ApiResponse<User> userDetailResponse = getUserDetail(user.getUserId());
                    if (!userDetailResponse.isSuccess()) {
                        Log.w(TAG, "Couldn't save user detail: " + userDetailResponse.getErrorMessage());
                        return false;
                    }

                    // Both the local user and the account manager take the new path, so the two
                    // copies agree.
                    user.setUserImagePath(userDetailResponse.getResponse().getUserImagePath());
                    AccountManager.INSTANCE.updateUserImage(user.getUserImagePath());

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    findViewById(R.id.progress).setVisibility(View.GONE);
                    // A screen rotated or left meanwhile has no window left for a dialog.
                    if (getSupportFragmentManager().isDestroyed()) {
                        return;
                    }

                    if (success) {
                        AlertDialog.Builder alertDialogBuilder =
                                new AlertDialog.Builder(PersonalDetailsActivity.this);

                        alertDialogBuilder.setTitle(translation.getSuccess())
                                .setMessage(translation.getProfileImageUploaded())
                                .setPositiveButton(translation.getOk(), null);

                        AlertDialog dialog = alertDialogBuilder.create();
                        dialog.show();
                    } else {
                        AlertDialog.Builder alertDialogBuilder =
                                new AlertDialog.Builder(PersonalDetailsActivity.this);

                        alertDialogBuilder.setTitle(R.string.warning)
                                .setMessage(translation.getUnknownError())
                                .setPositiveButton(translation.getOk(), null);

                        AlertDialog dialog = alertDialogBuilder.create();
                        dialog.show();
                    }
                }
            };

            // The thread pool executor lets this task run beside other AsyncTasks instead of
            // waiting in the default serial queue.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(PersonalDetailsActivity.this);

            // Not cancelable, so only the OK button closes this warning.
            alertDialogBuilder.setCancelable(false)
                    .setTitle(translation.getWarning())
                    .setMessage(translation.getChooseNewProfilePic())
                    .setPositiveButton(translation.getOk(), null);

            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * Compresses mThumb as JPEG at the highest quality into memory and sends the whole byte array
     * with the user's id. It requires mThumb to be non-null, and it is only reached after the save
     * button's check.
     */
    private ApiResponse<Void> saveUserDetail() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        mThumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        final byte[] imageBytes = stream.toByteArray();

        return SousVideApplication.getInstance().getApi().addUserImage(user.getUserId(), imageBytes);
    }

    private ApiResponse<User> getUserDetail(int userId) {
        return SousVideApplication.getInstance().getApi().getUserDetails(userId);
    }

    /**
     * Shows the picked bitmap as a preview only; nothing is uploaded until save.
     */
    private void applyUserImage() {
        ImageView profileImageView = findViewById(R.id.user_detail_avatar);
        profileImageView.setImageBitmap(mThumb);
    }

    /**
     * Glide loads the avatar from the user's stored image path into the view asynchronously, so
     * the name and email appear before the picture does.
     */
    private void updateUI(User user) {
        TextView nameText = findViewById(R.id.account_personal_name);
        nameText.setText(user.getName());

        TextView emailText = findViewById(R.id.account_personal_email);
        emailText.setText(user.getEmail());

        ImageView imageView = findViewById(R.id.user_detail_avatar);
        Glide.with(this)
                .load(user.getUserImagePath())
                .into(imageView);
    }

    /**
     * Makes a uniquely named empty JPEG file in the public Pictures directory for the camera to
     * write into. createTempFile inserts a random part between the timestamp prefix and the .jpg
     * suffix, so two shots within the same second still get different files. The stored path gets
     * a file: prefix so that Uri.parse in onActivityResult yields a file URI.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }
}
