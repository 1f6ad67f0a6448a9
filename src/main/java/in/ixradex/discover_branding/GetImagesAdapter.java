/*
 * Binds a list of getImagesList items into rows that each show a caption, an optional image loaded
 * with Picasso, a download button and a progress bar. getView reuses recycled rows through a
 * ListHolder kept in the view tag. It tags every clickable child with the row position, then picks
 * whether the button or the spinner shows from each item's downloading and downloaded flags plus
 * the adapter-wide downloadVisible switch. One download listener and one category listener serve
 * all rows, so they should be set before the list draws and must read the position back from the
 * clicked view's tag.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GetImagesAdapter extends ArrayAdapter<getImagesList> {
    private static final String TAG = "DS_GET_IMG_ADA";
    Context context;
    int layoutRes;
    ArrayList<getImagesList> ListItems;
    LayoutInflater inflater;
    /**
     * Adapter-wide switch: while false, no row shows a download button, whatever its item state.
     */
    boolean downloadVisible=false;
    public boolean isDownloadVisible() {
        return downloadVisible;
    }

    public void setDownloadVisible(boolean downloadVisible) {
        this.downloadVisible = downloadVisible;
    }
    /**
     * Each listener is shared by every row; handlers tell rows apart by the Integer position tag
     * set in getView.
     */
    View.OnClickListener downloadListener,categoryListener;

    public View.OnClickListener getDownloadListener() {
        return downloadListener;
    }

    public void setDownloadListener(View.OnClickListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public View.OnClickListener getCategoryListener() {
        return categoryListener;
    }

    public void setCategoryListener(View.OnClickListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    public GetImagesAdapter(Context context, int layoutRes, ArrayList<getImagesList> ListItems) {
        super(context, layoutRes, ListItems);
        this.context=context;
        this.layoutRes=layoutRes;
        this.ListItems=ListItems;
        // The inflater is fetched once here and reused for every newly inflated row.
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ListHolder holder=null;
        // A row is inflated only when the list has no recycled view to hand back; otherwise the
        // holder stored in the tag saves repeated findViewById lookups.
        if(convertView==null){
            convertView=inflater.inflate(layoutRes,null);
            holder=new ListHolder();
            holder.categoryItem = convertView.findViewById(R.id.llGetImagesCategoryItem);
            holder.iv= convertView.findViewById(R.id.ivGetImagesRowImage);
            holder.tv= convertView.findViewById(R.id.tvGetImagesRowText);
            holder.btnDownload = convertView.findViewById(R.id.btnGetImagesDownload);
            holder.progress = convertView.findViewById(R.id.pbGetImagesDownload);
            convertView.setTag(holder);
        }
        else{
            holder =(ListHolder) convertView.getTag();
        }
        getImagesList obj=ListItems.get(position);
        holder.tv.setText(ListItems.get(position).getGetGetImagesText());
        // Tags are reset on every bind because a recycled row moves to a new position, and shared
        // listeners read the position from the clicked view's tag.
        holder.categoryItem.setTag(position);
        holder.iv.setTag(position);
        holder.progress.setTag(position);
        holder.tv.setTag(position);
        holder.btnDownload.setTag(position);
        holder.btnDownload.setOnClickListener(downloadListener);

        // With no category listener set, the container, image and text keep whatever listener they
        // already had.
        if(getCategoryListener()!=null){
            holder.categoryItem.setOnClickListener(getCategoryListener());
            holder.iv.setOnClickListener(getCategoryListener());
            holder.tv.setOnClickListener(getCategoryListener());
        }

        // Example: downloading but not yet downloaded shows the spinner; downloading and
        // downloaded hides both; while downloading, the button is always hidden.
        if(ListItems.get(position).isDownloading()){
            if(!ListItems.get(position).isDownloaded()){
                holder.progress.setVisibility(View.VISIBLE);
            }else {
                holder.progress.setVisibility(View.GONE);
            }
            holder.btnDownload.setVisibility(View.GONE);
        }
        else {
            // When not downloading, the spinner is hidden and the button shows only if
            // downloadVisible is true and the item is not yet downloaded.
            holder.progress.setVisibility(View.GONE);
            if(isDownloadVisible()){
                if(ListItems.get(position).isDownloaded()){
                    holder.btnDownload.setVisibility(View.GONE);
                }else {
                    holder.btnDownload.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.btnDownload.setVisibility(View.GONE);
            }
        }
        try {
            // A null, empty or literal "null" image string hides the image with INVISIBLE, which
            // keeps its space in the layout.
            if(ListItems.get(position).getGetImagesImage()==null || ListItems.get(position).getGetImagesImage().isEmpty()|| ListItems.get(position).getGetImagesImage().equals("null")){
                holder.iv.setVisibility(View.INVISIBLE);
            }else {
                holder.iv.setVisibility(View.VISIBLE);

                // Picasso fetches the image off the main thread and sets it on the view once it
                // arrives.
                Picasso.get().load(ListItems.get(position).getGetImagesImage()).into(holder.iv);

            }
        }
        catch (Exception e){
            // Any exception while choosing or loading the image is only logged, and the row is
            // still returned.
            Log.w(TAG, "getView: ICON NOT FOUND" );
            e.printStackTrace();
        }
        return convertView;
    }

    static class ListHolder{
        LinearLayout categoryItem;
        ImageView iv;
        TextView tv;
        Button btnDownload;
        ProgressBar progress;

    }
}
