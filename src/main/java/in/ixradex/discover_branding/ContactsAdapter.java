/*
 * Binds a list of ContactsList entries to contact_list_item rows. Each row shows the name, the
 * number, and either a circular photo decoded from Base64 text or a tinted circle holding the
 * name's first letter. Rows are recycled through itemHolder tags. Visibility of the buttons box
 * and the check and edit buttons, their click listeners and the circle color are applied only when
 * a row is first inflated, so the setters affect rows inflated after they are called. Each bind
 * tags both buttons with that row's contact, and a checked contact tints its row.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<ContactsList> {

    Context context;
    /**
     * Fallback index into mColors for changeCircleColor; it grows by one per inflated row and
     * wraps to 0 once it reaches the array length.
     */
    int count = 0;
    int Res;
    /**
     * The same list handed to the super constructor; getCount and getView read it directly, so
     * edits to it appear after notifyDataSetChanged.
     */
    ArrayList<ContactsList> contactLists;

    LayoutInflater inflater;

    public ContactsAdapter(Context cntx, int resource, ArrayList<ContactsList> list) {
        super(cntx, resource, list);

        this.context = cntx;
        this.Res = resource;
        this.contactLists = list;
        inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Read only while a new row is inflated, so call this before the list first draws; rows
     * already created keep the earlier setting.
     */
    void setButtonsBoxVisible(Boolean visible)
    {
        buttonsBoxVisibility = visible;
    }

    Boolean isButtonsBoxVisible()
    {
        return buttonsBoxVisibility;
    }

    /**
     * The listener is attached only when a row is inflated and only if it is non-null, so null
     * means those buttons get no listener.
     */
    void setCheckButtonListener(View.OnClickListener listener)
    {
        this.checkButtonListener = listener;
    }

    View.OnClickListener getCheckButtonListener()
    {
        return checkButtonListener;
    }

    boolean isCheckButtonVisible()
    {
        return checkButtonVisible;
    }

    void setCheckButtonVisible(Boolean visible)
    {
        this.checkButtonVisible = visible;
    }

    void setEditButtonListener(View.OnClickListener listener){
        this.editButtonListener = listener;
    }

    View.OnClickListener getEditButtonListener(){
        return editButtonListener;
    }

    boolean isEditButtonVisible(){
        return editButtonVisible;
    }

    void setEditButtonVisible(Boolean visible){
        this.editButtonVisible = visible;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        super.setNotifyOnChange(notifyOnChange);
    }

    /**
     * Counted from contactLists, the list also held by the super class.
     */
    @Override
    public int getCount() {
        return contactLists.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Forty colors; changeCircleColor picks two of them by index to build the letter circle's
     * filter.
     */
    String[] mColors = {
            "#d34a4a",
            "#ad401f",
            "#915911",
            "#917510",
            "#64660e",
            "#50660d",
            "#285b10",
            "#105b30",
            "#105b45",
            "#105b59",
            "#104f5b",
            "#103f5b",
            "#10295b",
            "#2f1377",
            "#461377",
            "#571377",
            "#641377",
            "#771373",
            "#771362",
            "#77134e",
            "#77133e",
            "#77132d",
            "#771322",
            "#7f3333",
            "#2f5449",
            "#2f4b54",
            "#2f3354",
            "#4a2f54",
            "#542f47",
            "#382a33",
            "#233a37",
            "#FF5722",
            "#795548",
            "#9E9E9E",
            "#BF360C",
            "#3E2723",
            "#212121",
            "#DD2C00",
            "#607D8B",
            "#263238"
    };

    private Boolean buttonsBoxVisibility = false;
    private Boolean checkButtonVisible = false;
    private View.OnClickListener checkButtonListener = null;
    private Boolean editButtonVisible = false;
    private View.OnClickListener editButtonListener = null;

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ContactsAdapter.itemHolder holder;

        // A null view means no row is available for reuse, so the layout is inflated and its child
        // views are looked up once and kept in a holder.
        if (view == null) {

            view = inflater.inflate(R.layout.contact_list_item, null);

            holder = new ContactsAdapter.itemHolder();

            holder.ivImage = view.findViewById(R.id.ivContactListItemImage);
            holder.ivCheckButton = view.findViewById(R.id.ivContactListItemCheckButton);
            holder.ivEditButton = view.findViewById(R.id.ivContactListItemEditButton);
            holder.tvImage = view.findViewById(R.id.tvContactListItemImage);
            holder.name = view.findViewById(R.id.tvContactListItemName);
            holder.number = view.findViewById(R.id.tvContactListItemNumber);
            holder.row = view.findViewById(R.id.llContactCustomRow);
            holder.buttonsBox = view.findViewById(R.id.llContactListItemButtonsBox);

            if(!isButtonsBoxVisible())
            {
                holder.buttonsBox.setVisibility(View.GONE);
            } else {
                holder.buttonsBox.setVisibility(View.VISIBLE);
            }

            if(!isCheckButtonVisible())
            {
                holder.ivCheckButton.setVisibility(View.GONE);
            } else {
                holder.ivCheckButton.setVisibility(View.VISIBLE);
            }

            if(getCheckButtonListener() != null)
            {
                holder.ivCheckButton.setOnClickListener(getCheckButtonListener());
            }

            if(!isEditButtonVisible())
            {
                holder.ivEditButton.setVisibility(View.GONE);
            } else {
                holder.ivEditButton.setVisibility(View.VISIBLE);
            }

            if(getEditButtonListener() != null)
            {
                holder.ivEditButton.setOnClickListener(getEditButtonListener());
            }

            // The circle color is chosen once per inflated row, so a reused row keeps its color
            // when it later shows another contact.
            changeCircleColor(holder.tvImage);

            view.setTag(holder);
        } else {
            // Reused row: the holder stored with setTag saves the findViewById lookups.
            holder = (ContactsAdapter.itemHolder) view.getTag();
        }
        // Any exception while binding is printed, and the row is returned with whatever was set
        // before the failure.
        try {

            ContactsList contactsList = contactLists.get(position);

            // Both buttons carry the contact, so a shared listener can read it back with getTag on
            // the clicked view.
            holder.ivCheckButton.setTag(contactsList);
            holder.ivEditButton.setTag(contactsList);

            // Checked rows get blue at alpha 100 of 255. Others are reset to the transparent white
            // color, which a reused row needs to lose an earlier highlight.
            if(contactsList.isChecked()){
                holder.row.setBackgroundColor( Color.argb(100, 66, 131, 244));
            } else {
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.colorTransparentWhite));
            }

            holder.name.setText(contactsList.getName());
            holder.number.setText(contactsList.getNumber());

            // Start from the letter circle with no letter, so a failure below does not show the
            // previous contact's image or letter.
            holder.tvImage.setText("");
            holder.ivImage.setVisibility(View.GONE);
            holder.tvImage.setVisibility(View.VISIBLE);

            // A null or empty name throws here. Name, number, tags and background are already
            // set.
            holder.tvImage.setText(contactsList.getName().substring(0, 1));

            if (contactsList.getImage() != null) {

                // Base64.decode rejects bad text with an exception. If the bytes are not an image,
                // decodeByteArray gives null and getWidth throws. Either way the catch leaves the
                // letter circle showing.
                byte[] decodedBitmapArray = Base64.decode(contactsList.getImage(), Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBitmapArray, 0, decodedBitmapArray.length);
                // The last two arguments come from the bitmap width with integer division: a 300
                // px wide image gives (300 / 3) * 100 = 10000 and 300 / 2 = 150.
                DS_SHAPES shapes = new DS_SHAPES(context, decodedBitmap, true, Color.argb(100, 15, 15, 15), (decodedBitmap.getWidth() / 3) * 100, (decodedBitmap.getWidth() / 2));
                holder.ivImage.setImageBitmap(shapes.getCircleBitmap());

                holder.ivImage.setVisibility(View.VISIBLE);
                holder.tvImage.setVisibility(View.GONE);

            } else {
                holder.ivImage.setVisibility(View.GONE);
                holder.tvImage.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;

    }


    /**
     * Sets a tinted circle drawable as the view's background. The LightingColorFilter multiplies
     * by the mColors entry at index cR, taken from mCons.getRandom(0, 39), and adds the entry at
     * the cycling index count.
     */
    private void changeCircleColor(View view) {

        try {

            // Wrap before use so count stays within the 40 entries; after the 40th row it starts
            // again at 0.
            if (count >= mColors.length) {
                count = 0;
            }

            Drawable shape = context.getResources().getDrawable(R.drawable.circle_shape_colored);
            int cR = mCons.getRandom(0, 39);

            shape.setColorFilter(new LightingColorFilter(Color.parseColor(mColors[cR]), Color.parseColor(mColors[count])));
            view.setBackgroundDrawable(shape);

            count++;

        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(context, e + "", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Holds one row's child views so reused rows skip findViewById.
     */
    static class itemHolder {

        ImageView ivImage;
        ImageView ivCheckButton;
        ImageView ivEditButton;

        TextView tvImage;
        TextView name;
        TextView number;

        LinearLayout row;
        LinearLayout buttonsBox;
    }

}
