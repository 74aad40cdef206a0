/*
 * Maps InstallationImages rows, each tying an image name and an integer image code to a work
 * order, to and from InstallationImage objects through toModelItem and toContentValues. Readers
 * select by WorkOrderId, ordered by ImageCode descending, and return either a list or a map
 * holding one image per code. deleteByWorkOrderId reads that list before removing rows, because
 * the names of the files it deletes from the image directory come from those rows. Updates and
 * single deletes find the row by _id, taken from the model's dbID.
 */
package com.dallator.cnArcher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallator.cnArcher.base.db.sqlHelper.SQLColumn;
import com.dallator.cnArcher.base.db.sqlHelper.SqlType;
import com.dallator.cnArcher.base.db.table.DbTable;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.features.installsummary.InstallationImage;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class InstallationImagesTable extends DbTable<InstallationImage>
{

    /**
     * Appended to a column name this gives a bound equality test such as "WorkOrderId = ? ", with
     * the value passed in the selection argument array instead of the SQL text.
     */
    private static final String ARG = " = ? ";

    public InstallationImagesTable()
    {
        super("InstallationImages");
    }

    @Override
    protected void registerColumns()
    {
        // _id comes from autoincrement when toContentValues leaves it out, and the other three
        // columns reject NULL, so an image whose name is null is refused by the database.
        addColumn(SQLColumn.newColumnBuilder("_id", SqlType.INTEGER).setPrimaryKey(true).setAutoIncrement(true).build());
        addColumn(SQLColumn.newColumnBuilder("WorkOrderId", SqlType.INTEGER).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("ImageCode", SqlType.INTEGER).setNotNull(true).build());
        addColumn(SQLColumn.newColumnBuilder("ImageName", SqlType.TEXT).setNotNull(true).build());
    }

    @Override
    public InstallationImage toModelItem(Cursor cursor)
    {
        InstallationImage installationImage = new InstallationImage();
        installationImage.setDbID(cursor.getInt(cursor.getColumnIndex("_id")));
        installationImage.setWorkOrderID(cursor.getInt(cursor.getColumnIndex("WorkOrderId")));
        installationImage.setImageCode(cursor.getInt(cursor.getColumnIndex("ImageCode")));
        installationImage.setImageName(cursor.getString(cursor.getColumnIndex("ImageName")));
        return installationImage;
    }

    @Override
    public ContentValues toContentValues(InstallationImage installationImage)
    {
        ContentValues values = new ContentValues();
        // Only a positive dbID is written, so a new model with dbID 0 gets its key from the
        // autoincrement column instead of forcing _id 0.
        if (installationImage.getDbID() > 0)
        {
            values.put("_id", installationImage.getDbID());
        }
        values.put("WorkOrderId", installationImage.getWorkOrderID());
        values.put("ImageCode", installationImage.getImageCode());
        values.put("ImageName", installationImage.getImageName());
        return values;
    }

    public List<InstallationImage> getImageListForWorkOrder(int workOrderID)
    {
        // The int work order id becomes a string argument, and rows come back highest ImageCode
        // first before DbUtil turns the cursor into models through this table.
        return DbUtil.getListAndCloseCursor(query("WorkOrderId" + ARG, new String[]{workOrderID + ""}, "ImageCode" + " desc "), this);
    }

    public HashMap<Integer, InstallationImage> getImageMapForWorkOrder(int workOrderID)
    {
        HashMap<Integer, InstallationImage> resultMap = new HashMap<>();
        StringBuilder sb = new StringBuilder("Fetching Images for Work Order :: " + workOrderID);
        // The selection and order are the same as in getImageListForWorkOrder, so rows sharing a
        // code arrive together; for codes 5, 5, 2 the map holds the first code-5 row and the
        // code-2 row.
        Cursor cursor = query("WorkOrderId" + ARG, new String[]{workOrderID + ""}, "ImageCode" + " desc ");
        try
        {
            // A null or empty cursor skips the loop and yields an empty map, and the finally block
            // closes the cursor even if converting a row throws.
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    InstallationImage installationImage = toModelItem(cursor);
                    // keep only the first (highest) entry per image code
                    if (!resultMap.containsKey(installationImage.getImageCode()))
                    {
                        resultMap.put(installationImage.getImageCode(), installationImage);
                        sb.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t " + installationImage.toString());
                    }
                } while (cursor.moveToNext());
            }
        } finally
        {
            DbUtil.close(cursor);
        }
        InstallerLog.d(TAG, sb.toString());
        return resultMap;
    }

    public int renameImageFile(InstallationImage image)
    {
        // Writes every column from toContentValues to the row whose _id equals the image's dbID,
        // so the model must already carry its database key.
        return update(image, "_id" + ARG, new String[]{String.valueOf(image.getDbID())});
    }

    public int deleteImageFile(InstallationImage image)
    {
        return delete(getUri(), "_id" + ARG, new String[]{
                String.valueOf(image.getDbID())
        });
    }

    public int deleteByWorkOrderId(int workOrderId)
    {
        List<InstallationImage> installationImages = getImageListForWorkOrder(workOrderId);
        if (installationImages.size() > 0)
        {
            File photoDir = Utility.getImageDirectory();
            for (InstallationImage installationImage : installationImages)
            {
                try
                {
                    // The path is the image directory, the stored name and ".png"; for the name
                    // abc this gives <dir>/abc.png, and a file that does not exist is skipped.
                    File file = new File(photoDir + File.separator + installationImage.getImageName() + ".png");
                    if (file.exists())
                    {
                        file.delete();
                    }
                } catch (Exception ex)
                {
                    // Because the catch is per file, one failing image is logged while the loop
                    // and the row delete below still run.
                    InstallerLog.e(TAG, ex);
                }
            }
        }
        // Rows go only after the files, and the method returns what the inherited delete returns,
        // whether or not any file was found.
        return delete("WorkOrderId" + "=?", new String[]{
                String.valueOf(workOrderId)
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only logs the versions; this table's schema is not changed on upgrade.
        InstallerLog.i(TAG, "onUpgrade: " + oldVersion + "  to " + newVersion);
    }
}
