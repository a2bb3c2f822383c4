/*
 * Displays the JPEG pages of one document folder in a zoomable pager and lets the user rotate,
 * delete, reorder, add, save as PDF and share them. loadPhotoList fills the static photoPaths list
 * with files named by 18 digits plus ".jpg", sorted by the three digits before the extension. The
 * pager adapter builds one page view per path and tags it with that path. Rotation and PDF
 * conversion run on worker threads and report to the main-thread handler through messages 1, 2 and
 * 3; while the rotate thread holds the busy flag, clicks, back presses and new conversions are
 * ignored. A boolean preference keyed by the folder name records whether the pages have been saved
 * as a PDF: a successful conversion sets it, rotation and deletion clear it, and sharing and
 * leaving read it.
 */
package com.talterix.pdf_word_png_jpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.BitmapUtils;
import com.talterix.pdf_word_png_jpeg.util.DebugLog;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;
import com.talterix.pdf_word_png_jpeg.customviews.MyViewPager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.InterstitialAd;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lint checks are silenced for the inner Handler, the null-root inflation in the pager and the
 * default-locale toLowerCase in newDocumentComparator.
 */
@SuppressLint({"DefaultLocale", "HandlerLeak", "InflateParams"})
@SuppressWarnings("static-access")
public class EditPDFActivity extends Activity implements View.OnClickListener {
	
    /** The preview pager. */
    public MyViewPager previewPager;
  
    private ImageView backButton;
    /** The btn picture list. */
    private ImageView pictureListButton;
    /** The rl takephoto camera. */
    private RelativeLayout cameraButton;
    /** The rl delete. */
    private RelativeLayout deleteButton;
    /** The rl share. */
    private RelativeLayout shareButton;
    /** The rl rotate. */
    private RelativeLayout rotateButton;
    /** The rl gallery. */
    private RelativeLayout galleryButton;
    /** The tv docname. */
    private TextView docNameView;
    /** The tv pagenum. */
    private TextView pageNumView;
    /** The rl save. */
    private RelativeLayout saveButton;
    /** The folder path. */
	private String folderPath;
	/** Paths of the document's page images. */
	public static List<String> photoPaths;
	// Written by the image loader each time a page finishes loading and by the rotate thread.
	// Because neighbouring pages load too, it holds the last loaded or rotated page, which is not
	// necessarily the visible one.
	Bitmap originalBitmap;
	// Display-sized copy of originalBitmap, bounded by screenWidth-80 by screenHeight-120; handler
	// message 1 puts it into currentImageView after a rotation.
	Bitmap scaledBitmap;
	/** The photo files. */
	private File[] photoFiles;
	/** The context. */
    private Context context;
    /** The folder name. */
    private String folderName;
    /** The image view. */
    ImageViewTouch currentImageView;
    /** The setting data. */
	private PreferenceStore settingsStore;
	LayoutInflater inflater;
	// Set when a conversion starts and cleared by handler message 3.
	Thread convertThread;
    /** The save requested. */
    private boolean saveRequested = false;
    /** The interstitial. */
    private InterstitialAd interstitialAd;
    /** The selected uri. */
    private Uri selectedUri;
    /** The current page. */
    private int currentPage = 1;
    DisplayMetrics displayMetrics;
    int screenWidth;
    // screenHeight excludes MyApplication.reservedHeight; both values only serve as bounds for the
    // scaled bitmaps.
    int screenHeight;
    private String pdfFileName;

    // One dialog field is shared by rotation and conversion; the handler and onDestroy dismiss
    // whichever dialog is showing.
    ProgressDialog progressDialog;
    /** The alert dialog. */
    private AlertDialog alertDialog;
    
    /** The photo index comparator. */
    Comparator<String> photoIndexComparator = new Comparator<String>() {
        // Compares the three characters just before the four-character extension, which for the
        // 18-digit page names are the last three digits. With a fixed width, string order equals
        // numeric order: a name ending "1007.jpg" gives "007" and sorts before one ending
        // "1012.jpg". Full paths work too, because only the end of the string is read.
        public int compare(String file1, String file2) {
            return file1.substring(file1.length() - 7, file1.length() - 4)
                    .compareTo(file2.substring(file2.length() - 7, file2.length() - 4));
        }
    };
    
    /** The new document comparator. */
    Comparator<String> newDocumentComparator = new Comparator<String>() {
        // Names of the form "New Document(n)" sort by n as a number, so "New Document(2)" comes
        // before "New Document(10)". Index 13 is just past the opening parenthesis, and the last
        // character is the closing one. Any pair where either name doesn't match falls back to
        // case-insensitive alphabetical order.
        public int compare(String file1, String file2) {
            String regex = "New Document\\(\\d{1,5}\\)";
            if (file1.matches(regex) && file2.matches(regex)) {
                String s1 = file1.substring(13, file1.length() - 1);
                String s2 = file2.substring(13, file2.length() - 1);
                return Integer.parseInt(s1) - Integer.parseInt(s2);
            }
            return file1.toLowerCase().compareTo(file2.toLowerCase());
        }
    };

    /** The pdf page comparator. */
    Comparator<String> pdfPageComparator = new Comparator<String>() {
        // Uses the same three-character slice as photoIndexComparator. Since ".pdf" is also four
        // characters, it orders both the bare JPEG names and the temporary per-page PDFs named
        // after them, so pages keep one order through conversion and merging.
        public int compare(String file1, String file2) {
            return file1.substring(file1.length() - 7, file1.length() - 4)
                    .compareTo(file2.substring(file2.length() - 7, file2.length() - 4));
        }
    };
    
    /** The handler. */
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        // The Handler is created along with the activity on the main thread, so this runs on the
        // UI thread. It is where the worker threads' results touch views and dialogs.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 is sent by the rotate thread after the rotated JPEG is written; it
                // shows the rescaled bitmap. Message 2 is sent when the rotation failed. Both
                // clear the busy flag that blocked clicks.
                case 1:
                    // No break follows, so message 1 also runs the cleanup of message 2.
                    currentImageView.setImageBitmap(scaledBitmap);
                case 2:
                	if(progressDialog!=null)
                		progressDialog.dismiss();
                	busy = false;
                    break;
                
                // Sent by the conversion thread when the merge has finished or failed.
                case 3:
                	try {
                    	if(progressDialog!=null)
                    		progressDialog.dismiss();
                    	convertThread = null;
                    	// pdfFileName is reset to null when a conversion starts and set only after
                    	// a successful merge, so a null value means the PDF was not written during
                    	// this run.
                    	if(pdfFileName!=null && pdfFileName!=""){
                        	AlertDialog.Builder builder = new AlertDialog.Builder(EditPDFActivity.this);
	                		builder.setTitle(getString(R.string.successful));
	                		String message = "";
	                		// The name is rebuilt from folderName, matching the path the merge
	                		// wrote to.
	                		String fileName = folderName + ".pdf";
	                		final File savedFile = new File(AppHelper.APP_DIR + fileName);
	                		try {
	                			if(savedFile.exists()){
	                				long fileSize = savedFile.length();
	                				// Sizes over 1 MiB print in MB and sizes over 1 KiB print in
	                				// KB, rounded to two decimals by scaling by 100 around
	                				// Math.round. For example, 1,500,000 bytes is 1.4305 MB;
	                				// 143.05 rounds to 143, giving "(1.43 MB)". A 900-byte file
	                				// gives "(900 B)".
	                				if (fileSize > 1024 * 1024)				
	                					message = "("+(Math.round((fileSize/(1024.0*1024.0))*100.0)/100.0)+ " MB" +")";
	                				else if(fileSize>1024)
	                					message = "("+(Math.round((fileSize/1024.0)*100.0)/100.0)+" KB" +")";
	                				else
	                					message = "("+fileSize+" B)";
	                			}
	    					} catch (Exception e) {
	    						Crashlytics.logException(e);
	    						e.printStackTrace();
	    					}
	                		
	                		// Tells the user where the PDF sits under the app directory's name and
	                		// where the JPEG pages sit in its Documents subfolder.
	                		message = "PDF file saved in: /SDCard/"+(new File(AppHelper.APP_DIR)).getName() + "/" + fileName+ " "+ message+ "\n\n"
	                				+ "JPEG files saved in: /SDCard/"+(new File(AppHelper.APP_DIR)).getName() + "/" + "Documents/"+fileName.replace(".pdf", "")+"/";
	                		
	    	        	  	builder .setMessage(message );
	    	        	  	builder.setCancelable(true);
	    	        	  	builder .setPositiveButton( R.string.ok_button,
	    	        	  			new DialogInterface.OnClickListener() {
	    	        	          	public void onClick(DialogInterface dialog, int id) {
	    	        	                  	if(progressDialog!=null)
	    	        	                          	progressDialog.dismiss();
	    	        	          	}
	    	        	  	});
	    	        	  	
	    	        	  	// sharePdf succeeds from this button because the saved flag is set
	    	        	  	// later in this same branch, before the user can press it.
	    	        	  	builder.setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
	    	        	          	public void onClick(DialogInterface dialog, int which) {
	    	        	                  	sharePdf();
	    	        	          	}
	    	        	  	});
	    	        	  	
	    	        	  	builder.setNeutralButton("Open PDF",new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                    try {
	                                    	Intent intent = new Intent(Intent.ACTION_VIEW);
	                                    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                    	// The authority is the package name plus ".provider",
	                                    	// which must match the app's declared FileProvider.
	                                    	// The read-permission flag lets the viewer open the
	                                    	// content URI.
	                                    	Uri fileURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()  + ".provider", savedFile );
	                                    	intent.setDataAndType( fileURI, "application/pdf");
	                                    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                                    	startActivity(intent);
	                                    } catch (Exception e) {
	                                    	Crashlytics.logException(e);
	                                    	// Any failure, including no app handling
	                                    	// application/pdf, ends in this toast.
	                                    	Toast.makeText(EditPDFActivity.this, "Please install PDF Reader application!", Toast.LENGTH_SHORT).show();
	                                    }
	                            }
	                    	});
	    	              
	    	              	alertDialog = builder .create();
	    	              	alertDialog.show();
	    	        	// Only a written PDF marks the folder saved; sharePdf and the back
	    	        	// handling read it to decide whether a saved PDF exists.
	    	        	settingsStore.putBoolean(folderName, true);
	    	        }else
	    	        	Toast.makeText(context, "Error convert file to PDF!", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
                break;

                // Message 0, sent after a page deletion, only reaches the common refreshState call
                // below.
                default:
                        break;
            }
            refreshState();
            super.handleMessage(msg);
        }
    };
    /** The busy. */
    boolean busy = false;
    /** The pager adapter. */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        // Pages are added to and removed from the pager directly. instantiateItem returns the page
        // view itself as the key, and isViewFromObject checks it by identity.
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
        @Override
        public int getCount() {
            // Reads the static list at each call, so after the list changes the adapter is set
            // again with setAdapter.
            return photoPaths.size();
        }

        // Each page view is tagged with its file path. rotateCurrentPhoto and dispatchTouchEvent
        // find the current image view through findViewWithTag with that path, which only works for
        // pages the pager currently holds.
        public Object instantiateItem(View collection, int position) {
            View view = null;
            try {
            	 view = LayoutInflater.from(context).inflate(R.layout.photo, null);
                 view.setTag(photoPaths.get(position));
                 ((ViewPager) collection).addView(view);
                 ImageViewTouch imageView = (ImageViewTouch) view.findViewById(R.id.photo);
                 imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
                 ImageLoader.getInstance().displayImage("file://" + photoPaths.get(position), imageView,
               		  AppHelper.displayOptions, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View imageHolder) {
								
							}

							@Override
							public void onLoadingComplete(String imageUri, View imageHolder, Bitmap loadedImage) {
								// Runs for every loaded page, including the off-screen neighbours.
								originalBitmap = loadedImage;
								scaledBitmap = BitmapUtils.scaleToFit(originalBitmap,
	                   				  screenWidth-80,
	                   				  screenHeight-120);
							}

							@Override
							public void onLoadingFailed(String imageUri, View imageHolder, FailReason failReason) {
								// failReason.getCause() provides the throwable that is logged.
								DebugLog.logErrorWithThrowable("Erorr", "ImageLoadingFailsActivity_EditPhoto", failReason.getCause());
							}
              	});
                 imageView.setBackgroundColor(Color.rgb(192, 192, 192));
                 
             } catch (Exception e) {
            	 // On failure, the possibly null or half-built view is still returned to the
            	 // pager.
            	 Crashlytics.logException(e);
                 e.printStackTrace();
             }			 
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
    };
    
    /**
     * Show exit dialog.
     *
     * @param isExit the is exit
     */
    private void showExitDialog(final boolean isExit) {
		// The first step fetches the current page's path. With an empty page list, that exception
		// is caught here and no dialog appears.
		try {
    		File photoFile = new File(photoPaths.get((currentPage-1)));
        	String dialogMessage = "";
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Notify");
        	
        	if(isExit){
        		dialogMessage = getString(R.string.dialog_exit_without_save);        
        	}else {
        		dialogMessage = getString(R.string.dialog_save_and_share);
        	}
        	builder.setMessage(dialogMessage);
        	// The positive slot carries the Cancel label and only dismisses; the negative slot
        	// carries OK and performs the action.
        	builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
        	          public void onClick(DialogInterface dialog, int id) {
                              if(alertDialog!=null)
                            	  alertDialog.dismiss();
                      }
        	});
        	
        	builder.setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {
        	          public void onClick(DialogInterface dialog, int which) {
        	        	  	try {
                          	// Leaving shows a loaded interstitial instead of navigating;
                          	// MainActivity is opened directly only when no ad is ready.
                          	if(isExit){
        	        	  		if(interstitialAd!=null && interstitialAd.isLoaded())
	        	              		interstitialAd.show();
        	        	  		else
        	        	  			openMainActivity();
                          	}else {
                          		// A save request goes through savePdf, so the quality dialog may
                          		// appear first.
                          		saveRequested = true;
                          		savePdf();
                          	}
        	              } catch (Exception e) {
        	            	  Crashlytics.logException(e);
        	            	  e.printStackTrace();
        	              }
                              if(alertDialog!=null)
                            	  alertDialog.dismiss();
        	          }
        	}); 
              alertDialog = builder.create();
              alertDialog.show();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
    }
    
    /**
     * Sets the click listeners.
     */
    private void setClickListeners() {
            backButton.setOnClickListener(this);
            pictureListButton.setOnClickListener(this);
            cameraButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            rotateButton.setOnClickListener(this);
            galleryButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);

        previewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Converts the pager's zero-based position to the one-based page number: position
                // 0 with five pages shows "1/5".
                currentPage = position+1;
                pageNumView.setText((currentPage) + "/" + photoPaths.size());
            }
        });
    }
    
    /**
     * Bind views.
     */
    @SuppressLint("InflateParams")
	private void bindViews(){
    	inflater = LayoutInflater.from(context);
            previewPager = (MyViewPager)findViewById(R.id.mvpPreview);
            backButton= (ImageView) findViewById(R.id.ivBack);
            pictureListButton = (ImageView) findViewById(R.id.ivPictureList);
            cameraButton = (RelativeLayout) findViewById(R.id.rlTakephotoCamera);
            deleteButton = (RelativeLayout) findViewById(R.id.rlDelete);
            shareButton = (RelativeLayout) findViewById(R.id.rlShare);
            rotateButton = (RelativeLayout) findViewById(R.id.rlRotate);
            galleryButton = (RelativeLayout) findViewById(R.id.rlTakePhotoGallery);
            docNameView = (TextView) findViewById(R.id.tvDocName);
            pageNumView = (TextView) findViewById(R.id.tvPagenum);
            saveButton = (RelativeLayout) findViewById(R.id.rlSave);
    }
    
    /**
     * Show delete dialog.
     */
    private void showDeleteDialog() {
        try {
        	File photoFile = new File(photoPaths.get((currentPage-1)));
        	String dialogMessage = "";
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Delete");
            // Shows the file name and its size formatted for display, such as "123 KB".
            dialogMessage = getString(R.string.dialog_delete_titel) + "\n" + photoFile.getName() + " - " + Formatter.formatShortFileSize(this, photoFile.length());

			builder.setMessage(dialogMessage);
            builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            if(alertDialog!=null)
                            	alertDialog.dismiss();
                    }
            });

            builder.setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try {
							File file = new File(photoPaths.get((currentPage-1)));
							
							// The file is removed before the list is touched, and the directory is
							// then listed again to see what remains.
							boolean deleted = file.delete();
	                        MyApplication.refreshRequired = true;
	                        File dir = new File(folderPath);
	                        photoFiles = dir.listFiles();
	                        if (photoFiles != null) {
	                            	// The emptiness test counts every file in the folder, not only
	                            	// page images. An empty folder is deleted along with its entry
	                            	// in MainActivity.documents, and deleted then reports the
	                            	// directory removal for the toast below.
	                            	if (photoFiles.length < 1) {
	                            		deleted = dir.delete();
	                            		MainActivity.documents.remove(MyApplication.currentDocumentIndex);
	                            		if(interstitialAd!=null && interstitialAd.isLoaded())
	                	              		interstitialAd.show();
	                	        	  		else
	                	        	  			openMainActivity();
	                            	} else {
	                            		// currentPage-1 is still the index of the deleted page, so
	                            		// the list matches the files on disk again before
	                            		// re-sorting.
	                            		photoPaths.remove(currentPage-1);
	                            		MainActivity.documents.get(MyApplication.currentDocumentIndex).setPageCount(photoPaths.size());
	                            		Collections.sort(photoPaths, photoIndexComparator);
	                            		File firstFile = new File(photoPaths.get(0));
	                            		// The first remaining page after sorting becomes the
	                            		// document's image name.
	                            		MainActivity.documents.get(MyApplication.currentDocumentIndex).setImageName(firstFile.getName());
	                                	// Setting the adapter again rebuilds all pages from the
	                                	// shortened list.
	                                	previewPager.setAdapter(pagerAdapter);
	                                	// Moves to the page before the deleted one: deleting page
	                                	// 3 of 5 leaves currentPage 2 and selects item 1. Deleting
	                                	// page 1 gives 0, which is clamped back to 1.
	                                	currentPage = currentPage -1;
	                                	if(currentPage==0)
	                                		currentPage = 1;
	                                	previewPager.setCurrentItem(currentPage-1);
	    								runOnUiThread(new Runnable() {
											public void run() {
												pageNumView.setText(String.valueOf(currentPage) + "/"
														+ photoPaths.size());
											}
										});
	    								 // Any deletion invalidates the saved PDF, so the folder
	    								 // is marked unsaved.
	    								 settingsStore.putBoolean(folderName, false);
	    	                             Message msg = new Message();
	    	                             msg.what = 0;
	    	                             handler.sendMessage(msg);
	                            	}
	                        }

	                        if (deleted)
	                            Toast.makeText(EditPDFActivity.this, "Page was deleted.", Toast.LENGTH_SHORT).show();
	                        else
	                            Toast.makeText(EditPDFActivity.this, "Page was not deleted.", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Crashlytics.logException(e);
							e.printStackTrace();
						}
                        if(alertDialog!=null)
                        	alertDialog.dismiss();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
        	Crashlytics.logException(e);
        	e.printStackTrace();
        }
    }
    /**
     * Load photo list.
     */
    private void loadPhotoList() {
    	// The preference store is created here, so loadPhotoList must run before any click,
    	// handler message or share that reads settingsStore.
    	settingsStore = new PreferenceStore(this, SettingsConstants.PREF_NAME, Context.MODE_PRIVATE);
    	displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        // The reserved height is subtracted so the scaled page bitmaps fit the area left for the
        // pager.
        screenHeight = displayMetrics.heightPixels - MyApplication.reservedHeight;
    	// The folder to edit comes from the "folder_path" preference, falling back to
    	// MyApplication.defaultFolderName.
    	folderName = settingsStore.getString("folder_path", MyApplication.defaultFolderName);
        folderPath = AppHelper.DOCUMENTS_DIR + folderName;
        File dir = new File(folderPath);
        photoPaths = new ArrayList<String>();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        photoFiles = dir.listFiles();
        if (photoFiles != null) {
            for (int i = 0; i < photoFiles.length; i++) {
                // Only 18-digit JPEG names count as pages; other files in the folder are skipped.
                String regex = "[0-9]{18}.jpg";
                if (photoFiles[i].getName().matches(regex)) {
                    photoPaths.add(photoFiles[i].getPath());
                }
            }
        }
        Collections.sort(photoPaths, photoIndexComparator);
    }
    
    /**
     * Rotate current photo.
     */
    private void rotateCurrentPhoto() {
    	// Requests a collection before decoding the full-size image, which may be large.
    	System.gc();
        try {
        	progressDialog = ProgressDialog.show(context, null, getString(R.string.rotating));
        	progressDialog.setCancelable(false);
        	// The page view is looked up on the UI thread before the worker starts. If the current
        	// page isn't attached, the exception is caught below and message 2 clears the dialog.
        	currentImageView = (ImageViewTouch) previewPager.findViewWithTag(photoPaths.get(currentPage-1)).findViewById(R.id.photo);
            Thread rotatePhotoThread = new Thread(new Runnable() {
                public void run() {
                    try {
                    	// busy is set only once the thread runs; handler messages 1 and 2 clear it
                    	// again.
                    	busy = true;
                        Matrix matrix = new Matrix();
                        // A positive angle turns the image 90 degrees clockwise, so four rotations
                        // bring it back to the start.
                        matrix.postRotate(90);
                        String path = photoPaths.get(currentPage-1);
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        // The source is decoded from disk each time, so repeated rotations build
                        // on the saved file, and each save re-encodes the JPEG at quality 85.
                        originalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        File file = new File(path);
                        try {
                            if (file.exists()) {
	                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
	                            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
	                            bos.flush();
	                            bos.close();
	                            if(bitmap!=null && !bitmap.isRecycled()){
	                            	bitmap.recycle();
	                            }
	                            
	                            scaledBitmap = BitmapUtils.scaleToFit(originalBitmap,
	                            		screenWidth-80,
	                            		screenHeight-120);
	                            
	                            String imageUri = "file://" + photoPaths.get(currentPage-1);
	                            File diskCacheImageFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
	                            if (diskCacheImageFile != null && diskCacheImageFile.exists()) {
	                                diskCacheImageFile.delete();
	                            }
	
	                            MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
	                            DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
	                            // Changed pages no longer match the saved PDF.
	                            settingsStore.putBoolean(folderName, false);           
	                            Message msg = new Message();
	                            msg.what = 1;
	                            handler.sendMessage(msg);
                           }
                      } catch (Exception e) {
                    		Crashlytics.logException(e);
                            e.printStackTrace();
                            // Any failure sends message 2, so the progress dialog is dismissed and
                            // busy is cleared.
                            handler.sendEmptyMessage(2);
                      }
                    } catch (Exception e) {
                    	Crashlytics.logException(e);
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }
                }
            });
            rotatePhotoThread.start();
        } catch (Exception e) {
        	Crashlytics.logException(e);
        	e.printStackTrace();
        	handler.sendEmptyMessage(2);
        }
    }
    
    /**
     * Save pdf, asking for the quality first when that is enabled.
     */
    private void savePdf() {
        // The quality dialog appears unless its preference flag is false; either way, the work is
        // done by convertToPdf.
        boolean showQualityDialog = settingsStore.getBoolean(
                        SettingsConstants.PREF_QUALITY_FLAG_KEY, true);
        if (showQualityDialog) {
            AppHelper.showQualityDialog(EditPDFActivity.this,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                convertToPdf();
                        };
                    });
        } else {
            convertToPdf();
        }

    }
    /**
     * Convert to pdf.
     */
    private void convertToPdf() {
    	// A conversion isn't started while a rotation is marked busy.
    	if(!busy){
    		progressDialog = ProgressDialog.show(context, null, getString(R.string.converting_pdf));
    		progressDialog.setCancelable(false);
    		
    		convertThread = new   Thread( new Runnable(){
    			public void run(){
			    	try {
			            int quality = settingsStore.getInt(SettingsConstants.PREF_QUALITY_KEY,
			                            SettingsConstants.MAX_QUALITY);
			            // Stored values outside the range fall back to MAX_QUALITY, so the
			            // compression quality always lies within MIN_QUALITY to MAX_QUALITY.
			            quality = (quality <= SettingsConstants.MAX_QUALITY && quality >= SettingsConstants.MIN_QUALITY) ? quality
			                            : SettingsConstants.MAX_QUALITY;
			            
			            // The temp folder is cleared first because the merge below takes every
			            // file found there; leftovers from an earlier run would otherwise be
			            // merged into this PDF.
			            File[] tempFiles= (new File(AppHelper.TEMP_DIR)).listFiles();
			    	    for(File file:tempFiles)
			    	            file.delete();
			            
			            String path = AppHelper.DOCUMENTS_DIR + folderName;
			            File dir = new File(path);
			            // The folder is read again instead of using photoPaths, so the PDF
			            // reflects the files on disk at this moment.
			            String[] filesToConvert = dir.list();
			            List<String> files = new ArrayList<String>();
			            for (String file : filesToConvert) {
			                    if (file.matches("[0-9]{18}.jpg")) {
			                            files.add(file);
			                    }
			            }
			            Collections.sort(files, pdfPageComparator);
			            Document document = null;
			            // Reset before the loop, so only a successful merge in this run leaves a
			            // name for message 3.
			            pdfFileName = null;
			
			            try {
			                    for (int i = 0; i < files.size(); i++) {
			                    		Rectangle pdfSize = PageSize.A4;
			                    		// The character at index 14 of the page name picks the
			                    		// page size. In "000000000000001007.jpg" it is 1, giving
			                    		// A4, with order "007". The other values are 0 for Letter,
			                    		// 2 for Legal, 3 for A3, 4 for A5, 5 for a custom 241 by
			                    		// 156 rectangle, and A4 for any other digit.
			                    		int size = Integer.parseInt(files.get(i).substring(14, 15));
			                    		switch(size){
			                    			case 0:
			                    				pdfSize = PageSize.LETTER;
			                    				break;
			                    			case 1:
			                    				pdfSize = PageSize.A4;
			                    				break;
			                    			case 2:
			                    				pdfSize = PageSize.LEGAL;
			                    				break;
			                    			case 3:
			                    				pdfSize = PageSize.A3;
			                    				break;
			                    			case 4:
			                    				pdfSize = PageSize.A5;
			                    				break;
			                    			case 5:
			                    				pdfSize = new Rectangle(241, 156);
			                    				break;
			                    			default:
			                    				pdfSize = PageSize.A4;
			                    				break;
			                    		}	
			                    		// Each page becomes its own one-page PDF with its own page
			                    		// size; PdfCopy later joins them and keeps each page's
			                    		// size.
			                    		document = new Document(pdfSize);
			                            String imageLocation = path + "/" + files.get(i);
			                            String pageName = files.get(i);
			                            String outFileName = AppHelper.TEMP_DIR + pageName.substring(0, pageName.length() - 4) + ".pdf";
			                            Bitmap photo = BitmapFactory.decodeFile(imageLocation);
			                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
			                            // The decoded JPEG is re-encoded in memory at the chosen
			                            // quality, and those bytes are what the PDF embeds.
			                            photo.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			                            // The writer is attached before open(), as iText requires.
			                            // The output keeps the image name with ".pdf", such as
			                            // "000000000000001007.pdf" in the temp folder.
			                            PdfWriter.getInstance(document, new FileOutputStream(outFileName));
			                            Image img = Image.getInstance(stream.toByteArray());
			                            if (img != null){
			                            	// Scales the image to the largest size that fits the
			                            	// page minus its default margins, keeping its aspect
			                            	// ratio.
			                            	img.scaleToFit( document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin(),  
			                            			document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin());
			                            	document.open();
			                                document.add(img);
			                                document.close();
			                            }
			                    }
			                    //merge pdf files
			                    File tempDir = new File(AppHelper.TEMP_DIR);
			                    String[] tempNames = tempDir.list();
			                    List<String> pdfFiles = new ArrayList<String>();
			                    for (String file : tempNames) {
			                            pdfFiles.add(file);
			                    }
			                    
			                    // Sorting by the same slice puts the page PDFs in the page order
			                    // of the images.
			                    Collections.sort(pdfFiles, pdfPageComparator);
			                    
			                    // If there are no page PDFs, no file is written and pdfFileName
			                    // stays null.
			                    if(pdfFiles.size()>0){
			                            Document mergedDocument = new Document();
			                            // The merged file goes to the app directory as the folder
			                            // name plus ".pdf", replacing any earlier file of that
			                            // name.
			                            PdfCopy copy = new PdfCopy(mergedDocument, new FileOutputStream(AppHelper.APP_DIR + folderName + ".pdf"));
			                            mergedDocument.open();
			                            for (int j = 0; j < pdfFiles.size(); j++) {
			                                    PdfReader reader = new PdfReader(AppHelper.TEMP_DIR + pdfFiles.get(j));
			                                    copy.addDocument(reader);
			                                    // freeReader writes the reader's pages into the
			                                    // output, so each reader can be closed straight
			                                    // away.
			                                    copy.freeReader(reader);
			                                    reader.close();
			                            }
			                            copy.close();
			                            mergedDocument.close();
			                            pdfFileName = folderName+".pdf";
			                    }
			            } catch (Exception e) {
			                    Crashlytics.logException(e);
								// A failure on any page or during the merge leaves pdfFileName
								// null, so message 3 shows the error toast.
								pdfFileName = null;
			                    e.printStackTrace();
			            }
			            Message msg = new Message();
			            msg.what = 3;
			            // Sent after both success and a caught failure; an exception outside the
			            // inner try skips it.
			            handler.sendMessage(msg);
			
			    	} catch (Exception e) {
			    		Crashlytics.logException(e);
			    		e.printStackTrace();
			        }
    			 }
    		 });
    		 convertThread.start();
    	}
    }
    private void refreshState(){
    }
    /**
     * Share pdf.
     */
    private void sharePdf(){
    	try {
    		
    		String fileToShare = folderName + ".pdf";
    		File pdfFile = new File(AppHelper.APP_DIR+fileToShare);
    		// Sharing needs both the saved flag and the file. Otherwise the user is asked to save,
    		// and confirming runs savePdf.
    		if(settingsStore.getBoolean(folderName, false) && pdfFile.exists()){
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.putExtra(Intent.EXTRA_SUBJECT, fileToShare);
	    		Uri pdfUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pdfFile);
	    		intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
	    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    		// The output is always .pdf, so this check results in application/pdf.
	    		if (pdfFile.getName().endsWith(".gz")) {
	    			intent.setType("application/x-gzip");
	    		} else if (pdfFile.getName().endsWith(".txt")) {
	    			intent.setType("text/plain");
	    		} else {
	    			intent.setType("application/pdf");
	    		}
	    		intent.putExtra(Intent.EXTRA_TEXT, fileToShare);
	    		startActivity(Intent.createChooser(intent, "Share"));
    		}else {
    			showExitDialog(false);
			}
    	} catch (Exception e) {
    		Crashlytics.logException(e);
    		e.printStackTrace();
		}
    }
    
    /**
     * Read orientation.
     *
     * @param uri the uri
     * @return the int
     */
    protected int readOrientation(Uri uri) {
        // Reads the MediaStore orientation in degrees. A missing cursor, or anything other than
        // exactly one row, gives 0, and the cursor is closed on both paths.
        String[] columns = { MediaStore.Images.Media.ORIENTATION };
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri, columns, null, null, null);
        if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                int result = cursor.getInt(0);
                cursor.close();
                return result;
        }
        if (cursor != null)
                cursor.close();
        return 0;
    }

    /**
     * Open main activity.
     */
    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity is brought forward and the activities above it
        // in the task are finished, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Reload photos.
     */
    public void reloadPhotos() {
        // Clears the shared list in place, so the adapter still refers to the same list.
        photoPaths.clear();
        File dir = new File(folderPath);
        photoFiles = dir.listFiles();
        if (photoFiles != null) {
            	// An empty folder is removed and the activity finished before the pager is
            	// touched; a missing folder leaves an empty list and zero pages.
            	if(photoFiles.length<1){
        			dir.delete();
        			finish();
        			return;
            	}else {            	
		            for (int i = 0; i < photoFiles.length; i++) {
		                String regex = "[0-9]{18}.jpg";
		                if (photoFiles[i].getName().matches(regex)) {
	                		photoPaths.add(photoFiles[i].getPath());
	                    }
		            }
            	}	
        }
        Collections.sort(photoPaths, photoIndexComparator);
        previewPager.setAdapter(pagerAdapter);
        // Always returns to the first page.
        currentPage = 1;
        pageNumView.setText(String.valueOf(currentPage) + "/" + photoPaths.size());
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	try {
	    	// On every touch, the current page's image view is looked up and handed to
	    	// previewPager before the event is dispatched. A page view that isn't attached yet
	    	// throws; the exception is caught so the touch still goes through.
	    	if(photoPaths!=null && photoPaths.size()>0 && (currentPage-1)<photoPaths.size()){
	    		currentImageView = (ImageViewTouch) previewPager.findViewWithTag(photoPaths.get(currentPage-1)).findViewById(R.id.photo);
	    		previewPager.setImage(currentImageView);
	    	}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
        return super.dispatchTouchEvent(ev);
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every result carrying data goes through this path whatever the request code,
            // including the gallery pick and the picture-list screen started with code 0.
            if(data!=null){
	            selectedUri = data.getData();	            
	            // The previous shared source bitmap is recycled before being replaced, to free its
	            // memory.
	            if(MyApplication.sourceBitmap!=null){
	            	if(!MyApplication.sourceBitmap.isRecycled()){
	            		MyApplication.sourceBitmap.recycle();
	            	}
	            	MyApplication.sourceBitmap = null;
	            }
	            MyApplication.sourceBitmap = BitmapUtils.loadBitmapFromUri(context, data.getData());
	            try {
	                    if (MyApplication.sourceBitmap != null) {
	                            int orientation = readOrientation(selectedUri);
	                            int widthOri = MyApplication.sourceBitmap.getWidth();
	                            int heightOri = MyApplication.sourceBitmap.getHeight();
	                            // Only landscape bitmaps are turned by the stored orientation: a
	                            // 4000 by 3000 image with orientation 90 becomes 3000 by 4000.
	                            // Portrait images are left as decoded.
	                            if (widthOri > heightOri) {
	                                    Matrix matrix = new Matrix();
	                                    matrix.postRotate(orientation);
	                                    MyApplication.sourceBitmap = Bitmap.createBitmap(MyApplication.sourceBitmap, 0, 0, MyApplication.sourceBitmap.getWidth(), MyApplication.sourceBitmap.getHeight(), matrix, true);
	                            }
	                            
	                            Thread.sleep(300);
	                            // The prepared bitmap stays in MyApplication.sourceBitmap while
	                            // DetectPDFActivity starts.
	                            Intent intent = new Intent(context, DetectPDFActivity.class);
	                            startActivity(intent);
	                    }
	            } catch (Exception e) {
	            	Crashlytics.logException(e);
	                e.printStackTrace();
	            }
	            
	            // The pages are reloaded whether or not a bitmap was loaded.
	            reloadPhotos();
            }
    }
	@Override
	public void onClick(View v) {
		// While a rotation is running, every click here is ignored.
		if(busy == false){
			switch (v.getId()) {
	        case R.id.rlTakephotoCamera:
            	// Both capture paths record this folder in MyApplication before handing over.
            	MyApplication.saveToFolder = true;
            	MyApplication.folderPath = folderPath; 
              	Intent intent = new Intent(context, CameraPreviewActivity.class);
              	startActivity(intent);
	        break;
	        case R.id.rlTakePhotoGallery:
	        MyApplication.saveToFolder = true;
          	MyApplication.folderPath = folderPath;
            	// ACTION_PICK is tried first. If starting it throws, for example when no app
            	// handles it, ACTION_GET_CONTENT is used instead.
            	try {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                // The request code is not checked; onActivityResult handles any result that
                // carries data in the same way.
                startActivityForResult(galleryIntent, MainActivity.PICK_REQUEST_CODE);
            } catch (Exception e) {
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.setType("image/*");
                    startActivityForResult(galleryIntent, MainActivity.PICK_REQUEST_CODE);
            }
	        break;
	        case R.id.rlSave:
	        	savePdf();
	        break;	
	        case R.id.rlShare:
	        	sharePdf();
	        break;
	        case R.id.rlDelete:
	        	showDeleteDialog();
	        break;
	        case R.id.ivBack:	        	
				// Unsaved changes prompt a confirmation; a saved folder leaves at once, through
				// the interstitial when one is loaded.
				if(!settingsStore.getBoolean(folderName, false)){
					showExitDialog(true);
				}else{				
					if(this.interstitialAd!=null && interstitialAd.isLoaded())
						interstitialAd.show();
					else
						openMainActivity();
				}
	        break;	
	        case R.id.ivPictureList:
	        	Intent listPhotoIntent = new Intent(context, ListPhotoDragDropActivity.class);
	        	listPhotoIntent.putExtra("folder_name", folderName);
	        	listPhotoIntent.putExtra("photo_path", folderPath);
	        	// The cast holds because loadPhotoList always creates photoPaths as an ArrayList.
	        	listPhotoIntent.putStringArrayListExtra("mlist", (ArrayList<String>) photoPaths);
	        	startActivityForResult(listPhotoIntent, 0); 
	        break;
	        case R.id.rlRotate:
	        	rotateCurrentPhoto();
	        break;
	        default:
	        break;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editphotopager);
		// context is set first because bindViews and the adapter inflate views with it.
		context = this;
    		AppHelper.attachBannerAd(this);
		interstitialAd = AppHelper.createInterstitialAd(this);
		bindViews();
		// Runs before the page label and the adapter, which both read photoPaths, and before any
		// listener that reads settingsStore.
		loadPhotoList();
		setClickListeners();
		refreshState();
		// Keeps two pages on each side attached, so their tagged views can be found and their
		// bitmaps are loaded in advance.
		previewPager.setOffscreenPageLimit(2);
		docNameView.setText(folderName);
		pageNumView.setText(currentPage + "/" + photoPaths.size());
		previewPager.setAdapter(pagerAdapter);
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
	protected void onDestroy() {		
    	super.onDestroy();
    	// Dialogs still showing are dismissed so they don't outlive the activity's window.
    	if(alertDialog!=null){
			alertDialog.dismiss();
			alertDialog = null;
		}
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. While busy it does nothing; otherwise it leaves or
		// asks, just as the back button does.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(busy == false){	        	
				if(settingsStore.getBoolean(folderName, false)){
					if(interstitialAd!=null && interstitialAd.isLoaded())
						interstitialAd.show();
					else
						openMainActivity();
				}else{				
					showExitDialog(true);
				}				
			}
        }else  {
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		try {
			// A page added elsewhere moves the pager to the last page and raises the document's
			// page count by one; the flag is cleared so this applies once.
			if(MyApplication.pageAdded){
					previewPager.setCurrentItem(photoPaths.size()-1);
					MainActivity.documents.get(MyApplication.currentDocumentIndex).setPageCount((MainActivity.documents.get(MyApplication.currentDocumentIndex).getPageCount()+1));
					MyApplication.refreshRequired = true;
					MyApplication.pageAdded = false;
			 }
			 // A pending page choice is applied once, with a smooth scroll to the chosen index.
			 if(MyApplication.pageSelectionPending){
					MyApplication.pageSelectionPending = false;
					previewPager.setCurrentItem(MyApplication.selectedPageIndex, true);
			}			
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
}
