/*
 * First step of creating a recipe: collects the name, category, difficulty, number of servings,
 * preparation time and an optional image, then hands them to the second page. Categories are
 * loaded from the local database through DaoRecipeCategory. Both category and difficulty are
 * picked from list dialogs into fields that onSaveInstanceState writes and onCreateView reads
 * back. The image comes either from the camera, which writes into a file made by createImageFile,
 * or from the content picker; onActivityResult decodes it into mThumb and mThumbUri, and onResume
 * shows it. Tapping next refuses to go on without a category and a difficulty, then packs a
 * RecipeItem and the image's JPEG bytes into the arguments for AddRecipePage2Fragment.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrodex.sousvide.db.DaoRecipeCategory;
import com.syrodex.sousvide.models.RecipeCategoryItem;
import com.syrodex.sousvide.models.RecipeItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Use the {@link AddRecipeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddRecipeFragment extends FragmentExt3 implements View.OnClickListener {

    /**
     * The given bundle becomes the fragment's arguments, so it is kept when the system recreates
     * the fragment.
     */
    public static AddRecipeFragment newInstance(Bundle bundle) {
        AddRecipeFragment fragment = new AddRecipeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
	/**
	 * Request codes that tell onActivityResult which activity returned: SELECT_PHOTO for the
	 * content picker and REQUEST_IMAGE_CAPTURE for the camera.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int REQUEST_IMAGE_CAPTURE=101;
    private String mParam1;
    private String mParam2;
    /**
     * The chosen image as a bitmap. Only its URI is saved in onSaveInstanceState; it is compressed
     * to JPEG when moving on.
     */
    private Bitmap mThumb = null;
    /**
     * Source of the current image; when it is set, onResume and the saved state use it in place of
     * the decoded bitmap.
     */
    private Uri mThumbUri;
    private View mRootView;
    private Spinner serveSpinner, hourSpinner, minSpinner;
    private ArrayAdapter<String> hourAdapter,minAdapter,serveAdapter;

    /**
     * file: URI string of the file the camera writes into; it is saved with the instance state so
     * it survives if the fragment is recreated while the camera activity is open.
     */
    private String mCurrentPhotoPath;

    private static final String BUNDLE_SELECTED_CATEGORY = "selected_category";
    private static final String BUNDLE_SELECTED_DIFFICULTY = "selected_difficulty";
    private static final String BUNDLE_PHOTO_PATH = "photo_path";

    private TextView categoryView;
    private TextView difficultyView;
    /**
     * Both selections stay null until the user picks from a dialog, and the next button refuses to
     * continue while either is null.
     */
    private RecipeCategoryItem selectedCategory = null;
    private RecipeItem.DifficultyLevel selectedDifficulty = null;

	public AddRecipeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_add_recipe, container, false);
        setContent(mRootView);

        // set translations
        ((TextView)mRootView.findViewById(R.id.basic_info)).setText(translation.getBasicInfo());
        ((TextView)mRootView.findViewById(R.id.method)).setText(translation.getMethodIngredient());
        ((TextView)mRootView.findViewById(R.id.time_temp)).setText(translation.getTimeTemp());
        ((TextView)mRootView.findViewById(R.id.recipeNameLabel)).setText(translation.getEnterNameRecipe());
        ((TextView)mRootView.findViewById(R.id.recipeCategoryLabel)).setText(translation.getCategory());
        ((TextView)mRootView.findViewById(R.id.uploadImageLabel)).setText(translation.getUploadImageRecipe());
        ((TextView)mRootView.findViewById(R.id.select_image)).setText(translation.getBrowse());
        ((TextView)mRootView.findViewById(R.id.hrLabel)).setText(translation.getHr());
        ((TextView)mRootView.findViewById(R.id.minLabel)).setText(translation.getMin());
        ((TextView)mRootView.findViewById(R.id.difficultyLevelLabel)).setText(translation.getDifficultyLevel());
        ((TextView)mRootView.findViewById(R.id.servesLabel)).setText(translation.getServes());
        ((TextView)mRootView.findViewById(R.id.next)).setText(translation.getNext());

        serveSpinner = (Spinner)mRootView.findViewById(R.id.serveSpinner);
        hourSpinner = (Spinner)mRootView.findViewById(R.id.hourSpinner);
        minSpinner = (Spinner)mRootView.findViewById(R.id.minSpinner);

        // Restores the image, the camera's file, category and difficulty before the labels are
        // filled. The image is read again from its URI, as a full photo is too big for the bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("uri")) {
                mThumbUri = savedInstanceState.getParcelable("uri");
                try {
                    mThumb = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), mThumbUri);
                } catch (Exception e) {
                    Logger.logError("SelectProfileImage", e);
                }
            }
            mCurrentPhotoPath = savedInstanceState.getString(BUNDLE_PHOTO_PATH);
            selectedCategory = savedInstanceState.getParcelable(BUNDLE_SELECTED_CATEGORY);
            selectedDifficulty = (RecipeItem.DifficultyLevel) savedInstanceState.getSerializable(BUNDLE_SELECTED_DIFFICULTY);
        }

        categoryView = (TextView)mRootView.findViewById(R.id.recipe_categories);
        categoryView.setHint(translation.getPleaseSelect());
        if (selectedCategory != null) {
            categoryView.setText(selectedCategory.category_name);
        }

        // The order must match the which indices handled in the dialog below: 0 is easy, 1 is
        // medium, 2 is hard.
        final String[] difficulties = new String[]{translation.getEasy(), translation.getMedium(), translation.getHard()};
        difficultyView = (TextView)mRootView.findViewById(R.id.recipeDifficultyView);
        difficultyView.setHint(translation.getPleaseSelect());
        if (selectedDifficulty != null) {
            // A difficulty restored from saved state gets its translated label back; DIFFICULT is
            // shown with the hard text.
            switch (selectedDifficulty) {
                case EASY:
                    difficultyView.setText(translation.getEasy());
                    break;
                case MEDIUM:
                    difficultyView.setText(translation.getMedium());
                    break;
                case DIFFICULT:
                    difficultyView.setText(translation.getHard());
                    break;
            }
        }
        // Each pick sets the field and the label together, so the value that is saved and the text
        // on screen stay in step.
        difficultyView.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle(translation.getSelectDifficulty())
                .setItems(difficulties, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            selectedDifficulty = RecipeItem.DifficultyLevel.EASY;
                            difficultyView.setText(translation.getEasy());
                            break;
                        case 1:
                            selectedDifficulty = RecipeItem.DifficultyLevel.MEDIUM;
                            difficultyView.setText(translation.getMedium());
                            break;
                        case 2:
                            selectedDifficulty = RecipeItem.DifficultyLevel.DIFFICULT;
                            difficultyView.setText(translation.getHard());
                            break;
                    }
                })
                .show());

        serveAdapter =  Utils.getServesAdapter(getActivity());
        serveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serveSpinner.setAdapter(serveAdapter);

        hourAdapter =  Utils.getHourAdapter(getActivity());
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourSpinner.setAdapter(hourAdapter);

        minAdapter =  Utils.getMinAdapter(getActivity());
        minAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minSpinner.setAdapter(minAdapter);

		setOnClick(R.id.next, this);
        setOnClick(R.id.select_image, this);

        // The category names array runs parallel to the list, so the dialog index which picks
        // categories.get(which); with no categories stored, the dialog is empty, selectedCategory
        // stays null and next stays blocked.
        final List<RecipeCategoryItem> categories = new DaoRecipeCategory().loadAllData(getDb());
        final String[] categoryNames = new String[categories.size()];
        int index = 0;
        for (RecipeCategoryItem category : categories) {
            categoryNames[index++] = category.category_name;
        }

        categoryView.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle(translation.getSelectCategory())
                .setItems(categoryNames, (dialog, which) -> {
                    selectedCategory = categories.get(which);
                    categoryView.setText(selectedCategory.category_name);
                })
                .show());

		return mRootView;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the URI is stored, not the bitmap; onCreateView decodes the image again from it.
        if (mThumbUri != null) {
            outState.putParcelable("uri", mThumbUri);
        }
        outState.putString(BUNDLE_PHOTO_PATH, mCurrentPhotoPath);
        outState.putParcelable(BUNDLE_SELECTED_CATEGORY, selectedCategory);
        outState.putSerializable(BUNDLE_SELECTED_DIFFICULTY, selectedDifficulty);
    }

    @Override
    public void onResume() {
        super.onResume();
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_ADD_RECIPE);
        ImageView imageView = (ImageView) mRootView.findViewById(R.id.img);
        // The URI is preferred, so the image is reloaded from its source; the bitmap is used only
        // when there is no URI.
        if (mThumbUri != null) {
            imageView.setImageURI(mThumbUri);
        } else if (mThumb != null) {
            imageView.setImageBitmap(mThumb);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next: {
                // When both are missing, the dialog asks for the category first.
                if (selectedCategory == null || selectedDifficulty == null) {
                    Utils.showMessageDialog(getContext(), selectedCategory == null ? translation.getSelectCategory()
                            : translation.getSelectDifficulty(), translation.getAlert(), true, translation.getOk(), null);
                    return;
                }
                final RecipeItem recipe = new RecipeItem();

                recipe.title = getEditString(R.id.name);

                String hour = hourSpinner.getSelectedItem().toString();
                String min = minSpinner.getSelectedItem().toString();

                recipe.serves = serveSpinner.getSelectedItem().toString();

                // Joins the two spinner items with a colon; for example, hour item 2 and minute
                // item 30 give "2:30".
                recipe.prep_time = String.format("%s:%s", hour, min);
                recipe.category_id = selectedCategory.id;
                recipe.difficulty_level = selectedDifficulty;

                Bundle arg = new Bundle();
                arg.putParcelable(AddRecipePage2Fragment.ARG_RECIPE, recipe);

                // The image is sent as JPEG bytes at quality 90, not as a bitmap. It is optional:
                // without one no bytes are put. AddRecipePage2Fragment passes these bytes on unchanged.
                if (mThumb != null) {
                    // The bitmap is sent as JPEG bytes at quality 90 because a Bundle carries
                    // bytes rather than a view's image.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mThumb.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    arg.putByteArray(AddRecipePage2Fragment.ARG_RECIPE_IMAGE, stream.toByteArray());
                }

                showFragment(FragmentContainerActivity.FRAGMENT_ADD_RECIPE_P2, arg);
                break;
            }
            case R.id.select_image: {
                selectImage();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // For the camera, the result intent is not read: the photo was written to the EXTRA_OUTPUT
        // file, so it is loaded from mCurrentPhotoPath.
        if (reqCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                final Uri photoUri = Uri.parse(mCurrentPhotoPath);
                mThumb = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), photoUri);
                mThumbUri = photoUri;
                ImageView imageView = (ImageView) mRootView.findViewById(R.id.img);
                imageView.setImageBitmap(mThumb);
            } catch (IOException e) {
                Logger.logError("SelectProfileImage", e);
            }
        }
        else if (reqCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                ImageView imageView = (ImageView) mRootView.findViewById(R.id.img);
                // The content picker returns the chosen image's URI in the result intent.
                final Uri imageUri = data.getData();

                mThumb = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                mThumbUri = imageUri;
                imageView.setImageBitmap(mThumb);
            } catch (Exception e) {
                Logger.logError("SelectProfileImage", e);
            }
        }
    }

    public void selectImage() {
        final String[] options = { translation.getTakePhoto(), translation.getLibrary(), translation.getCancel() };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(translation.getChooseImageFrom());
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Index 2 (cancel) matches no case, so the dialog closes without starting
                // anything.
                switch (item) {
                    case 0: {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            // If the file cannot be created, the IOException is swallowed,
                            // photoFile stays null and the camera is not launched.
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // EXTRA_OUTPUT makes the camera write the full-size photo into this
                            // file instead of returning only a small thumbnail in the result.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(
                                Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, SELECT_PHOTO);
                        break;
                    }
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file is created in the shared public Pictures directory, not in app-private storage.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file: URI so the captured photo can be loaded afterwards
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

}
