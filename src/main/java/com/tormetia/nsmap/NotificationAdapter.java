/*
 * Binds a list of Notification_item objects to card rows inflated from all_in_one_list.
 * ViewHolderClass looks up each row's views once. onBindViewHolder copies an item's fields into
 * them and loads its picture, trying the cache first and then the network. It also sets a card
 * click that, for type 2, calls back into the hosting context, which then has to be a Leave
 * activity. The list is kept by reference, so its size and contents always come from the owner's
 * current list.
 */
package com.tormetia.nsmap;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolderClass> {
    /**
     * Assigned directly, not copied. getItemCount and binding read the caller's live list.
     */
    private List<Notification_item> notification_items;
    /**
     * Used for Picasso loads and cast to Leave when a type-2 card is clicked.
     */
    private Context context;

    public  NotificationAdapter (List<Notification_item> notification_items, Context context){
        this.notification_items = notification_items;
        this.context = context;
    }


    @Override
    public ViewHolderClass onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_in_one_list,parent,false);
        ViewHolderClass viewHolderClass = new ViewHolderClass(v);
        return viewHolderClass;
    }

    @Override
    public void onBindViewHolder(ViewHolderClass holder, int position) {
        // Declared final so the anonymous Picasso callback and click listener can read this item.
        final Notification_item notification_item = notification_items.get(position);

        holder.titleView.setText(notification_item.getTitle());
        holder.subTitleView.setText(notification_item.getSubTitle());
        holder.description.setText(notification_item.getDescription());
        holder.dateView.setText(notification_item.getDate());
        holder.monthView.setText(notification_item.getMonth());
        holder.ratingBar.setRating(notification_item.getRating());
        // Makes the rating bar display-only, so users cannot change the rating by touching it.
        holder.ratingBar.setIsIndicator(true);
        // A null picture URL hides the whole photo container instead of showing an empty image; a
        // reused row shows it again, loading, for a picture.
        if(notification_item.getDisplayPicUrl()!=null)
        { holder.photoContainer.setVisibility(View.VISIBLE);
            // The spinner stays visible until one of the callbacks below hides it.
            holder.progressBar.setVisibility(View.VISIBLE);
            // The 320x180 centre-cropped load first tries the cache only. If that misses, onError
            // repeats it from the network.
            Picasso.with(context).load(notification_item.getDisplayPicUrl()).networkPolicy(NetworkPolicy.OFFLINE).resize(320, 180)
                .centerCrop().into(holder.dpView, new Callback() {
            @Override
            public void onSuccess() {
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // The spinner is hidden as soon as the network load starts, not when it finishes.
                Picasso.with(context).load(notification_item.getDisplayPicUrl()).resize(320,180)
                        .centerCrop().into(holder.dpView);
                holder.progressBar.setVisibility(View.GONE);
            }
        });}
        else
        {
            holder.photoContainer.setVisibility(View.GONE);
        }
        // A new listener is set on every bind, so a reused card always acts for the item it
        // currently shows.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userId = notification_item.getEmployeeId();
                String adminId = notification_item.getAdminId();
                //Type 2 opens the leave date list of the employee
                switch(notification_item.getType()){

                    // This is the only case, so the missing break has no effect. Any other type,
                    // including 1, makes the click do nothing.
                    case 2:{
                        loadListOfDates(userId);
                    }
                }
            }
        });
    }

    /**
     * Shows the given rating value as a long toast.
     */
    private void saveRating(float v) {
        Toast.makeText(context, String.valueOf(v), Toast.LENGTH_LONG).show();
    }

    @Override
    public int getItemCount() {
        return notification_items.size();
    }

    /**
     * Receives the employee id passed in from the click handler. If the context is not a Leave
     * instance, the cast throws ClassCastException.
     */
    private void loadListOfDates(String time){
        ((Leave)context).loadDateListStatus(time);
    }

    public class ViewHolderClass extends RecyclerView.ViewHolder{
        public TextView titleView;
        public TextView subTitleView;
        public TextView description;
        public TextView dateView;
        public TextView monthView;
        public ImageView dpView;
        public RatingBar ratingBar;
        public CardView cardView;
        public ConstraintLayout photoContainer;
        public ProgressBar progressBar;

        /**
         * Looks up the views once per inflated row, so onBindViewHolder only sets values on them.
         */
        public ViewHolderClass(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.aio_title);
            subTitleView = (TextView) itemView.findViewById(R.id.aio_subtitle);
            description = (TextView) itemView.findViewById(R.id.aio_description);
            dateView = (TextView) itemView.findViewById(R.id.aio_date);
            monthView = (TextView) itemView.findViewById(R.id.aio_month);
            dpView = (ImageView) itemView.findViewById(R.id.aio_display);
            ratingBar = (RatingBar) itemView.findViewById(R.id.aio_ratingBar);
            cardView = (CardView) itemView.findViewById(R.id.aio_cardview);
            photoContainer = (ConstraintLayout) itemView.findViewById(R.id.aio_photo_container);
            progressBar = (ProgressBar) itemView.findViewById(R.id.aio_progress);
        }
    }
}
