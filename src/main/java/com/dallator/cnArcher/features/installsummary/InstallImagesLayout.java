package com.dallator.cnArcher.features.installsummary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.PermissionActivity;
import com.dallator.cnArcher.base.img.BitmapWorkerTask;
import com.dallator.cnArcher.base.logger.FileLogger;
import com.dallator.cnArcher.database.InstallationImagesTable;
import com.dallator.cnArcher.features.cnPilot.ClaimedDevice;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Four thumbnail slots holding installation photos for one work order. A tap on an empty slot
 * opens the camera. A tap on a filled slot opens the review screen. Results come back through
 * onActivityResult.
 */
public class InstallImagesLayout extends LinearLayout implements BitmapWorkerTask.BitmapWorkerTaskCallback,View.OnClickListener
{
  private final String TAG = InstallImagesLayout.class.getSimpleName();
  private final String TEMP_IMAGE_TAG = "_temp";

  //For request codes.
  private final int REQUEST_CODE_INSTALL_IMAGE_LAYOUT = 0x02;  //[0000] 0010
  private final int REQUEST_CODE_CAMERA = 0x04;                //[0000] 0100
  private final int REQUEST_CODE_REVIEW_IMAGE = 0x08;          //[0000] 1000

  /**
   * Each slot has its own bit above the layout and action bits. A slot code ORed with those bits
   * can be split again with XOR. The largest combined code is 0x80|0x02|0x08 = 0x8A (138).
   */
  private final int REQUEST_CODE_IMAGE_1 = 0x10;               //[0001] 0000
  private final int REQUEST_CODE_IMAGE_2 = 0x20;               //[0010] 0000
  private final int REQUEST_CODE_IMAGE_3 = 0x40;               //[0100] 0000
  private final int REQUEST_CODE_IMAGE_4 = 0x80;               //[1000] 0000

  //Views for thumbnail.
  private ImageView imageView1, imageView2, imageView3, imageView4;

  //Context of the Activity.
  private PermissionActivity mActivity;

  //An Uri for the recent camera image.
  private Uri mImageUri;

  //A work order ID
  private int workOrderID;

  private InstallationImagesTable mTable;
  private HashMap<Integer, InstallationImage> imageHashMap;

  public InstallImagesLayout(Context context)
  {
    super(context);
    mTable = new InstallationImagesTable();
    initView(context, null);
  }

  public InstallImagesLayout(Context context, @Nullable AttributeSet attrs)
  {
    super(context, attrs);
    mTable = new InstallationImagesTable();

    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs)
  {
    //Inflate the layout
    LayoutInflater.from(context).inflate(R.layout.install_image_layout, this, true);

    //Find views.
    imageView1 = (ImageView) findViewById(R.id.image1);
    imageView2 = (ImageView) findViewById(R.id.image2);
    imageView3 = (ImageView) findViewById(R.id.image3);
    imageView4 = (ImageView) findViewById(R.id.image4);

    //Set Listener on those views.
    imageView1.setOnClickListener(this);
    imageView2.setOnClickListener(this);
    imageView3.setOnClickListener(this);
    imageView4.setOnClickListener(this);

    //Clean the image directory with a temporary file.
    cleanImageDirectoryFromTemporaryFiles();
  }

  private void cleanImageDirectoryFromTemporaryFiles()
  {
    try
    {
      // Temp names end with "_temp" after ".png", as in "img_12_16.png_temp". Any camera file that
      // was never renamed is removed here.
      File imageDir = Utility.getImageDirectory();

      //Access the directory.
      if(imageDir.isDirectory())
      {
        //Get List of file names ends with "_temp".
        File[] tempFileList = imageDir.listFiles((dir, name) -> name.endsWith(TEMP_IMAGE_TAG));

        //Delete each temporary file.
        for(File file : tempFileList)
        {
          file.delete();
        }
      }
      InstallerLog.d(TAG, "Image directory clean up completed.");
    }
    catch (Exception e) {
      InstallerLog.e(TAG, e);
    }
  }

  private void cleanInstallationSummaryJSON(){
    try {
      File file = new File(Environment.getExternalStorageDirectory() + File.separator + "cnArcher" + File.separator + "InstallSummaryJson.txt");
      if (file.exists())
        file.delete();
    } catch (Exception e) {
      InstallerLog.e(TAG, e);
    }
  }

  private void cleanInstallationSummaryHTML(){
    try {
      File file = new File(Environment.getExternalStorageDirectory() + File.separator + "cnArcher" + File.separator + "InstallSummaryHtml.html");
      if (file.exists())
        file.delete();
    } catch (Exception e) {
      InstallerLog.e(TAG, e);
    }
  }

  /**
   * Assign the activity context.
   */
  public void setActivity(PermissionActivity activity, int workOrderID)
  {
    mActivity = activity;
    this.workOrderID = workOrderID;

    // Slot code maps to a stored image record. getImageFile, onClick and onActivityResult all read
    // this map, so setActivity must run first.
    imageHashMap = mTable.getImageMapForWorkOrder(workOrderID);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.image1:
      {
        //Take picture.
        takeInstallationPicture(REQUEST_CODE_IMAGE_1);
        break;
      }

      case R.id.image2:
      {
        //Take picture.
        takeInstallationPicture(REQUEST_CODE_IMAGE_2);
        break;
      }

      case R.id.image3:
      {
        //Take picture.
        takeInstallationPicture(REQUEST_CODE_IMAGE_3);
        break;
      }

      case R.id.image4:
      {
        //Take picture.
        takeInstallationPicture(REQUEST_CODE_IMAGE_4);
        break;
      }
    }
  }

  /**
   * Needs setActivity to have run with a non-zero work order. The mActivity check therefore also
   * guarantees imageHashMap is loaded before getImageFile reads it.
   */
  private void takeInstallationPicture(int requestCode)
  {
    //mActivity must not be null
    //workOrderID also must not be zero.
    if(mActivity == null || workOrderID == 0)
    {
      InstallerLog.e(TAG, "Error condition found :: workOrderID :: " + workOrderID);
      return;
    }

    //Image Capture intent.
    Intent intent;

    //Image name :
    //Construct the image name using the workOrderID and requestCode.
    File imageFile = getImageFile(requestCode);
    InstallerLog.d(TAG, "takeInstallationPicture :: Image file name :: " + imageFile);

    // An existing file means the slot is filled, so it opens review instead of retaking.
    if(imageFile.exists())
    {
      InstallerLog.d(TAG, "Image file exist.Launching Review Image screen");
      mImageUri = Uri.fromFile(imageFile);
      intent = new Intent(mActivity, ReviewImage.class);
      intent.putExtra("ImageURI", mImageUri);
      intent.putExtra("EXTRA_DATA", imageHashMap.get(requestCode));
      // For slot 0x10 this gives 0x10|0x02|0x08 = 0x1A (26).
      requestCode = (requestCode | REQUEST_CODE_INSTALL_IMAGE_LAYOUT | REQUEST_CODE_REVIEW_IMAGE);
      //Call the review image screen.
      mActivity.startActivityForResult(intent, requestCode);
    }
    else
    {
      // The camera writes to a temp name first. The final name is used only once the result is OK,
      // so a cancelled capture never replaces a stored image.
      File temporaryImageFile = getTempImageFile(requestCode);
      mImageUri = Uri.fromFile(temporaryImageFile);

      //Create a temporary file for the camera app.
      try
      {
        temporaryImageFile.createNewFile();
        InstallerLog.d(TAG, "Image Not Exist.Temporary file created for camera app :: " + temporaryImageFile);
        //Prepare the camera intent.
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Camera request for slot 0x10 becomes 0x10|0x02|0x04 = 0x16 (22).
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        //Combine request codes.
        requestCode = (requestCode | REQUEST_CODE_INSTALL_IMAGE_LAYOUT | REQUEST_CODE_CAMERA);

        //Start camera app.
        mActivity.startActivityForResult(intent, requestCode);
      }
      catch (IOException ioException)
      {
        //Show error.
        InstallerLog.e(TAG, "Failed to create the image file on SD Card for :: " + imageFile.toString());
      }
      catch (SecurityException e)
      {
        InstallerLog.e(TAG, "Camera Permission Denied.", e);
      }
      catch (Exception e)
      {
        InstallerLog.e(TAG, e);
      }
    }
  }

  /**
   * Method called from the activity when the image is captured or edit process done.
   * */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    //Call the onActivityResult method only if any image request.
    if (isCameraRequest(requestCode))
    {
      // Example: 0x16 ^ 0x02 ^ 0x04 = 0x10. XOR only clears bits that are set. A code without the
      // layout bit, or one that also has the review bit, leaves extra bits in imageID and fails
      // the check below.
      int imageID = (((requestCode ^ REQUEST_CODE_INSTALL_IMAGE_LAYOUT)) ^ REQUEST_CODE_CAMERA);
      //Check image id
      if (imageID != REQUEST_CODE_IMAGE_1 && imageID != REQUEST_CODE_IMAGE_2 && imageID != REQUEST_CODE_IMAGE_3 && imageID != REQUEST_CODE_IMAGE_4)
      {
        //no such image
        return;
      }
      //Check result
      if (Activity.RESULT_OK == resultCode)
      {
        try
        {
          File temp = new File(mImageUri.getPath());
          File part = getImageFile(imageID);

          if (temp.exists())
          {
            // mImageUri still points at the temp file from takeInstallationPicture. Renaming it
            // gives the slot its final name.
            temp.renameTo(part);
            mImageUri = Uri.fromFile(part);
            // A database row is made only the first time a slot is filled. A retake reuses the
            // existing record and file name.
            if(!imageHashMap.containsKey(imageID))
            {
              //Create new model.
              InstallationImage image = new InstallationImage();
              image.setWorkOrderID(workOrderID);
              image.setImageCode(imageID);

              //Set image name.
              String  name = mImageUri.getLastPathSegment();
              // The name is stored without ".png". getImageFile adds it back when building the
              // path.
              name = name.replace(".png", "");
              image.setImageName(name);

              //Insert.
              Uri id = mTable.insert(image);
              // The row id is taken from the last segment of the insert URI.
              image.setDbID(Integer.valueOf(id.getLastPathSegment()));
              imageHashMap.put(imageID, image);
            }
          }
        }
        catch (Exception e){
          InstallerLog.e(TAG, e);
        }
        // Runs even if the rename or insert threw. A non-OK result instead deletes the temp file
        // that mImageUri still names.
        loadImage(mImageUri, imageID);
      } else if (mImageUri != null)
        deleteImageFile(mImageUri);
    }
    else if(isReviewImageRequest(requestCode))
    {
      //Check the response.
      int imageID = (((requestCode ^ REQUEST_CODE_INSTALL_IMAGE_LAYOUT)) ^ REQUEST_CODE_REVIEW_IMAGE);
      //Check image id
      if (imageID != REQUEST_CODE_IMAGE_1 && imageID != REQUEST_CODE_IMAGE_2 && imageID != REQUEST_CODE_IMAGE_3 && imageID != REQUEST_CODE_IMAGE_4)
      {
        //no such image
        return;
      }
      // On OK, the review screen's returned record replaces the slot's entry. Any other result
      // drops the entry and reloads the thumbnail. The thumbnail falls back to the camera icon if
      // the file is gone.
      if(Activity.RESULT_OK == resultCode)
      {
        if(data != null)
        {
          mImageUri = data.getParcelableExtra("ImageURI");
          InstallationImage image = data.getParcelableExtra("EXTRA_DATA");
          imageHashMap.put(imageID, image);
        }
      }
      else
      {
        imageHashMap.remove(imageID);
        loadImage(mImageUri, imageID);
      }
    }
  }

  /**
   * Method responsible to loading the image to the thumbnail.
   */
  private void loadImage(Uri imageUri, int imageId)
  {
    // A missing file or null URI shows the camera icon. An existing file is decoded off the main
    // thread as a micro thumbnail, tagged with the slot code.
    if (imageUri != null && new File(imageUri.getPath()).exists())
    {
      BitmapWorkerTask.BitmapTask bitmapTask = new BitmapWorkerTask.BitmapTask();
      bitmapTask.imageSDCardLocation = imageUri.getPath();
      bitmapTask.requestID = imageId;
      bitmapTask.showProgress = true;
      bitmapTask.resultBitmapType = BitmapWorkerTask.BitmapType.BITMAP_TYPE_THUMBNAIL_MICRO;
      //Start the task
      new BitmapWorkerTask(mActivity, bitmapTask, this).execute();
    } else
    {
      switch (imageId)
      {
        case REQUEST_CODE_IMAGE_1:
        {
          imageView1.setImageResource(R.drawable.ic_camera);
          break;
        }

        case REQUEST_CODE_IMAGE_2:
        {
          imageView2.setImageResource(R.drawable.ic_camera);
          break;
        }

        case REQUEST_CODE_IMAGE_3:
        {
          imageView3.setImageResource(R.drawable.ic_camera);
          break;
        }

        case REQUEST_CODE_IMAGE_4:
        {
          imageView4.setImageResource(R.drawable.ic_camera);
          break;
        }
      }
    }
  }



  @Override
  public void onTaskComplete(int requestID, Bitmap bitmap)
  {
    // requestID is the slot code passed in loadImage. A null bitmap leaves the current thumbnail
    // as it is.
    if (bitmap != null)
    {
      switch (requestID)
      {
        case REQUEST_CODE_IMAGE_1:
        {
          imageView1.setImageBitmap(bitmap);
          break;
        }

        case REQUEST_CODE_IMAGE_2:
        {
          imageView2.setImageBitmap(bitmap);
          break;
        }

        case REQUEST_CODE_IMAGE_3:
        {
          imageView3.setImageBitmap(bitmap);
          break;
        }

        case REQUEST_CODE_IMAGE_4:
        {
          imageView4.setImageBitmap(bitmap);
          break;
        }
      }
    } else
    {
      InstallerLog.d(TAG, "failed to create Thumbnail From SD Card Image");
    }
  }

  /**
   * Create an image File.
   */
  private File getImageFile(int requestCode)
  {
    // A stored record's name wins over the default, so renamed or reviewed images keep their path.
    if(imageHashMap.containsKey(requestCode))
      return getImagePathFile(imageHashMap.get(requestCode).getImageName()+".png");
    else
      return getImagePathFile(getImageName(requestCode, workOrderID));
  }

  /**
   * Example: work order 12, slot 0x10 gives "img_12_16.png".
   */
  private static String getImageName(int requestCode, int workOrderID)
  {
    return  ("img_" + workOrderID+"_" + requestCode + ".png");
  }

  private File getTempImageFile(int requestCode)
  {
    return getImagePathFile(getTempImageName(requestCode));
  }

  private String getTempImageName(int requestCode)
  {
    return getImageName(requestCode, workOrderID) + TEMP_IMAGE_TAG;
  }

  private static File getImagePathFile(String name)
  {
    return new File(Utility.getImageDirectory() + File.separator + name);
  }

  /**
   * @return true if a related request code has been generated.
   * @param requestCode the requestCode to check for REQUEST_CODE_INSTALL_IMAGE_LAYOUT
   * @see #REQUEST_CODE_INSTALL_IMAGE_LAYOUT
   */
  public boolean isInstallImageRequest(int requestCode)
  {
    // Bit tests: 0x16 >> 1 = 0x0B, and & 1 gives 1. The camera and review checks below do the same
    // on bits 2 and 3.
    return (((requestCode >> 1) & 0x01) == 1);
  }

  /**
   * @return true if a related request code has been generated.
   * @param requestCode the requestCode to check for REQUEST_CODE_CAMERA
   * @see #REQUEST_CODE_CAMERA
   */
  public boolean isCameraRequest(int requestCode)
  {
    return (((requestCode >> 2) & 0x01) == 1);
  }

  /**
   * @return true if a related request code has been generated.
   * @param requestCode the requestCode to check for REQUEST_CODE_REVIEW_IMAGE
   * @see #REQUEST_CODE_REVIEW_IMAGE
   */
  public boolean isReviewImageRequest(int requestCode)
  {
    return (((requestCode >> 3) & 0x01) == 1);
  }

  /**
   * Delete the image file from the file system.
   * @param uri The URI of the file to check.
   * @return {@code true} if and only if the file or directory is
   *          successfully deleted; {@code false} otherwise
   */
  private boolean deleteImageFile(Uri uri)
  {
    File file = new File(uri.getPath());
    if(file.exists())
    {
      return file.delete();
    }
    return false;
  }

  /**
   * Refresh the layout.
   */
  public void refresh()
  {
    //mActivity must not be null
    //workOrderID also must not be zero.
    if(mActivity == null || workOrderID == 0)
    {
      InstallerLog.e(TAG, "Error condition found while trying to refresh :: workOrderID :: " + workOrderID);
      return;
    }

    // 1 << 4 through 1 << 7 gives the four slot codes, 0x10 to 0x80.
    for (int i = 4; i <= 7; i++)
    {
      int code = (1 << i);
      loadImage(Uri.fromFile(getImageFile(code)), code);
    }
  }

  /**
   * @return The default URIs of the four images of the given work order.
   */
  public static Uri[] getUris(int workOrderID)
  {
    // Static, so it can only use the default names. The result ignores any stored name in an
    // instance's image map. Index is i - 4, so slot 0x10 is uris[0].
    Uri[] uris = new Uri[4];
    for (int i = 4; i <= 7; i++)
    {
      int code = (1 << i);
      uris[i - 4] = Uri.fromFile(getImagePathFile(getImageName(code, workOrderID)));
    }
    return  uris;
  }

  /**
   * @return The ArrayList who contains all the image's URI.
   * */
  public ArrayList<Uri> getDataSet()
  {
    // Only files that exist are added, in slot order, so the list holds 0 to 4 URIs.
    ArrayList<Uri> dataSet = new ArrayList<>(4);
    File file;
    //Check all the images are exist or not.
    for (int i = 4; i <= 7; i++)
    {
      int code = (1 << i);
      file = getImageFile(code);
      if(file.exists())
      {
        dataSet.add(Uri.fromFile(file));
      }
    }
    return dataSet;
  }

  public void sendEmail(InstallSummary summary){
    sendEmail(false,summary);
  }

  /**
   * Send installation details to a email app either allowing the user to select the specific app or default email app
   */
  public void sendEmail(boolean editable, InstallSummary summary)
  {
    // The JSON and HTML files are written separately. A failure in one only leaves that attachment
    // out of the email.
    Uri fileUriJSON = null;
    Uri fileUriHTML = null;
    FileLogger fileLogger = new FileLogger();
    try {
      cleanInstallationSummaryJSON();
      String jsonOutput = summary.getJsonFormat().toString();
      JSONObject jsonObject = new JSONObject(jsonOutput);
      // A VLAN of -1 is sent as the text "read-error" instead of the number.
      if (summary.getManagementVLAN() == -1){
        jsonObject.remove("Mgmt VLAN");
        jsonObject.put("Mgmt VLAN","read-error");
      }
      if (summary.getDataVLAN() == -1){
        jsonObject.remove("Data VLAN");
        jsonObject.put("Data VLAN","read-error");
      }
      // The shared file leaves out passwords and keys, as the HTML summary does.
      jsonObject.remove("PPPoE Password");
      jsonObject.remove("AAA Password");
      jsonObject.remove("PSK");
      jsonObject.remove("PSK 256");
      fileUriJSON = fileLogger.writeDataInFile(jsonObject.toString(),"InstallSummaryJson.txt");
    }
    catch (IOException e){
      InstallerLog.e(TAG,e);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      // Any old file is deleted before the new summary is written.
      cleanInstallationSummaryHTML();
      fileUriHTML = fileLogger.writeDataInFile(summary.getHTMLFormat(),"InstallSummaryHtml.html");
    }
    catch (IOException e){
      InstallerLog.e(TAG,e);
    }
    //Email addresses (TO).
    String[] TO = {};

    //Intent use to invoke e-mail apps.
    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

    //Set content type.
    emailIntent.setType("text/plain");

    //Put email information.
    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
    /**
     * It will check for customer information if customer information is present then it will create a subject using customer information
     * otherwise it will not use.
     */
    if (summary.isAutomated() || summary.isEditable()) {
      // Automated or editable summaries carry the customer id in the subject. They add the
      // customer name only when it is present.
      if (TextUtils.isEmpty(summary.getCustomerName())) {
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Installation Summary - " + summary.getCustomerId() + " - " + summary.getMac());
      } else {
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Installation Summary - " + summary.getCustomerId() + " - " + summary.getCustomerName() + " - " + summary.getMac());
      }
    } else
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Installation Summary - " + summary.getMac());

    emailIntent.putExtra(Intent.EXTRA_TEXT, summary.getReadableFormat());


    //Get ready all image's URI.
    ArrayList<Uri> dataSet = getDataSet();
    // Attachments are the existing images, then the JSON file, then the HTML file.
    if(fileUriJSON != null)
      dataSet.add(fileUriJSON);

    if(fileUriHTML != null)
      dataSet.add(fileUriHTML);

    //Put it in mail intent.
    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, dataSet);

    //Check intent is handled by any app installed in user device.
    if (emailIntent.resolveActivity(mActivity.getPackageManager()) != null)
    {
      // Started only if some app can handle the send. Otherwise a snackbar is shown.
      mActivity.startActivity(emailIntent);
    }
    else
    {
      mActivity.showSnackbar("No Sharing Client Found.");
    }
  }

  /**
   * Onboarding variant: same images, with no JSON or HTML files. The subject and body come from
   * the device.
   */
  public void sendEmail(ClaimedDevice device)
  {
    //Email addresses (TO).
    String[] TO = {};

    //Intent use to invoke e-mail apps.
    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

    //Set content type.
    emailIntent.setType("text/plain");

    //Put email information.
    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.onboard_summary) + " - " + device.getMac());
    emailIntent.putExtra(Intent.EXTRA_TEXT, device.toReadable());
    //Get ready all image's URI.
    ArrayList<Uri> dataSet = getDataSet();

    //Put it in mail intent.
    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, dataSet);

    //Check intent is handled by any app installed in user device.
    if (emailIntent.resolveActivity(mActivity.getPackageManager()) != null)
    {
      mActivity.startActivity(emailIntent);
    }
    else
    {
      mActivity.showSnackbar("No Sharing Client Found.");
    }
  }
}
