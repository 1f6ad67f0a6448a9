/*
 * A RecyclerView adapter for a ViewPager2 that inflates one layout per page and leaves the views
 * to its callers. PrepareViews runs once for each created holder, and SetItemData runs on each
 * bind with the item passed as Object. In random mode, a bind shows a random item instead of the
 * one at that position.
 */
package in.ixradex.discover_branding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;
import java.util.Random;

public class MyPagerAdapter extends RecyclerView.Adapter<MyPagerAdapter.MyViewHolder> {

    List<?> listItems;
    PrepareViews prepareViews;
    int resource;
    SetItemData setItemData;
    ViewPager2 viewPager2;


    public boolean isRandom() {
        return random;
    }

    public void setRandom(boolean random) {
        this.random = random;
    }

    boolean random=false;

    interface PrepareViews {
        void prepare(View view);
    }

    public MyPagerAdapter(List<?> listItems, PrepareViews prepareViews, int resource, ViewPager2 viewPager2, SetItemData setItemData) {
        this.listItems = listItems;
        this.prepareViews = prepareViews;
        this.resource = resource;
        this.viewPager2 = viewPager2;
        this.setItemData = setItemData;
    }

    interface SetItemData{
        void set(View view, Object item);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(resource,parent,false),prepareViews);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // In random mode, each bind picks any index in the list size, so items can repeat and a
        // page can show a different item when it is rebound.
        holder.setData(setItemData,listItems.get(isRandom() ? new Random().nextInt(getItemCount()): position));
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        View view;

        public MyViewHolder(View itemView, PrepareViews prepareViews) {
            super(itemView);
            this.view = itemView;
            // Runs in the holder's constructor, so it happens once per inflated view, not on each
            // bind.
            prepareViews.prepare(view);
        }

        void setData(SetItemData itemData, Object item){
            itemData.set(view,item);
        }
    }

}
