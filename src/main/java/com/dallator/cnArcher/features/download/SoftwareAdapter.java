/*
 * Shows a RecyclerView list of firmware images with their download state. Each row has an action
 * button whose meaning depends on status (download, cancel, delete) and a star that marks one
 * downloaded version as preferred, stored in PrefManager under a key chosen by SMType. When an SM
 * code is given, the rows act as pickers that report the chosen image through DownloadInterface.
 * Download events arriving by URL (progress, complete, error, cancel, and the list of running
 * URLs) update the matching item and refresh the list. The update methods cast items to
 * MultiSoftImage for ePMP and to SingleSoftwareImage otherwise, so the list contents must match
 * smType.
 */
package com.dallator.cnArcher.features.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.ComparableVersion;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;

public class SoftwareAdapter extends RecyclerView.Adapter<SoftwareAdapter.Holder> {

    private static final String TAG = SoftwareAdapter.class.getSimpleName();

    private DownloadInterface callback;

    private ArrayList<BaseSoftwareImage> list;
    /**
     * True only when an SM code was passed; it switches rows from download controls to selection.
     */
    private final boolean selectionMode;
    private final String smCode;
    private final SMType smType;
    /**
     * Parsed form of the stored preferred version; null when none is stored or after it is
     * cleared, which turns off all stars.
     */
    private ComparableVersion prefVersion;

    private Context ctx;

    SoftwareAdapter(Context ctx, DownloadInterface callback, ArrayList<BaseSoftwareImage> list, String smCode, SMType smType) {
        this.ctx = ctx;
        this.callback = callback;
        this.list = list;
        this.selectionMode = !TextUtils.isEmpty(smCode);
        this.smCode = smCode;
        this.smType = smType;

        String pref;
        if (smType == SMType.ePMP) {
            pref = PrefManager.getInstance().getString("PREF_VERSION_ePMP");
        } else {
            pref = PrefManager.getInstance().getString("PREF_VERSION_PMP");
        }
        if (!TextUtils.isEmpty(pref)) {
            prefVersion = new ComparableVersion(pref);
        }

        // Checks each item's files on disk before the first bind, so rows show real status right
        // away.
        initDownloadStatus();
    }

    void initDownloadStatus() {
        for (BaseSoftwareImage entry : list) {
            entry.initDownloadStatus();
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_img_download, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final BaseSoftwareImage item = list.get(position);
        holder.txtName.setText(item.getDisplayName());

        // The star is filled only when versions compare equal as ComparableVersion, not when the
        // strings are identical.
        if (prefVersion != null && prefVersion.compareTo(item.getComparableVersion()) == 0) {
            holder.imgFav.setImageResource(R.drawable.ic_star);
        } else {
            holder.imgFav.setImageResource(R.drawable.ic_star_border);
        }

        // The final else covers DOWNLOADED and any status other than the first two, showing the
        // size and a delete button.
        if (item.getDownloadStatus() == DownloadStatus.NOT_DOWNLOADED) {
            holder.txtStatus.setText(R.string.not_downloaded);
            holder.progressBar.setVisibility(View.GONE);
            holder.imgAction.setImageResource(R.drawable.ic_download);
            ImageViewCompat.setImageTintList(holder.imgAction, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.green_dark)));
        } else if (item.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
            holder.txtStatus.setText(ctx.getString(R.string.downloading, item.getDownloadProgress()));
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(item.getDownloadProgress());
            holder.imgAction.setImageResource(R.drawable.ic_cancel);
            ImageViewCompat.setImageTintList(holder.imgAction, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.color_red)));
        } else {
            holder.txtStatus.setText(ctx.getString(R.string.downloaded, item.getSizeMB()));
            holder.progressBar.setVisibility(View.GONE);
            holder.imgAction.setImageResource(R.drawable.ic_bin);
            ImageViewCompat.setImageTintList(holder.imgAction, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.color_red)));
        }

        // Hides the action button and replaces the Holder's click listener, so tapping the row
        // selects the image instead.
        if (selectionMode) {
            holder.imgAction.setVisibility(View.GONE);
            holder.root.setOnClickListener(v -> callback.onImageSelected(item));

            // A multi-variant image without a variant matching smCode is greyed out, and tapping
            // it shows an alert instead of selecting it. The white background is set again because
            // recycled rows may still be grey.
            if (item instanceof MultiSoftImage) {
                if ((((MultiSoftImage) item).getImgByVariant(smCode) == null)) {
                    Log.v(TAG, smCode + " not supported by " + item.getVersion());
                    // set background to gray
                    holder.root.setBackgroundResource(R.color.darker_gray);
                    holder.root.setOnClickListener(v -> DialogUtil.alert(v.getContext(), R.string.sorry, R.string.err_model_not_supported));
                } else {
                    holder.root.setBackgroundResource(R.color.white);
                    holder.root.setOnClickListener(v -> callback.onImageSelected(item));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View root;
        private TextView txtName, txtStatus;
        private ImageView imgAction;
        private ProgressBar progressBar;
        private ImageView imgFav;

        Holder(View root) {
            super(root);
            this.root = root;
            txtName = (TextView) root.findViewById(R.id.txtName);
            txtStatus = (TextView) root.findViewById(R.id.txtStatus);
            imgAction = (ImageView) root.findViewById(R.id.btnAction);
            progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
            imgFav = (ImageView) root.findViewById(R.id.imgFav);

            // The row, the action button and the star share one handler that dispatches on the
            // clicked view's id.
            this.root.setOnClickListener(this);
            imgAction.setOnClickListener(this);
            imgFav.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // -1 is RecyclerView.NO_POSITION, which is returned when the holder is no longer bound
            // to an item, so list.get would fail.
            if (getAdapterPosition() == -1) {
                InstallerLog.e(TAG, "Error: getAdapterPosition() == -1");
                return;
            }
            final BaseSoftwareImage item = list.get(getAdapterPosition());
            int id = v.getId();
            if (id == R.id.btnAction) {
                switch (item.getDownloadStatus()) {
                    case DOWNLOADING:
                        InstallerLog.d(TAG, "cancel clicked for: " + item.getDisplayName());

                        // Only asks for confirmation and calls cancelDownload; the row keeps
                        // DOWNLOADING until onCancelled arrives.
                        DialogUtil.alert(ctx, item.getDisplayName(), ctx.getString(R.string.msg_cancel_download), "Yes", "No", (dialog, which) -> callback.cancelDownload(item));

                        break;

                    // Marks the item DOWNLOADING at 0 right away, so the cancel button shows
                    // before the first progress event arrives.
                    case NOT_DOWNLOADED:
                        callback.startDownload(item);
                        item.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        item.setDownloadProgress(0);
                        notifyDataSetChanged();
                        break;

                    case DOWNLOADED:
                        // After the user confirms, the files are deleted. If the deleted version
                        // was the preferred one, the stored preference and prefVersion are cleared
                        // so the star does not point at a missing image.
                        DialogUtil.alert(ctx, item.getDisplayName(), ctx.getString(R.string.msg_delete_img), "Yes", "No", (dialog, which) -> {
                            int del = item.deleteImage();
                            if (del > 0) {
                                if (prefVersion != null && item.getComparableVersion().compareTo(prefVersion) == 0) {
                                    String pref = smType == SMType.PMP ? "PREF_VERSION_PMP" : "PREF_VERSION_ePMP";
                                    PrefManager.getInstance().putString(pref, "");
                                    prefVersion = null;
                                }
                                notifyDataSetChanged();
                            } else {
                                InstallerLog.e(TAG, "Unable to delete file");
                                Toast.makeText(ctx, "Unable to delete file", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            } else if (id == R.id.imgFav) {
                String pref;
                if (smType == SMType.ePMP) {
                    pref = "PREF_VERSION_ePMP";
                } else {
                    pref = "PREF_VERSION_PMP";
                }
                if (prefVersion != null && prefVersion.compareTo(item.getComparableVersion()) == 0) {
                    prefVersion = null;
                    PrefManager.getInstance().putString(pref, "");
                    Toast.makeText(ctx, ctx.getString(R.string.no_pref_version, smType), Toast.LENGTH_SHORT).show();
                } else {
                    if (item.getDownloadStatus() != DownloadStatus.DOWNLOADED) {
                        Toast.makeText(ctx, ctx.getString(R.string.err_download_first), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prefVersion = item.getComparableVersion();
                    PrefManager.getInstance().putString(pref, item.getVersion());
                    Toast.makeText(ctx, ctx.getString(R.string.set_pref_version, smType, item.getVersion()), Toast.LENGTH_SHORT).show();
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Lets the caller find out whether any row is still in progress, for example before leaving
     * the screen.
     */
    boolean isDownloading() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores DOWNLOADING for items whose URLs are already running, such as after the screen is
     * recreated; progress is left for onProgress to fill in. Each URL marks at most one item: the
     * plain break for a single image and the labelled continue for a multi image both move on to
     * the next URL.
     */
    void updateDownloadingURLs(List<String> downloadingURLs) {

        InstallerLog.i(TAG, "Downloading URLs: " + downloadingURLs.size());

        urls:
        for (String url : downloadingURLs) {

            for (BaseSoftwareImage baseSoftwareImage : list) {

                if (baseSoftwareImage instanceof SingleSoftwareImage) {
                    SingleSoftwareImage image = (SingleSoftwareImage) baseSoftwareImage;
                    if (url.equals(image.getUrl())) {
                        image.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        break;
                    }

                } else if (baseSoftwareImage instanceof MultiSoftImage) {
                    List<String> URLs = ((MultiSoftImage) baseSoftwareImage).getAllURLs();
                    for (String s : URLs) {
                        if (s.equals(url)) {
                            baseSoftwareImage.setDownloadStatus(DownloadStatus.DOWNLOADING);
                            continue urls;
                        }
                    }
                }
            }
        }
    }

    /**
     * For ePMP, only the finished Img is set to 100, and the item becomes DOWNLOADED once the mean
     * reaches 100. With two files at 100 and 40, the mean is 70 and the item stays DOWNLOADING.
     * Only the first matching Img in the list is updated.
     */
    void onComplete(String url) {
        if (smType != SMType.ePMP) {
            for (BaseSoftwareImage baseSoftwareImage : list) {
                SingleSoftwareImage image = (SingleSoftwareImage) baseSoftwareImage;
                if (image.getUrl().equals(url)) {
                    image.setDownloadProgress(100);
                    image.setDownloadStatus(DownloadStatus.DOWNLOADED);
                    notifyDataSetChanged();
                    break;
                }
            }
        } else {
            for (BaseSoftwareImage baseSoftwareImage : list) {
                MultiSoftImage s = (MultiSoftImage) baseSoftwareImage;
                List<Img> imgs = s.getDataSet();

                for (Img img : imgs) {

                    if (img.url.equals(url)) {
                        img.progress = 100;
                        if (s.getDownloadProgress() == 100) {
                            s.setDownloadStatus(DownloadStatus.DOWNLOADED);
                        }
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * For ePMP, progress is stored per file and the row shows the mean. Progress of 60 on one of
     * two files, with the other at 0, displays 30.
     */
    void onProgress(String url, int progress) {
        if (smType != SMType.ePMP) {
            for (BaseSoftwareImage baseSoftwareImage : list) {
                SingleSoftwareImage image = (SingleSoftwareImage) baseSoftwareImage;
                if (image.getUrl().equals(url)) {
                    image.setDownloadStatus(DownloadStatus.DOWNLOADING);
                    image.setDownloadProgress(progress);
                    notifyDataSetChanged();
                    break;
                }
            }
        } else {
            for (BaseSoftwareImage baseSoftwareImage : list) {
                MultiSoftImage s = (MultiSoftImage) baseSoftwareImage;
                List<Img> imgs = s.getDataSet();

                for (Img img : imgs) {

                    if (img.url.equals(url)) {
                        s.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        img.progress = progress;
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * For ePMP, only the failing file's progress is reset, but the whole item becomes
     * NOT_DOWNLOADED; the other files keep their progress values.
     */
    void onError(String url) {
        if (smType != SMType.ePMP) {
            for (BaseSoftwareImage baseSoftwareImage : list) {
                SingleSoftwareImage image = (SingleSoftwareImage) baseSoftwareImage;
                if (image.getUrl().equals(url)) {
                    image.setDownloadProgress(0);
                    image.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                    notifyDataSetChanged();
                    break;
                }
            }
        } else {
            for (BaseSoftwareImage baseSoftwareImage : list) {
                MultiSoftImage s = (MultiSoftImage) baseSoftwareImage;
                List<Img> imgs = s.getDataSet();

                for (Img img : imgs) {

                    if (img.url.equals(url)) {
                        img.progress = 0;
                        s.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * For ePMP, only an item currently DOWNLOADING is matched, and deleteImage removes all of that
     * item's files that exist, including ones already completed. For other types, only status and
     * progress are reset and files are not touched.
     */
    void onCancelled(String url) {
        for (BaseSoftwareImage item : list) {
            if (smType == SMType.ePMP) {
                if (((MultiSoftImage) item).getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                    for (String s : ((MultiSoftImage) item).getAllURLs()) {
                        if (url.equals(s)) {
                            item.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                            item.setDownloadProgress(0);
                            ((MultiSoftImage) item).deleteImage();
                            notifyDataSetChanged();
                            return;
                        }
                    }
                }
            } else {
                if (((SingleSoftwareImage) item).getUrl().equals(url)) {
                    item.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                    item.setDownloadProgress(0);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
