/*
 * Binds each stored form to a list row showing an optional circular profile image, the form name,
 * its creation and update times, an online ID and a notification badge. getView inflates a row
 * once and caches its child views in a holder kept as the view tag, so recycled rows skip the
 * lookups. The image comes from the form's profile details JSON, either as inline Base64 or as a
 * file path, and the app logo is shown when no image is available.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class FormBuilderListAdapter extends ArrayAdapter {

    /**
     * Same list handed to the ArrayAdapter superclass; getView reads rows from it by position.
     */
    private List<FormBuilderForm> forms;
    private LayoutInflater inflater;
    private Context context;

     /**
      * The layout id goes only to the superclass; getView always inflates form_builder_list_item
      * itself.
      */
     FormBuilderListAdapter(Context context, int layout, ArrayList<FormBuilderForm> forms) {
        super(context, layout, forms);
        this.context = context;
        this.forms = forms;
        this.inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        FormBuilderListItemHolder holder = null;
        // A null view means no recycled row is available, so a new one is inflated and its
        // children are looked up once.
        if(view == null){
            view = inflater.inflate(R.layout.form_builder_list_item, null);
            holder = new FormBuilderListItemHolder();
            holder.iv = view.findViewById(R.id.ivFormBuilderListItem);
            holder.heading = view.findViewById(R.id.tvFormBuilderListItemHeading);
            holder.time = view.findViewById(R.id.tvFormBuilderListItemTime);
            holder.id = view.findViewById(R.id.tvFormBuilderListItemID);
            holder.updated = view.findViewById(R.id.tvFormBuilderListItemUpdateTime);
            holder.notify = view.findViewById(R.id.tvFormBuilderListItemNotify);
            view.setTag(holder);


        }else{
            holder = (FormBuilderListItemHolder) view.getTag();
        }

        FormBuilderForm form = ((FormBuilderForm)forms.get(position));
        // Reset to the logo first so a recycled row never keeps the previous form's picture when
        // this form has no usable image or decoding fails.
        holder.iv.setImageResource(R.mipmap.ic_logo);
         try{
             if(form.getProfileDetails() != null){
                 // Long values are Base64 image data, short ones are file paths
                 String imgData = form.getProfileDetails().getString("image");
                 Bitmap bitmap;
                 if(imgData.length() > 100){
                     byte[] encodeByte = Base64.decode(imgData,Base64.DEFAULT);
                     bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                 }else{
                     bitmap = BitmapFactory.decodeFile(imgData);
                 }

                 // BitmapFactory returns null when the data cannot be decoded or the file cannot
                 // be read. The image view then shows the logo.
                 if(bitmap != null){
                     // The decoded bitmap is replaced by the one getCircleBitmap returns before it
                     // is shown.
                     DS_SHAPES shapes = new DS_SHAPES(context, bitmap, true,
                             Color.parseColor("#32000000"), 5f,
                             bitmap.getWidth() / 2);
                     bitmap = shapes.getCircleBitmap();
                     holder.iv.setImageBitmap(bitmap);
                 }
             }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.heading.setText(form.getName());

        // One Calendar is reused for both timestamps, which are epoch milliseconds formatted as
        // hour:minute followed by day-month-year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(form.getCreateAt());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        holder.time.setText("Created:\n" + sdf.format(calendar.getTime()));

        calendar.setTimeInMillis(form.getUpdateAt());
        holder.updated.setText("Updated:\n" + sdf.format(calendar.getTime()));
        holder.notify.setText("" + form.getNotify());
        holder.id.setText("ID:" + form.getOnlineID());
        // The badge shows only for a positive count; zero or negative hides it and removes its
        // space from the layout.
        if(form.getNotify() > 0 ){
            holder.notify.setVisibility(View.VISIBLE);
        }else{
            holder.notify.setVisibility(View.GONE);
        }


        return view;
    }


    static class FormBuilderListItemHolder {

         TextView heading;
         ImageView iv;
         TextView time;
         TextView updated;
         public TextView id;
         public TextView notify;
     }
}
