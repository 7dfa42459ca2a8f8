/*
 * Runs the filter screen. A picture comes from a bundled drawable, the gallery picker or the
 * camera; it is decoded to fit the view, turned upright from its EXIF orientation and wrapped in a
 * new ImageProcessing. Each filter button's text picks an ImageProcessing method, which runs on a
 * one-off background thread, and the result is posted back to the zoomable view. The
 * applyingFilter and anyImageFilterMenuClicked flags block new actions while one is starting or
 * running; mainImage is the bitmap shown and shared, and processedImage is the last filter result,
 * which Save writes to the gallery. A filter-change counter decides when an IronSource
 * interstitial is tried, and banner and lifecycle calls go to the same SDK.
 */
package app.talritra.armorking.animalvision;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.snackbar.Snackbar;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * The six LinearLayout rows hold the filter buttons. onCreate leaves only patternLayout visible,
 * and each category switch shows one row and hides the row shown before it, so one row is on
 * screen at a time.
 */
public class ImageFilter extends AppCompatActivity{
    /**
     * Prefix and suffix of the camera output file. File.createTempFile puts random characters
     * between them, so two captures in the same second still get distinct names.
     */
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    /**
     * Absolute path of the camera output file. It is set before the capture intent is launched and
     * cleared after its result is decoded; while it is null, cameraIntentResult has no file to
     * read and does nothing.
     */
    private String mCurrentPhotoPath;
    /**
     * True from the moment a filter or share job is started on the main thread until its
     * completion runnable runs on the main thread. Every toolbar and filter click checks it and
     * answers with a toast instead of starting a second job.
     */
    private boolean applyingFilter = false;
    private IronSourceBannerLayout imageFilterBanner;
    SubsamplingScaleImageView zoomableImageView;
    ImageProcessing imageProcessing;
    /**
     * mainImage is the bitmap on screen and the one Share writes. processedImage is the last
     * filter result and the one Save writes; loading a new picture sets it back to null, so Save
     * refuses until a filter is applied again.
     */
    private Bitmap mainImage = null, processedImage = null;
    /**
     * previousSelectedFilter is the highlighted filter button and previousSelectedFilterOptions
     * the highlighted category label. The FirstChild and LastChild views are the buttons that
     * receive focus when a row is switched.
     */
    private TextView progressText, effectLayoutFirstChild, mirrorLayoutFirstChild, copyLayoutFirstChild,
            patternLayoutFirstChild, mixLayoutFirstChild, halfLayoutFirstChild, effectLastChild,
            copyLastChild, patternLastChild, mixLastChild, halfLastChild, mirrorLastChild, previousSelectedFilter,
            previousSelectedFilterOptions;
    /**
     * selectedSubLayout is the row currently visible; showAndHideSubLayout hides it before
     * recording the newly shown row.
     */
    private LinearLayout effectLayout, mirrorLayout, copyLayout, patternLayout, mixLayout, halfLayout, selectedSubLayout,
            progressContainer, adBreakContainer;
    private ConstraintLayout imageFilterLayout, imageTransparentBackgroung;
    /**
     * Boxed flag set while a gallery, save, camera or share action is being started; the toolbar
     * handlers check it together with applyingFilter.
     */
    private Boolean anyImageFilterMenuClicked = false;
    /**
     * The chained assignment sets both adLoadingError and showAdvertisement to true; onCreate then
     * replaces showAdvertisement with the stored preference.
     */
    private Boolean adLoadingError, showAdvertisement = adLoadingError = true;
    /**
     * filterChangeCount counts filter changes since the last interstitial attempt.
     * fullScreenAdLoadFailCount counts load failures reported by the listener and stops reload
     * scheduling once it reaches three.
     */
    private int filterChangeCount = 0, fullScreenAdLoadFailCount = 0;
    int previousSelectedSubFilterIndex;
    /**
     * Number of filter changes between interstitial attempts. It starts at 15, or 40 on early
     * launches, and grows by 20 after each shown ad while below 60: 15 becomes 35, 55 and then 75,
     * where it stays; 40 becomes 60 and stays.
     */
    private int filterAdCounter  =15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_filter);
        // noOfTimesAppUsed is read before the incremented value is stored. So the stored values 0
        // and 1, the first two creations of this screen, get the longer ad interval of 40.
        SharedPreferences pref = getSharedPreferences("AppSettings", MODE_PRIVATE);
        showAdvertisement = pref.getBoolean("showAdvertisement",true);
        int noOfTimesAppUsed = pref.getInt("noOfTimesAppUsed",0);
        pref.edit().putInt("noOfTimesAppUsed", noOfTimesAppUsed + 1).apply();
        if(noOfTimesAppUsed < 2){
            filterAdCounter = 40;
        }

        // With ads turned off, no listener is set, no interstitial or banner is loaded and
        // imageFilterBanner is never created.
        if(showAdvertisement){
            //Advertisement
            prepareInterstitialAd();// FullScreen
            IronSource.loadInterstitial();
            FrameLayout adContainer = findViewById(R.id.imageFilterBannerAd);
            // The SMART banner is added at index 0 of its container with full width and wrapped
            // height, then loaded for the DefaultBanner placement.
            imageFilterBanner = IronSource.createBanner(this, ISBannerSize.SMART);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            adContainer.addView(imageFilterBanner, 0, layoutParams);
            IronSource.loadBanner(imageFilterBanner, "DefaultBanner");
        }

        previousSelectedFilter = findViewById(R.id.selectedFilter);
        zoomableImageView = findViewById(R.id.mainFilterImage);
        // The bundled drawable is shown until the user picks or takes a picture. The same drawable
        // is decoded below as the first source for ImageProcessing.
        zoomableImageView.setImage(ImageSource.resource(R.drawable.filter_image));
        LinearLayout filtersOptions = findViewById(R.id.filtersOptions);
        effectLayout = findViewById(R.id.effectLayout);
        copyLayout = findViewById(R.id.copyLayout);
        patternLayout = findViewById(R.id.patternLayout);
        mixLayout = findViewById(R.id.mixLayout);
        halfLayout = findViewById(R.id.halfLayout);
        mirrorLayout = findViewById(R.id.mirrorLayout);
        TextView filtersOptionFirstChild = findViewById(R.id.filtersOptionFirstChild);
        effectLayoutFirstChild = previousSelectedFilter;  // Previously selected Filter
        copyLayoutFirstChild = findViewById(R.id.copyLayoutFirstChild);
        patternLayoutFirstChild = findViewById(R.id.patternLayoutFirstChild);
        mixLayoutFirstChild = findViewById(R.id.mixLayoutFirstChild);
        halfLayoutFirstChild = findViewById(R.id.halfLayoutFirstChild);
        mirrorLayoutFirstChild = findViewById(R.id.mirrorLayoutFirstChild);
        effectLastChild = findViewById(R.id.effectLastChild);
        copyLastChild = findViewById(R.id.copyLastChild);
        patternLastChild = findViewById(R.id.patternLastChild);
        mixLastChild = findViewById(R.id.mixLastChild);
        halfLastChild = findViewById(R.id.halfLastChild);
        mirrorLastChild = findViewById(R.id.mirrorLastChild);
        selectedSubLayout = patternLayout; // Default Selected Layout for Filter
        // The first category label counts as highlighted at start, so the label click handler
        // below can reset its colour and size when another label is chosen.
        previousSelectedFilterOptions = filtersOptionFirstChild;
        // Child counts are read once here. The listener loops below cast every child to TextView,
        // so each of these rows may hold only TextViews, or onCreate throws ClassCastException.
        int filtersOption = filtersOptions.getChildCount();
        int effectLayoutViewCount = effectLayout.getChildCount();
        int copyLayoutViewCount = copyLayout.getChildCount();
        int patternLayoutViewCount = patternLayout.getChildCount();
        int mixLayoutViewCount = mixLayout.getChildCount();
        int halfLayoutViewCount = halfLayout.getChildCount();
        int mirrorLayoutViewCount = mirrorLayout.getChildCount();

        // Only patternLayout stays visible, which matches selectedSubLayout set above.
        copyLayout.setVisibility(View.GONE);
        effectLayout.setVisibility(View.GONE);
        mixLayout.setVisibility(View.GONE);
        halfLayout.setVisibility(View.GONE);
        mirrorLayout.setVisibility(View.GONE);
        imageFilterLayout = findViewById(R.id.imageFilterLayout);
        adBreakContainer = findViewById(R.id.adBreakContainer);
        imageTransparentBackgroung = findViewById(R.id.imageTransparentBackgroung);
        progressContainer = findViewById(R.id.progressContainer);
        progressText = findViewById(R.id.progressText);
        // The progress overlay starts hidden; showProgressBar and hideProgressBar toggle it
        // together with its transparent backdrop.
        hideProgressBar();
        // The drawable's bitmap becomes the starting mainImage, so Share has a picture to write
        // before any picture is loaded.
        mainImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.filter_image)).getBitmap();
        try{
            // Fails early if the OpenCV native library is not available
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            // Creating and releasing an empty Mat calls into native code right after the library
            // is loaded. ImageProcessing is built only when both steps succeed.
            Mat imgMat = new Mat();
            imgMat.release();
            imageProcessing = new ImageProcessing(mainImage);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            // On UnsatisfiedLinkError the screen is asked to close, and imageProcessing stays
            // null.
            finish();
        }

        // Gallery result. Only RESULT_OK with a non-null data URI is passed on; a cancel or empty
        // result leaves the current picture untouched, and an IOException from opening or closing
        // the content is only logged.
        final ActivityResultLauncher<Intent> galleryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.getData() != null) {
                        try {
                            galleryIntentResult(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The camera result carries no data, since the picture was written to the EXTRA_OUTPUT
        // file. cameraIntentResult reads it through mCurrentPhotoPath.
        final ActivityResultLauncher<Intent> cameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    cameraIntentResult();
                }
            }
        });
        //For Opening Gallery
        ImageView galleryImage = findViewById(R.id.galleryImage);
        galleryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guard shared by the four toolbar buttons: while a filter or share job runs, or
                // another action is being started, the click only shows a toast.
                if (applyingFilter || anyImageFilterMenuClicked) {
                    Toast.makeText(ImageFilter.this, "Please wait, till Finish", Toast.LENGTH_SHORT).show();
                } else {
                    anyImageFilterMenuClicked = true;
                    // ACTION_PICK on the external images collection lets the user choose one
                    // picture; the result comes back through galleryActivityResultLauncher.
                    Intent gallery = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    galleryActivityResultLauncher.launch(gallery);
                    // The flag is cleared as soon as launch returns, without waiting for the
                    // picker's result.
                    anyImageFilterMenuClicked = false;
                }
            }
        });

        //For Saving image
        ImageView imageSaveImage = findViewById(R.id.saveImage);
        imageSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyingFilter || anyImageFilterMenuClicked) {
                    Toast.makeText(ImageFilter.this, "Please wait, till Finish", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The flag is cleared in finally, so an IOException from
                        // saveImageToGallery still frees the toolbar.
                        anyImageFilterMenuClicked = true;
                        saveImageToGallery();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        anyImageFilterMenuClicked = false;
                    }
                }
            }
        });
        // for Sharing Filtered Image
        ImageView shareMainFilterImage = findViewById(R.id.shareFilterImage);
        shareMainFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyingFilter || anyImageFilterMenuClicked) {
                    Toast.makeText(ImageFilter.this, "Please wait, till Finish", Toast.LENGTH_SHORT).show();
                } else {
                    // Share Image
                    if (mainImage != null) {
                        anyImageFilterMenuClicked = true;
                        progressText.setText(R.string.prepareShare);
                        applyingFilter = true;
                        showProgressBar();
                        // A new single-thread executor runs this one job. shutdown right after
                        // execute lets the submitted task finish and then ends the thread, so no
                        // executor outlives the click.
                        ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
                        Handler UiHandler = new Handler(Looper.getMainLooper());
                        imageExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean written = false;
                                try {
                                    // The file goes to cache/images/image.png, with the folder
                                    // created when missing; each share overwrites the same file.
                                    File imageOrgFolder = new File(getApplicationContext().getCacheDir(), "images");
                                    imageOrgFolder.mkdir();
                                    FileOutputStream fos = new FileOutputStream(imageOrgFolder + "/image.png");
                                    // written is true only when compress reports success; an
                                    // IOException from opening or closing the stream sets it
                                    // false.
                                    written = mainImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.close();
                                } catch (IOException e) {
                                    written = false;
                                    e.printStackTrace();
                                }
                                File fileOrg = new File(getApplicationContext().getCacheDir(), "images");
                                File newFile = new File(fileOrg, "image.png");
                                // The authority must equal the one the FileProvider is declared
                                // with, and the cache images folder must be among its shared
                                // paths, or getUriForFile throws IllegalArgumentException.
                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "app.talritra.armorking.animalvision.fileprovider", newFile);

                                // A picture that could not be written is not shared.
                                if (contentUri != null && written) {

                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                                    shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    startActivity(Intent.createChooser(shareIntent, "Share Image"));

                                }

                                // The busy flags are also cleared on the main thread together with
                                // hiding the overlay, so the buttons unlock once the progress view
                                // is gone.
                                anyImageFilterMenuClicked = false;
                                UiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        anyImageFilterMenuClicked = false;
                                        applyingFilter = false;
                                        hideProgressBar();
                                    }
                                });

                            }
                        });
                        imageExecutor.shutdown();
                    }
                }
            }
        });
        // for camera
        ImageView imageCameraImage = findViewById(R.id.cameraImage);
        imageCameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyingFilter || anyImageFilterMenuClicked) {
                    Toast.makeText(ImageFilter.this, "Please wait, till Finish", Toast.LENGTH_SHORT).show();
                } else {
                    anyImageFilterMenuClicked = true;
                    // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT makes the camera app write the
                    // full-size picture into the given file instead of returning a thumbnail.
                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        try {
                            // The output file is created before launching, so its path is already
                            // known when the result arrives.
                            File photoFile = setUpPhotoFile();
                            mCurrentPhotoPath = photoFile.getAbsolutePath();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri photoURI = FileProvider.getUriForFile(ImageFilter.this,
                                        "app.talritra.armorking.animalvision.fileprovider", photoFile);
                                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            } else {
                                Uri photoURI = Uri.fromFile(photoFile);
                                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // If the file cannot be created, the path is cleared and the intent
                            // still launches without EXTRA_OUTPUT. cameraIntentResult later
                            // ignores that result because the path is null.
                            mCurrentPhotoPath = null;
                            anyImageFilterMenuClicked = false;
                        }
                        cameraActivityResultLauncher.launch(takePicture);
                        anyImageFilterMenuClicked = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToastMessage("No app found to handle this request");
                    }
                    anyImageFilterMenuClicked = false;
                }
            }
        });

        // Category labels. A click on any label other than the highlighted one moves the highlight
        // and switches the visible button row; a click on the highlighted label does nothing.
        for (int i =0 ; i < filtersOption;i++){
            TextView textView = (TextView) filtersOptions.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(previousSelectedFilterOptions!=textView){  //This will change the color of previous Selected sub layout and this layout
                        // setTextSize(int) takes scaled pixels; the chosen label is drawn one size
                        // larger than the others.
                        previousSelectedFilterOptions.setTextColor(Color.parseColor("#000000"));
                        previousSelectedFilterOptions.setTextSize(12);
                        textView.setTextColor(Color.parseColor("#ff00ddff"));
                        textView.setTextSize(13);
                        // The label's text must match a case in showAndHideSubLayout. Any other
                        // text leaves the rows and selectedSubLayout unchanged, while the
                        // highlight still moves.
                        showAndHideSubLayout(textView.getText().toString());
                        previousSelectedFilterOptions = textView;
                    }
                }
            });
        }

        // Every button in the six filter rows is wired the same way to changeFilter, which applies
        // the filter named by the button's text.
        for (int i =0 ; i < effectLayoutViewCount;i++){
            TextView textView = (TextView) effectLayout.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFilter(textView);
                }
            });
        }

        for (int i =0 ; i < copyLayoutViewCount;i++){
            TextView textView = (TextView) copyLayout.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFilter(textView);
                }
            });
        }

        for (int i =0 ; i < patternLayoutViewCount;i++){
            TextView textView = (TextView) patternLayout.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFilter(textView);
                }
            });
        }

        for (int i =0 ; i < mixLayoutViewCount;i++){
            TextView textView = (TextView) mixLayout.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFilter(textView);
                }
            });
        }

        for (int i =0 ; i < halfLayoutViewCount;i++){
            TextView textView = (TextView) halfLayout.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFilter(textView);
                }
            });
        }
        for (int i =0 ; i < mirrorLayoutViewCount;i++){
            TextView textView = (TextView) mirrorLayout.getChildAt(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFilter(textView);
                }
            });
        }
    }

    /**
     * Ignores the click while a job runs, with a toast, and silently when the button is already
     * highlighted. Otherwise it may try an interstitial, moves the highlight and starts the
     * filter.
     */
    private void changeFilter(TextView textView){
        if(applyingFilter || previousSelectedFilter == textView ){
            if (applyingFilter) {
                Toast.makeText(ImageFilter.this, "Please wait, till Finish", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // The increment sits in the first operand, so the count rises even with ads off. With
            // filterAdCounter 15, the 15th change triggers an attempt. filterAdCounter never drops
            // below 15, so the modulus never divides by zero.
            if ((++filterChangeCount  % filterAdCounter) == 0  && showAdvertisement) {
                showAdWithDelay();
            }
            // The old button's look is reset before previousSelectedFilter is reassigned, since
            // after that line the field no longer refers to it.
            previousSelectedFilter.setBackgroundResource(R.drawable.roundedbutton);
            previousSelectedFilter.setTextColor(Color.parseColor("#000000"));
            // The button text is the filter key and must match a case label in setSelectedFilter
            // exactly, spaces and capitals included.
            String selectedFilterString = textView.getText().toString();
            previousSelectedFilter = textView;
            previousSelectedFilter.setBackgroundResource(R.drawable.selected_round_button);
            previousSelectedFilter.setTextColor(Color.parseColor("#ffffff"));
            // The filter starts only after the highlight has moved, so a second click on the same
            // button is stopped by the equality check above.
            setSelectedFilter(selectedFilterString);
        }
    }

    /**
     * Registers one interstitial listener for the SDK. A load failure sets adLoadingError and
     * counts toward the three-retry limit in showAdWithDelay. Each close requests the next
     * interstitial so one can be ready for the next attempt; the other callbacks do nothing.
     */
    private void prepareInterstitialAd(){

        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {}

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                adLoadingError = true;
                fullScreenAdLoadFailCount++;
            }

            @Override
            public void onInterstitialAdOpened() {}

            @Override
            public void onInterstitialAdClosed() {
                IronSource.loadInterstitial();  //Again load Ironsource Interstitial
            }

            @Override
            public void onInterstitialAdShowSucceeded() {}

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {}

            @Override
            public void onInterstitialAdClicked() {}
        });
    }

    /**
     * When an interstitial is ready, it shows the ad-break view and waits 1.5 seconds on the main
     * thread. It then shows the ad, hides the view, resets filterChangeCount to 0 and raises
     * filterAdCounter by 20 while it is below 60.
     */
    private void showAdWithDelay() {
        if(IronSource.isInterstitialReady()){
            // adLoadingError is cleared whenever an ad is ready, so the listener must report a new
            // failure before another reload is scheduled.
            adLoadingError = false;
            adBreakContainer.setVisibility(View.VISIBLE);
            Handler adHandler = new Handler(Looper.getMainLooper());
            adHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IronSource.showInterstitial("ImageFilter");
                    adBreakContainer.setVisibility(View.GONE);
                    // The count is reset when the delayed runnable runs, not when the ad closes,
                    // so filter changes made while the ad is open count toward the next attempt.
                    filterChangeCount = 0;
                    if(filterAdCounter < 60 ){
                        filterAdCounter += 20;
                    }
                }
            }, 1500);
        }
        else{
            // Not ready after a reported load failure: while fewer than three failures were
            // counted, a new load is scheduled 30 seconds later and the count is set to 1. The
            // decrement below then leaves 0, so the next attempt waits a full interval.
            if(adLoadingError){
                adLoadingError = false;
                if(fullScreenAdLoadFailCount < 3 ){
                    Handler adHandler = new Handler(Looper.getMainLooper());
                    adHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            IronSource.loadInterstitial();  //Again load Ironsource Interstitial
                        }
                    }, 30000);
                    filterChangeCount = 1;
                }
            }
            // Without a pending error, or once three failures were counted, the count only drops
            // by one. So the next change retries: with filterAdCounter 15, the count goes from 15
            // to 14 and back to 15 on the next click.
            filterChangeCount--;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Pause and resume are forwarded to IronSource so the SDK follows this activity's lifecycle.
     */
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    /**
     * The banner created in onCreate is released after the activity's own teardown.
     */
    public void onDestroy() {
        super.onDestroy();
        IronSource.destroyBanner(imageFilterBanner);
    }

    /**
     * Shows the progress overlay and runs the ImageProcessing method for the given key on a
     * one-off background thread. It then posts the result to the main thread, where the overlay is
     * hidden, applyingFilter is cleared and the bitmap is displayed.
     */
    private void setSelectedFilter(String whatToDo){
        applyingFilter = true;
        progressText.setText(R.string.processing);
        showProgressBar();
        ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
        Handler UiHandler = new Handler(Looper.getMainLooper());
        imageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Every case calls the same imageProcessing instance, the one built from the last
                // loaded picture. A key with no case leaves processedImage holding its previous
                // value, which the posted runnable then shows again.
                switch(whatToDo){
                    case "Invert":
                        processedImage = imageProcessing.invert();
                        break;
                    case "CannyBH":
                        processedImage = imageProcessing.cannyBH();
                        break;
                    case "CannyLH":
                        processedImage = imageProcessing.cannyLH();
                        break;
                    case "CannyRH":
                        processedImage = imageProcessing.cannyRH();
                        break;
                    case "CannyTH":
                        processedImage = imageProcessing.cannyTH();
                        break;
                    case "Caption":
                        processedImage = imageProcessing.caption();
                        break;
                    case "Bottom Z":
                        processedImage = imageProcessing.bottomZ();
                        break;
                    case "Linger":
                        processedImage = imageProcessing.linger();
                        break;
                    case "Mix BO":
                        processedImage = imageProcessing.mixBO();
                        break;
                    case "Mix CC":
                        processedImage = imageProcessing.mixCC();
                        break;
                    case "Mix CS":
                        processedImage = imageProcessing.mixCS();
                        break;
                    case "Mix CT":
                        processedImage = imageProcessing.mixCT();
                        break;
                    case "Mix LC":
                        processedImage = imageProcessing.mixLC();
                        break;
                    case "Mix MP":
                        processedImage = imageProcessing.mixMP();
                        break;
                    case "Mix MT":
                        processedImage = imageProcessing.mixMT();
                        break;
                    case "Mix OD":
                        processedImage = imageProcessing.mixOD();
                        break;
                    case "Mix PC":
                        processedImage = imageProcessing.mixPC();
                        break;
                    case "Mix PS":
                        processedImage = imageProcessing.mixPS();
                        break;
                    case "Mix RC":
                        processedImage = imageProcessing.mixRC();
                        break;
                    case "Mix SL":
                        processedImage = imageProcessing.mixSL();
                        break;
                    case "Mix SM":
                        processedImage = imageProcessing.mixSM();
                        break;
                    case "Mix TG":
                        processedImage = imageProcessing.mixTG();
                        break;
                    case "Nebula":
                        processedImage = imageProcessing.nebula();
                        break;
                    case "Mirror 10":
                        processedImage = imageProcessing.mirror10();
                        break;
                    case "Mirror 11":
                        processedImage = imageProcessing.mirror11();
                        break;
                    case "Mirror 12":
                        processedImage = imageProcessing.mirror12();
                        break;
                    case "Mirror 13":
                        processedImage = imageProcessing.mirror13();
                        break;
                    case "Mirror 14":
                        processedImage = imageProcessing.mirror14();
                        break;
                    case "Mirror 15":
                        processedImage = imageProcessing.mirror15();
                        break;
                    case "Mirror 16":
                        processedImage = imageProcessing.mirror16();
                        break;
                    case "Mirror 17":
                        processedImage = imageProcessing.mirror17();
                        break;
                    case "Mirror 18":
                        processedImage = imageProcessing.mirror18();
                        break;
                    case "Mirror 19":
                        processedImage = imageProcessing.mirror19();
                        break;
                    case "Mirror 20":
                        processedImage = imageProcessing.mirror20();
                        break;
                    case "Parson":
                        processedImage = imageProcessing.parson();
                        break;
                    case "Parula":
                        processedImage = imageProcessing.parula();
                        break;
                    case "Plus 4":
                        processedImage = imageProcessing.plus4();
                        break;
                    case "PostBH":
                        processedImage = imageProcessing.posterBH();
                        break;
                    case "PostLH":
                        processedImage = imageProcessing.posterLH();
                        break;
                    case "PostRH":
                        processedImage = imageProcessing.posterRH();
                        break;
                    case "PostTH":
                        processedImage = imageProcessing.posterTH();
                        break;
                    case "Poster":
                        processedImage = imageProcessing.poster();
                        break;
                    case "Scharr":
                        processedImage = imageProcessing.scharr();
                        break;
                    case "Shroud":
                        processedImage = imageProcessing.shroud();
                        break;
                    case "TLDO 4":
                        processedImage = imageProcessing.tldo4();
                        break;
                    case "TLDO 9":
                        processedImage = imageProcessing.tldo9();
                        break;
                    case "TRDO 4":
                        processedImage = imageProcessing.trdo4();
                        break;
                    case "TRDO 9":
                        processedImage = imageProcessing.trdo9();
                        break;
                    case "Spring":
                        processedImage = imageProcessing.spring();
                        break;
                    case "Square":
                        processedImage = imageProcessing.square();
                        break;
                    case "Summer":
                        processedImage = imageProcessing.summer();
                        break;
                    case "Thresh":
                        processedImage = imageProcessing.threshold();
                        break;
                    case "TintBH":
                        processedImage = imageProcessing.tintBH();
                        break;
                    case "TintLH":
                        processedImage = imageProcessing.tintLH();
                        break;
                    case "TintRH":
                        processedImage = imageProcessing.tintRH();
                        break;
                    case "TintTH":
                        processedImage = imageProcessing.tintTH();
                        break;
                    case "Classic":
                        processedImage = imageProcessing.classic();
                        break;
                    case "Winter":
                        processedImage = imageProcessing.winter();
                        break;
                    case "ColorBH":
                        processedImage = imageProcessing.contourBH();
                        break;
                    case "ColorLH":
                        processedImage = imageProcessing.contourLH();
                        break;
                    case "ColorRH":
                        processedImage = imageProcessing.contourRH();
                        break;
                    case "ColorTH":
                        processedImage = imageProcessing.contourTH();
                        break;
                    // The Copy labels follow the argument. copy2x2(n) backs the labels 4, 16, 64,
                    // 256 and 1024, which are 4 to the power n for n from 1 to 5. copy3x3(n) backs
                    // 9, 81, 729, 6561 and 59049, which are 9 to the power n.
                    case "Copy 16":
                        processedImage = imageProcessing.copy2x2(2);
                        break;
                    case "Copy 64":
                        processedImage = imageProcessing.copy2x2(3);
                        break;
                    case "Copy 81":
                        processedImage = imageProcessing.copy3x3(2);
                        break;
                    case "RainBBH":
                        processedImage = imageProcessing.rainBBH();
                        break;
                    case "RainBLH":
                        processedImage = imageProcessing.rainBLH();
                        break;
                    case "RainBRH":
                        processedImage = imageProcessing.rainBRH();
                        break;
                    case "RainBTH":
                        processedImage = imageProcessing.rainBTH();
                        break;
                    case "Yellow":
                        processedImage = imageProcessing.yellow();
                        break;
                    case "Frame Bg":
                        processedImage = imageProcessing.frameBgr();
                        break;
                    case "Frame Cc":
                        processedImage = imageProcessing.frameCannyC();
                        break;
                    case "Frame Ci":
                        processedImage = imageProcessing.frameCircle();
                        break;
                    case "Frame Cl":
                        processedImage = imageProcessing.frameClassic();
                        break;
                    case "Frame Cr":
                        processedImage = imageProcessing.frameCannyRainbow();
                        break;
                    case "Frame Sq":
                        processedImage = imageProcessing.frameSquare();
                        break;
                    case "Frame Th":
                        processedImage = imageProcessing.frameThresh();
                        break;
                    case "Mix 4x4":
                        processedImage = imageProcessing.mix_4x4();
                        break;
                    case "Mix CRL":
                        processedImage = imageProcessing.mixCRL();
                        break;
                    case "Mix CoT":
                        processedImage = imageProcessing.mixCoT();
                        break;
                    case "Mix PoC":
                        processedImage = imageProcessing.mixPoC();
                        break;
                    case "Mix YB1":
                        processedImage = imageProcessing.mixYB1();
                        break;
                    case "Mix YB2":
                        processedImage = imageProcessing.mixYB2();
                        break;
                    case "MorphBH":
                        processedImage = imageProcessing.morphBH();
                        break;
                    case "MorphLH":
                        processedImage = imageProcessing.morphLH();
                        break;
                    case "MorphRH":
                        processedImage = imageProcessing.morphRH();
                        break;
                    case "MorphTH":
                        processedImage = imageProcessing.morphTH();
                        break;
                    case "Mirror 1":
                        processedImage = imageProcessing.mirror1();
                        break;
                    case "Mirror 2":
                        processedImage = imageProcessing.mirror2();
                        break;
                    case "Mirror 3":
                        processedImage = imageProcessing.mirror3();
                        break;
                    case "Mirror 4":
                        processedImage = imageProcessing.mirror4();
                        break;
                    case "Mirror 5":
                        processedImage = imageProcessing.mirror5();
                        break;
                    case "Mirror 6":
                        processedImage = imageProcessing.mirror6();
                        break;
                    case "Mirror 7":
                        processedImage = imageProcessing.mirror7();
                        break;
                    case "Mirror 8":
                        processedImage = imageProcessing.mirror8();
                        break;
                    case "Mirror 9":
                        processedImage = imageProcessing.mirror9();
                        break;
                    case "Mix1 2x2":
                        processedImage = imageProcessing.mix1_2x2();
                        break;
                    case "Mix1 3x3":
                        processedImage = imageProcessing.mix1_3x3();
                        break;
                    case "Mix2 2x2":
                        processedImage = imageProcessing.mix2_2x2();
                        break;
                    case "Mix2 3x3":
                        processedImage = imageProcessing.mix2_3x3();
                        break;
                    case "Mix3 2x2":
                        processedImage = imageProcessing.mix3_2x2();
                        break;
                    case "Mix3 3x3":
                        processedImage = imageProcessing.mix3_3x3();
                        break;
                    case "Mix4 2x2":
                        processedImage = imageProcessing.mix4_2x2();
                        break;
                    case "Mix4 3x3":
                        processedImage = imageProcessing.mix4_3x3();
                        break;
                    case "Mix5 2x2":
                        processedImage = imageProcessing.mix5_2x2();
                        break;
                    case "Copy 1024":
                        processedImage = imageProcessing.copy2x2(5);
                        break;
                    case "Copy 6561":
                        processedImage = imageProcessing.copy3x3(4);
                        break;
                    case "Copy 256":
                        processedImage = imageProcessing.copy2x2(4);
                        break;
                    case "Copy 729":
                        processedImage = imageProcessing.copy3x3(3);
                        break;
                    case "Copy 59049":
                        processedImage = imageProcessing.copy3x3(5);
                        break;
                    case "SobelBH":
                        processedImage = imageProcessing.sobelBH();
                        break;
                    case "SobelLH":
                        processedImage = imageProcessing.sobelLH();
                        break;
                    case "SobelRH":
                        processedImage = imageProcessing.sobelRH();
                        break;
                    case "SobelTH":
                        processedImage = imageProcessing.sobelTH();
                        break;
                    case "LD":
                        processedImage = imageProcessing.ld();
                        break;
                    case "RD":
                        processedImage = imageProcessing.rd();
                        break;
                    case "XD":
                        processedImage = imageProcessing.xd();
                        break;
                    case "BLC":
                        processedImage = imageProcessing.blc();
                        break;
                    case "BRC":
                        processedImage = imageProcessing.brc();
                        break;
                    case "Arc":
                        processedImage = imageProcessing.arc();
                        break;
                    case "Bgr":
                        processedImage = imageProcessing.bgr();
                        break;
                    case "Bon":
                        processedImage = imageProcessing.bon();
                        break;
                    case "Hot":
                        processedImage = imageProcessing.hot();
                        break;
                    case "Hsv":
                        processedImage = imageProcessing.hsv();
                        break;
                    case "Jet":
                        processedImage = imageProcessing.jet();
                        break;
                    case "Rin":
                        processedImage = imageProcessing.rin();
                        break;
                    case "Sam":
                        processedImage = imageProcessing.sam();
                        break;
                    case "TLC":
                        processedImage = imageProcessing.tlc();
                        break;
                    case "TRC":
                        processedImage = imageProcessing.trc();
                        break;
                    case "Uzi":
                        processedImage = imageProcessing.uzi();
                        break;
                    case "BLDO":
                        processedImage = imageProcessing.bldo();
                        break;
                    case "BRDO":
                        processedImage = imageProcessing.brdo();
                        break;
                    case "Blue":
                        processedImage = imageProcessing.blue();
                        break;
                    case "Bone":
                        processedImage = imageProcessing.bone();
                        break;
                    case "Cahs":
                        processedImage = imageProcessing.cahs();
                        break;
                    case "Cane":
                        processedImage = imageProcessing.cane();
                        break;
                    case "Cape":
                        processedImage = imageProcessing.cape();
                        break;
                    case "Card":
                        processedImage = imageProcessing.card();
                        break;
                    case "Chad":
                        processedImage = imageProcessing.chad();
                        break;
                    case "Cool":
                        processedImage = imageProcessing.cool();
                        break;
                    case "Echo":
                        processedImage = imageProcessing.echo();
                        break;
                    case "Gray":
                        processedImage = imageProcessing.gray();
                        break;
                    case "Hold":
                        processedImage = imageProcessing.hold();
                        break;
                    case "Hsth":
                        processedImage = imageProcessing.hsth();
                        break;
                    case "Hull":
                        processedImage = imageProcessing.hull();
                        break;
                    case "LD 4":
                        processedImage = imageProcessing.ld4();
                        break;
                    case "LD 9":
                        processedImage = imageProcessing.ld9();
                        break;
                    case "LD D":
                        processedImage = imageProcessing.ldD();
                        break;
                    case "Myth":
                        processedImage = imageProcessing.myth();
                        break;
                    case "Neon":
                        processedImage = imageProcessing.neon();
                        break;
                    case "Neth":
                        processedImage = imageProcessing.neth();
                        break;
                    case "None":
                        processedImage = imageProcessing.original();
                        break;
                    case "Pink":
                        processedImage = imageProcessing.pink();
                        break;
                    case "Plus":
                        processedImage = imageProcessing.plus();
                        break;
                    case "RD 4":
                        processedImage = imageProcessing.rd4();
                        break;
                    case "RD 9":
                        processedImage = imageProcessing.rd9();
                        break;
                    case "RD D":
                        processedImage = imageProcessing.rdD();
                        break;
                    case "Rehs":
                        processedImage = imageProcessing.rehs();
                        break;
                    case "Rene":
                        processedImage = imageProcessing.rene();
                        break;
                    case "TLDO":
                        processedImage = imageProcessing.tldo();
                        break;
                    case "Sone":
                        processedImage = imageProcessing.sone();
                        break;
                    case "TRDO":
                        processedImage = imageProcessing.trdo();
                        break;
                    case "Tint":
                        processedImage = imageProcessing.tint();
                        break;
                    case "XD D":
                        processedImage = imageProcessing.xdD();
                        break;
                    case "Ellipse":
                        processedImage = imageProcessing.ellipse();
                        break;
                    case "Aglet":
                        processedImage = imageProcessing.aglet();
                        break;
                    case "BLC 4":
                        processedImage = imageProcessing.blc4();
                        break;
                    case "BLC D":
                        processedImage = imageProcessing.blcD();
                        break;
                    case "BRC 4":
                        processedImage = imageProcessing.brc4();
                        break;
                    case "BRC D":
                        processedImage = imageProcessing.brcD();
                        break;
                    case "Canny":
                        processedImage = imageProcessing.canny();
                        break;
                    case "Color":
                        processedImage = imageProcessing.contour();
                        break;
                    case "Flair":
                        processedImage = imageProcessing.flair();
                        break;
                    case "Hatch":
                        processedImage = imageProcessing.hatch();
                        break;
                    case "Hough":
                        processedImage = imageProcessing.houghline();
                        break;
                    case "LD D4":
                        processedImage = imageProcessing.ldD4();
                        break;
                    case "LD D9":
                        processedImage = imageProcessing.ldD9();
                        break;
                    case "Label":
                        processedImage = imageProcessing.label();
                        break;
                    case "LapBH":
                        processedImage = imageProcessing.laplaceBH();
                        break;
                    case "LapLH":
                        processedImage = imageProcessing.laplaceLH();
                        break;
                    case "LapRH":
                        processedImage = imageProcessing.laplaceRH();
                        break;
                    case "LapTH":
                        processedImage = imageProcessing.laplaceTH();
                        break;
                    case "Mix O":
                        processedImage = imageProcessing.mixO();
                        break;
                    case "Modal":
                        processedImage = imageProcessing.modal();
                        break;
                    case "Morph":
                        processedImage = imageProcessing.morph();
                        break;
                    case "Night":
                        processedImage = imageProcessing.night();
                        break;
                    case "Ocean":
                        processedImage = imageProcessing.ocean();
                        break;
                    case "Pixel":
                        processedImage = imageProcessing.pixel();
                        break;
                    case "RD D4":
                        processedImage = imageProcessing.rdD4();
                        break;
                    case "RD D9":
                        processedImage = imageProcessing.rdD9();
                        break;
                    case "Quack":
                        processedImage = imageProcessing.quack();
                        break;
                    case "Radio":
                        processedImage = imageProcessing.radio();
                        break;
                    case "Scarl":
                        processedImage = imageProcessing.scarl();
                        break;
                    case "TLC 4":
                        processedImage = imageProcessing.tlc4();
                        break;
                    case "TLC D":
                        processedImage = imageProcessing.tlcD();
                        break;
                    case "Sloth":
                        processedImage = imageProcessing.sloth();
                        break;
                    case "Sobel":
                        processedImage = imageProcessing.sobel();
                        break;
                    case "TRC 4":
                        processedImage = imageProcessing.trc4();
                        break;
                    case "TRC D":
                        processedImage = imageProcessing.trcD();
                        break;
                    case "Thron":
                        processedImage = imageProcessing.thron();
                        break;
                    case "White":
                        processedImage = imageProcessing.white();
                        break;
                    case "Wings":
                        processedImage = imageProcessing.wings();
                        break;
                    case "Bottom Z4":
                        processedImage = imageProcessing.bottomZ4();
                        break;
                    case "Bottom ZB":
                        processedImage = imageProcessing.bottomZB();
                        break;
                    case "Bottom ZD":
                        processedImage = imageProcessing.bottomZD();
                        break;
                    case "RainbowB":
                        processedImage = imageProcessing.cannyRainbow();
                        break;
                    case "Erosion":
                        processedImage = imageProcessing.erosion();
                        break;
                    case "Feature":
                        processedImage = imageProcessing.feature();
                        break;
                    case "Multi F1":
                        processedImage = imageProcessing.multiF1();
                        break;
                    case "Multi F2":
                        processedImage = imageProcessing.multiF2();
                        break;
                    case "Multi F3":
                        processedImage = imageProcessing.multiF3();
                        break;
                    case "Multi F4":
                        processedImage = imageProcessing.multiF4();
                        break;
                    case "Multi F5":
                        processedImage = imageProcessing.multiF5();
                        break;
                    case "Multi F6":
                        processedImage = imageProcessing.multiF6();
                        break;
                    case "Multi F7":
                        processedImage = imageProcessing.multiF7();
                        break;
                    case "Multi F8":
                        processedImage = imageProcessing.multiF8();
                        break;
                    case "Multi F9":
                        processedImage = imageProcessing.multiF9();
                        break;
                    case "Multi F10":
                        processedImage = imageProcessing.multiF10();
                        break;
                    case "Multi F11":
                        processedImage = imageProcessing.multiF11();
                        break;
                    case "Multi F12":
                        processedImage = imageProcessing.multiF12();
                        break;
                    case "Frame B":
                        processedImage = imageProcessing.frameBlue();
                        break;
                    case "Frame C":
                        processedImage = imageProcessing.frameCanny();
                        break;
                    case "Frame E":
                        processedImage = imageProcessing.frameEllipse();
                        break;
                    case "Frame F":
                        processedImage = imageProcessing.frameFeature();
                        break;
                    case "Frame G":
                        processedImage = imageProcessing.frameGray();
                        break;
                    case "Frame H":
                        processedImage = imageProcessing.frameHull();
                        break;
                    case "Frame L":
                        processedImage = imageProcessing.frameLaplace();
                        break;
                    case "Frame M":
                        processedImage = imageProcessing.frameMorph();
                        break;
                    case "Frame N":
                        processedImage = imageProcessing.frameNeon();
                        break;
                    case "Frame P":
                        processedImage = imageProcessing.framePoster();
                        break;
                    case "Frame R":
                        processedImage = imageProcessing.frameColor();
                        break;
                    case "Frame S":
                        processedImage = imageProcessing.frameSobel();
                        break;
                    case "Frame T":
                        processedImage = imageProcessing.frameTint();
                        break;
                    case "Frame Y":
                        processedImage = imageProcessing.frameYellow();
                        break;
                    case "Filter 2D":
                        processedImage = imageProcessing.filter2D();
                        break;
                    case "Thresh 2":
                        processedImage = imageProcessing.threshold2();
                        break;
                    case "Laplace":
                        processedImage = imageProcessing.laplace();
                        break;
                    case "Blur 1":
                        processedImage = imageProcessing.blur1();
                        break;
                    case "Blur 2":
                        processedImage = imageProcessing.blur2();
                        break;
                    case "Blur 3":
                        processedImage = imageProcessing.blur3();
                        break;
                    case "Blur 4":
                        processedImage = imageProcessing.blur4();
                        break;
                    case "CannyC":
                        processedImage = imageProcessing.cannyC();
                        break;
                    case "Circle":
                        processedImage = imageProcessing.circle();
                        break;
                    case "Clumsy":
                        processedImage = imageProcessing.clumsy();
                        break;
                    case "Copy 4":
                        processedImage = imageProcessing.copy2x2(1);
                        break;
                    case "Copy 9":
                        processedImage = imageProcessing.copy3x3(1);
                        break;
                    case "Deep 1":
                        processedImage = imageProcessing.deepLoop(1);
                        break;
                    case "Deep 2":
                        processedImage = imageProcessing.deepLoop(2);
                        break;
                    case "Dialog":
                        processedImage = imageProcessing.dialog();
                        break;
                }
                // Posted after the switch, so the runnable reads the value this thread just
                // assigned. View changes and the flag reset must run on the main thread, which is
                // why they are not done here.
                UiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyingFilter = false;
                        hideProgressBar();
                        // setProcessedImage also replaces mainImage, so Share sends the filtered
                        // picture from here on.
                        setProcessedImage(processedImage);
                    }
                });
            }
        });
        imageExecutor.shutdown();
    }

    /**
     * Maps a category label to its button row. Focus goes to the row's last button, the row is
     * shown and the previous one hidden, focus moves to the row's first button, and
     * selectedSubLayout is updated so the next switch knows which row to hide. The first five
     * categories also store an index from 1 to 5 in previousSelectedSubFilterIndex; Mirror leaves
     * it unchanged.
     */
    public void showAndHideSubLayout(String effectName) {
        switch(effectName){
            case "Effect":
                effectLastChild.requestFocus();
                showHideView(effectLayout, selectedSubLayout);
                effectLayoutFirstChild.requestFocus();
                selectedSubLayout = effectLayout;
                previousSelectedSubFilterIndex = 1;
                break;

            case "Copy":
                copyLastChild.requestFocus();
                showHideView(copyLayout, selectedSubLayout);
                copyLayoutFirstChild.requestFocus();
                selectedSubLayout = copyLayout;
                previousSelectedSubFilterIndex = 2;
                break;

            case "Pattern":
                patternLastChild.requestFocus();
                showHideView(patternLayout, selectedSubLayout);
                patternLayoutFirstChild.requestFocus();
                selectedSubLayout = patternLayout;
                previousSelectedSubFilterIndex = 3;
                break;

            case "Mix":
                mixLastChild.requestFocus();
                showHideView(mixLayout, selectedSubLayout);
                mixLayoutFirstChild.requestFocus();
                previousSelectedSubFilterIndex = 4;
                selectedSubLayout = mixLayout;
                break;

            case "Half":
                halfLastChild.requestFocus();
                showHideView(halfLayout, selectedSubLayout);
                halfLayoutFirstChild.requestFocus();
                previousSelectedSubFilterIndex = 5;
                selectedSubLayout = halfLayout;
                break;

            case "Mirror":
                mirrorLastChild.requestFocus();
                showHideView(mirrorLayout, selectedSubLayout);
                mirrorLayoutFirstChild.requestFocus();
                selectedSubLayout = mirrorLayout;
                break;
        }
    }

    /**
     * Hiding runs last, so if both arguments were the same row, it would end up hidden. The label
     * click handler does not call this for the label already highlighted.
     */
    private void showHideView(LinearLayout shown, LinearLayout hide){
        shown.setVisibility(View.VISIBLE);
        hide.setVisibility(View.GONE);
    }

    /**
     * Shows the filter result in the zoom view and makes it mainImage, the bitmap Share writes.
     * imageProcessing is left as it was, so the next filter still uses the instance built when the
     * picture was loaded.
     */
    private void setProcessedImage(Bitmap bitmap){
        zoomableImageView.setImage(ImageSource.bitmap(bitmap));
        zoomableImageView.invalidate();
        mainImage = bitmap;
    }

    /**
     * Creates the camera output file and records its absolute path in mCurrentPhotoPath; the
     * camera click handler stores the same value again.
     */
    private File setUpPhotoFile() throws IOException {
        File f = createImageFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        return f;
    }

    /**
     * Shows the progress box and the transparent layer over the picture together.
     */
    public void showProgressBar() {
        progressContainer.setVisibility(View.VISIBLE);
        imageTransparentBackgroung.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the space these views take in the layout.
     */
    public void hideProgressBar() {
        progressContainer.setVisibility(View.INVISIBLE);
        imageTransparentBackgroung.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes processedImage, not mainImage, as a PNG named Animal_Vision_ plus a timestamp; with
     * no filter result since the last load, it only shows a toast. From Android Q it inserts a
     * MediaStore row and writes through the returned URI; earlier versions write a file into the
     * public DCIM folder and have it scanned. On success, one snackbar offers to open the image.
     */
    private void saveImageToGallery() throws IOException {
        if(processedImage!=null){
            Uri imageUri;
            String imageName = "Animal_Vision_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".png";
            OutputStream fos = null;
            File image = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                ContentResolver resolver = getApplicationContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // RELATIVE_PATH places the image in a folder named after the app under DCIM.
                // MediaStore creates that folder itself, so this branch needs no mkdir.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + getString(R.string.app_name));
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                try{
                    // If the stream cannot be opened, fos stays null and the save is reported as
                    // failed below.
                    fos = resolver.openOutputStream(imageUri);
                } catch (FileNotFoundException e) {
                e.printStackTrace();
                }
            }
            else {
                // Before Q, the public DCIM folder is written directly; mkdir creates only the app
                // folder, not any missing parent.
                String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + getString(R.string.app_name);

                File imagesFolder = new File(imagesDir);
                if (!imagesFolder.exists()) {
                    imagesFolder.mkdir();
                }
                image = new File(imagesDir, imageName);
                try {
                    fos = new FileOutputStream(image);
                    // imageUri stays null on this branch, so only the file-based snackbar below is
                    // shown.
                    imageUri = null;
                } catch (FileNotFoundException e) {
                    imageUri = null;
                    e.printStackTrace();
                }
            }

            // compress is skipped when no stream was opened. The quality value 100 has no effect
            // for PNG, which is lossless.
            boolean saved = fos != null && processedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The stream is flushed and closed whether or not compress succeeded. A close failure
            // is only logged and does not change saved.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!saved) {
                showToastMessage("Image Not Saved");
                return;
            }

            // Q branch: the MediaStore URI fills both arguments of openSavedImage, so it is used
            // whatever the running API level.
            if(imageUri!=null){
                Uri finalImageUri = imageUri;
                Snackbar snackbar = Snackbar.make(imageFilterLayout, "Image Saved to Gallery", Snackbar.LENGTH_SHORT)
                        .setAction("OPEN", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openSavedImage(finalImageUri, finalImageUri);
                            }
                        });
                snackbar.setActionTextColor (Color.parseColor("#ff00ddff"));
                snackbar.show();
            }

            if(image!=null && image.exists()){
                Uri contentUri = null;
                Uri olderUri = null;
                // Pre-Q branch: a FileProvider content URI is built from N upward and a file URI
                // below N. openSavedImage picks the one that matches the running version.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    contentUri= FileProvider.getUriForFile(
                            this, "app.talritra.armorking.animalvision.fileprovider", image);
                }
                else{
                    olderUri = Uri.fromFile(image);
                }
                Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scan makes the new file visible to gallery apps. From N it goes through
                // MediaScannerConnection with the absolute path; below N the scan broadcast
                // carries the file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Recent android versions
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{image.getAbsolutePath()}, null , null);
                } else {
                    // Older android versions
                    refresh.setData(olderUri);
                    sendBroadcast(refresh);
                }
                Uri finalContentUri  = contentUri;
                Uri finalContentUriOlder = olderUri;
                Snackbar snackbar = Snackbar.make(imageFilterLayout, "Image Saved to Gallery", Snackbar.LENGTH_SHORT)
                        .setAction("OPEN", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openSavedImage(finalContentUri, finalContentUriOlder);
                            }
                        });
                snackbar.setActionTextColor (Color.parseColor("#ff00ddff"));
                snackbar.show();
            }
        }
        else{
            Toast.makeText(this,"Please Apply Some Filter",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Below N the file URI is used, from N on the content URI. The read grant lets the chosen
     * viewer open a FileProvider URI it has no permission of its own for.
     */
    private void openSavedImage(Uri contentUri, Uri olderUri){
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType((Build.VERSION.SDK_INT < Build.VERSION_CODES.N)?olderUri:contentUri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Handles results delivered with request code 1 as a gallery pick and 2 as a camera capture.
     * The launchers registered in onCreate receive their results in their own callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null && data.getData() != null) {
                try {
                    galleryIntentResult(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2 ) {
                cameraIntentResult();
            }
        }
    }

    /**
     * After a new picture is loaded, the highlight returns to the starting filter button, so it no
     * longer marks a filter applied to the previous picture, and that picture's filter result is
     * dropped, so Save does not write it for the new one.
     */
    private void setDefaultSelectedFilter(){
        processedImage = null;
        previousSelectedFilter.setBackgroundResource(R.drawable.roundedbutton);  // changing previous selected image to normal filter
        previousSelectedFilter.setTextColor(Color.parseColor("#000000"));
        // effectLayoutFirstChild is the button found as R.id.selectedFilter in onCreate, the one
        // highlighted when the screen opens.
        previousSelectedFilter = effectLayoutFirstChild;
        previousSelectedFilter.setBackgroundResource(R.drawable.selected_round_button);
        previousSelectedFilter.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * A null URI only shows a toast; otherwise the picture is decoded by setBitmapFromOnlineUri.
     */
    private void galleryIntentResult(Intent selectedImageData) throws IOException {
        Uri selectedImage = selectedImageData.getData();
        if(selectedImage!=null){
            setBitmapFromOnlineUri(selectedImage);
        }
        else{
            showToastMessage("Image Not Found");
        }
    }

    private void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the picked content read-only, decodes it once for its size and once scaled to the
     * view, and turns it upright from its EXIF orientation. On success it becomes the new source:
     * a fresh ImageProcessing, the zoom view, mainImage and the reset filter highlight. A null
     * descriptor or bitmap changes nothing; an OutOfMemoryError shows a toast.
     */
    private void setBitmapFromOnlineUri(Uri selectedImage) throws IOException {
        Bitmap bitmap;
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImage, "r");
        if (parcelFileDescriptor != null) {
            FileDescriptor fileDescriptor = null;
            try {
                fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                int targetW = zoomableImageView.getWidth();
                int targetH = zoomableImageView.getHeight();
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // The bounds pass fills outWidth and outHeight without allocating any pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;
                // Integer ratio of picture to view, and the smaller ratio wins. A 4000 by 3000
                // picture in a 1000 by 1000 view gives min(4, 3) = 3; the decoder rounds
                // inSampleSize down to a power of two, so it decodes at 2000 by 1500. A picture
                // smaller than the view gives 0, which the decoder treats as 1.
                int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try {
                    // The orientation is read from the picked content itself, since a content
                    // URI's path is no file. When ExifInterface cannot read it, the IOException is
                    // caught and orientation stays normal, so no rotation is applied.
                    try (InputStream exifStream = getContentResolver().openInputStream(selectedImage)) {
                        ExifInterface selectedImageData = new ExifInterface(exifStream);
                        orientation = selectedImageData.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the three rotations turn the bitmap. Any other value, including the
                // mirrored ones, leaves it as decoded.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        bitmap = rotateBitmap(bitmap, 90);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        bitmap = rotateBitmap(bitmap, 180);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        bitmap = rotateBitmap(bitmap, 270);
                        break;
                    }
                }
                if (bitmap != null) {
                    // A new ImageProcessing is built from the upright bitmap, so every later
                    // filter works on this picture.
                    imageProcessing = new ImageProcessing(bitmap);
                    zoomableImageView.setImage(ImageSource.bitmap(bitmap));
                    zoomableImageView.invalidate();
                    mainImage = bitmap;
                    // Resetting the highlight also clears processedImage, so Save refuses until a
                    // filter has been applied to the new picture.
                    setDefaultSelectedFilter();
                }
            } catch (OutOfMemoryError e){
                e.printStackTrace();
                Toast.makeText(this,"Application doing to much work. Restart the App.",Toast.LENGTH_LONG).show();
            } finally {
                // Closing in finally also runs when decoding ends in OutOfMemoryError.
                parcelFileDescriptor.close();
            }
        }
    }

    /**
     * Decodes the captured file, asks the media scanner to index it, then clears the path.
     * galleryAddPic reads mCurrentPhotoPath, so the clearing must come after it.
     */
    private void cameraIntentResult() {
        if(mCurrentPhotoPath != null){
            getDecodedBitmapImage(mCurrentPhotoPath);
            galleryAddPic();
            mCurrentPhotoPath = null;
        }
    }

    /**
     * Sends the scan broadcast with a file URI for the capture, which lies in the app's external
     * Pictures folder.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Same steps as setBitmapFromOnlineUri, but decoding and the EXIF reading use the file path
     * directly. An OutOfMemoryError shows a toast and leaves the current picture in place.
     */
    private void getDecodedBitmapImage(String currentPhotoPath) {
        Bitmap bitmap = null;
        try {
            int targetW = zoomableImageView.getWidth();
            int targetH = zoomableImageView.getHeight();

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;
            // Same sampling rule as for gallery pictures. A 3000 by 4000 capture in a 1080 by 1920
            // view gives min(2, 2) = 2, so it decodes at 1500 by 2000.
            int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface ei = new ExifInterface(currentPhotoPath);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Log.d("ContentValues", "orientation offline Uri: " + orientation);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the three pure rotations turn the bitmap. For example, a 2000 by 1500 bitmap
            // tagged ROTATE_90 becomes 1500 by 2000, and any other tag leaves it as decoded.
            switch (orientation){
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
                }
            }
            if(bitmap!=null){
                imageProcessing = new ImageProcessing(bitmap);
                zoomableImageView.setImage(ImageSource.bitmap(bitmap));
                zoomableImageView.invalidate();
                mainImage = bitmap;
                setDefaultSelectedFilter();
            }
        } catch (OutOfMemoryError e){
            e.printStackTrace();
            Toast.makeText(this,"Application doing to much work. Restart the App.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a new bitmap rotated clockwise by angle. createBitmap moves the result to fit its
     * rotated bounds, so for 90 and 270 the width and height swap, and filter true smooths the
     * resampling.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Creates an empty, uniquely named JPEG file in the app-specific external Pictures folder. If
     * getExternalFilesDir returns null, createTempFile falls back to the default temporary
     * directory.
     */
    private File createImageFile() throws IOException {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale; the name becomes
        // IMG_, the timestamp, an underscore, random characters and .jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,   /* prefix */
                JPEG_FILE_SUFFIX,  /* suffix */
                storageDir      /* directory */
        );
    }
}
