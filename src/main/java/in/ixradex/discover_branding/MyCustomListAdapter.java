/*
 * ArrayAdapter that draws FormResponse items in a custom row and leaves any other item type to the
 * default ArrayAdapter view. Each custom row shows the ID, the first key/value pair of the
 * response JSON and the creation time, with alternating backgrounds.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomListAdapter<T> extends ArrayAdapter<T>{

    private static final String TAG = "DS_CSTM_ADAPTR";
    Context context;
    LayoutInflater inflater;
    int Resource;

    String arrayDataFor = null;
    ArrayList<T> arrayList;
    ArrayList<FormResponse> formResponses;
    public MyCustomListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<T> arrayList) {
        super(context, resource, arrayList);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.Resource = resource;
        this.arrayList = arrayList;
    }

    public String getArrayDataFor() {
        return arrayDataFor;
    }

    public void setArrayDataFor(String arrayDataFor) {
        this.arrayDataFor = arrayDataFor;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Only the first element decides the type, so the list is assumed to hold one type.
        // getView is called only when the list has items, so get(0) does not run on an empty list.
        if(arrayList.get(0) instanceof FormResponse){
            return getFormResponseView(position, convertView, parent);
        }
        return super.getView(position, convertView, parent);
    }
    private View getFormResponseView(int position, @Nullable View convertView, @NonNull ViewGroup parent){

        FormResponsesHolder formResponsesHolder = null;
        // View-holder pattern: a new row inflates once and caches its TextViews in the tag, and a
        // recycled row reuses them.
        if(convertView == null){
            convertView = inflater.inflate(Resource, null);
            formResponsesHolder = new FormResponsesHolder();
            formResponsesHolder.tvID = convertView.findViewById(R.id.tvFormResponseID);
            formResponsesHolder.tvData = convertView.findViewById(R.id.tvFormResponseData);
            formResponsesHolder.tvDateTime = convertView.findViewById(R.id.tvFormResponseDateTime);
            convertView.setTag(formResponsesHolder);
        }else {
            formResponsesHolder = (FormResponsesHolder) convertView.getTag();
        }

        FormResponse formResponse = (FormResponse) arrayList.get(position);
        formResponsesHolder.tvID.setText(String.valueOf(formResponse.getId()));
        Date date = new Date();
        // getCreateAt is taken as epoch milliseconds and shown in the device's time zone as
        // hours:minutes, then day/month/year.
        date.setTime(formResponse.getCreateAt());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");

        // A null response becomes an empty object, which leaves the data text as "".
        JSONObject dataJson = formResponse.getResponse() != null ? formResponse.getResponse() : new JSONObject();
        Iterator<String> jsonKeys = dataJson.keys();
        String formattedData = "";
        // only the first key/value pair is shown
        while (jsonKeys.hasNext()){
            String key = jsonKeys.next();
            try {
                // With a key "colour" and value "red" the text is "colour:red"; if getString
                // throws, the text stays "".
                formattedData = key +":"+ dataJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }
        formResponsesHolder.tvData.setText(formattedData);
        formResponsesHolder.tvDateTime.setText(sdf.format(date));
        // Positions 0, 2, 4 get light grey and odd positions transparent; both cases set the
        // colour because a recycled row keeps its previous background.
        if(position %2 == 0)
            convertView.setBackgroundColor(Color.parseColor("#f0f0f0"));
        else
            convertView.setBackgroundColor(Color.TRANSPARENT);
        return convertView;

    }
    static class FormResponsesHolder{
        TextView tvID, tvData, tvDateTime;
    }
}
