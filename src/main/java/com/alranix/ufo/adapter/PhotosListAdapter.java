/*
 * Backs a grid of photo and video files: each cell shows a rounded thumbnail that Universal Image
 * Loader loads asynchronously, plus a delete icon that passes the cell's File to the callback
 * given at construction. Cell size comes from the screen dimensions read once in the constructor,
 * and setData swaps the whole list.
 */
package com.alranix.ufo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alranix.cars.iveco_cam.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;

public class PhotosListAdapter extends BaseAdapter{

    private static class ViewHolder{
        public ImageView ivPhoto;
        public ImageView ivDelete;
    }

    public static interface PhotosDeleteCallback{
        public void onFileDelete(File f);
    }

    Context mContext;
    List<File> mPhotos;
    PhotosDeleteCallback mDeleteCallback;

    //ImageLoader
    ImageLoader mImageLoader = ImageLoader.getInstance();
    int mScreenWidth;
    int mScreenHeight;
    /**
     * The app drawable shows while loading and for empty URIs; the later delayBeforeLoading(200)
     * overrides the earlier 260, and RGB_565 uses two bytes per pixel to save memory.
     */
    DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.app)
            .delayBeforeLoading(260)
            .displayer(new RoundedBitmapDisplayer(15))
            .cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.app)
            .delayBeforeLoading(200)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    public PhotosListAdapter(Context ctx, List<File> photo, PhotosDeleteCallback callback){
        this.mContext = ctx;
        this.mPhotos = photo;
        this.mDeleteCallback = callback;
        mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
    }

    public void setData(List<File> photo){
        this.mPhotos = photo;
        // Invalidated rather than changed, so the list view treats the old data as gone.
        notifyDataSetInvalidated();
    }
    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        final File f = mPhotos.get(position);

        if (convertView == null){
            viewHolder =  new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.picadapter,null);
            // Scales a 200x200 cell from a 960x640 reference screen, multiplying first to keep
            // precision: 1920x1080 gives 1920*200/960=400 wide and 1080*200/640=337 high.
            convertView.setLayoutParams(new AbsListView.LayoutParams(mScreenWidth*200/960, mScreenHeight * 200/640));
            viewHolder.ivPhoto = (ImageView)convertView.findViewById(R.id.iv_pic_gridivew);
            viewHolder.ivDelete = (ImageView)convertView.findViewById(R.id.iv_delete_icon_gridview);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
            String path = Uri.fromFile(f).toString();
              // Video cells load the image at the same path with .png; replace changes every
              // ".mp4" in the URI, not only the extension.
              if (path.contains(".mp4")){
                    path = path.replace(".mp4", ".png");
                }

            // Rebound on every call so a recycled view deletes the file now at its position; the
            // callback must be non-null when clicked.
            viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteCallback.onFileDelete(f);
                }
            });

            mImageLoader.displayImage(path, viewHolder.ivPhoto, mOptions);

        return convertView;
    }
}
