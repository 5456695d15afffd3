package uk.co.syravex.uitoolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that decodes large images subsampled to roughly the view's size, to limit bitmap
 * memory.
 */
public class BigImageView extends ImageView {
	
    /** Tag for logging purposes. */
    private static final String TAG = "uk.co.syravex.uitoolkit.BigImageView";
    /** Path to image (for local images). */
    private String mLocalPath;
	/** Raw data of image.  */
	private byte [] mRawImageData;

    /**
     * Create a big image view. 
     * @param context The Context which this view belongs to.
     */
    public BigImageView(Context context) {
        super(context);
        initCtrl();
    }
    
    /**
     * Create a big image view. 
     * @param context The Context which this view belongs to.
     * @param attrs A set of desired attributes.
     */
    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FilterImageView);
        a.recycle();
        initCtrl();
    }

    /**
     * Create a big image view. 
     * @param context The Context which this view belongs to.
     * @param attrs A set of desired attributes.
     * @param defStyle Defines the desired style.
     */
    public BigImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCtrl();
    }
    

    /**
     * Adds nothing; callers must still load the image after layout themselves.
     */
    @Override
    protected void onLayout(
    		boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    }
	
	/**
	 * Load the given image, and set it on the image view. 
	 * This uses the view's width and height, so it must only be called
	 * once the view has been laid out.
	 * This can be called multiple times, each time it will be resized to 
	 * the current view size.
	 * @param path Local path. 
	 */
	public boolean setImageBitmapBig(String path) {
		
		mLocalPath = path;
		// A width or height of 0 means the view is not laid out yet. The path is stored, but
		// nothing is decoded and false is returned.
		int targetW = this.getWidth();
		int targetH = this.getHeight();

		if (targetW > 0 && targetH > 0) {
			
			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// Bounds-only pass: reads outWidth/outHeight without allocating pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mLocalPath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;
	
			// Determine how much to scale down the image
			int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
	
			// Decode the image file into a Bitmap sized to fill the view
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;
	
			Bitmap bitmap = BitmapFactory.decodeFile(mLocalPath, bmOptions);
			// decodeFile returns null if the file is missing or cannot be decoded. The old image
			// is then kept and false is returned.
			if (bitmap != null) {
				this.setImageBitmap(bitmap);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Load the given image as a byte array, and set it on the image view. 
	 * This uses the view's width and height, so it must only be called
	 * once the view has been laid out.
	 * This can be called multiple times, each time it will be resized to 
	 * the current view size.
	 * @param rawImageData Raw data of image. 
	 */
	public boolean setImageBitmapBig(byte [] rawImageData) {
		
		// Same flow as the path variant, but the array is kept referenced by this view.
		mRawImageData = rawImageData;
		int targetW = this.getWidth();
		int targetH = this.getHeight();

		if (targetW > 0 && targetH > 0) {
			
			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(
					mRawImageData, 0, mRawImageData.length, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;
	
			// Determine how much to scale down the image
			int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
	
			// Decode the image data into a Bitmap sized to fill the view
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;
	
			// A null result for undecodable data leaves the current image in place.
			Bitmap bitmap = BitmapFactory.decodeByteArray(
					mRawImageData, 0, mRawImageData.length, bmOptions);
			if (bitmap != null) {
				this.setImageBitmap(bitmap);
				return true;
			}
		}
		
		return false;
	}

    /**
     * Perform any tasks to initialize the control.
     */
    public void initCtrl() {
    }
}
