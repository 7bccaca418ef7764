/*
 * Binds task records from a list of ListItem into RecyclerView rows, each row a horizontally
 * swipeable ViewPager pane stretched to the screen width. onCreateViewHolder inflates the pane and
 * caches its views in a ViewHolder. onBindViewHolder colours the row by minutes left and formats
 * deadline and time left through restoretimefmt. It also wires the title tap to DetailTaskActivity
 * and the forward, done and dump buttons to TaskManager. A list of swipe states, parallel to the
 * items and indexed by adapter position, remembers which pager page each row shows, so a recycled
 * view returns to that page on rebind.
 */
package com.elvara.kronosmanager;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder>
{

    Context mContext;
    ArrayList<ListItem> mListItems;
    Activity mactivity;

    /**
     * Holds one entry per item, indexed by adapter position; the constructor fills it once,
     * setting every entry to primary content, for as many items as the list holds at that moment.
     */
    private List<SwipedState> mItemSwipedStates;


    public ListAdapter(Context context, ArrayList<ListItem> listItems, Activity activity)
    {
        mContext = context;
        mListItems = listItems;
        mactivity = activity;
        mItemSwipedStates = new ArrayList<>();
        for (int i = 0; i < listItems.size(); i++) {
            mItemSwipedStates.add(i, SwipedState.SHOWING_PRIMARY_CONTENT);
        }
    }

    /**
     * The ordinals double as ViewPager page indexes, 0 for primary and 1 for secondary, so the
     * constant order must match the page order.
     */
    private enum SwipedState {
        SHOWING_PRIMARY_CONTENT,
        SHOWING_SECONDARY_CONTENT
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.taskpane, viewGroup, false);
        // The pager pages come from ViewPagerAdapter; which page the user lands on is stored per
        // item in mItemSwipedStates during binding.
        ViewPagerAdapter adapter = new ViewPagerAdapter();

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;

        // Sets the row to the device's full pixel width from the system display metrics, whatever
        // the parent's width, and requestLayout applies the change.
        v.getLayoutParams().width = screenWidth;
        v.requestLayout();

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Minutes left pick the colour of both the indicator and the options panel. The bands are
        // 0–30 hot_red, 31–60 light_red, 61–120 hot_yellow, 121–180 light_yellow, 181–300
        // cool_green, 301–420 supercool_green, below 0 negative and above 420 default_blue; for
        // example, 45 fails the first test and lands in light_red. Only the bands above 120 set
        // the three button images; the others leave whatever images the view already shows.
        int time_left = mListItems.get(position).mtimeleft;
        if(time_left <=30 && time_left >= 0)
        {
            holder.color_ind.setBackgroundResource(R.color.hot_red);
            holder.ll.setBackgroundResource(R.color.hot_red);
        }
        else if(time_left <= 60 && time_left > 30)
        {
            holder.color_ind.setBackgroundResource(R.color.light_red);
            holder.ll.setBackgroundResource(R.color.light_red);
        }

        else if(time_left <=120 && time_left>60)
        {
            holder.color_ind.setBackgroundResource(R.color.hot_yellow);
            holder.ll.setBackgroundResource(R.color.hot_yellow);
        }
        else if(time_left <=180 && time_left>120)
        {
            holder.color_ind.setBackgroundResource(R.color.light_yellow);
            holder.ll.setBackgroundResource(R.color.light_yellow);
            holder.imv_forward.setImageResource(R.drawable.ic_forward);
            holder.imv_done.setImageResource(R.drawable.ic_done);
            holder.imv_dump.setImageResource(R.drawable.ic_dump);
        }
        else if(time_left <=300 && time_left>180)
        {
            holder.color_ind.setBackgroundResource(R.color.cool_green);
            holder.ll.setBackgroundResource(R.color.cool_green);
            holder.imv_forward.setImageResource(R.drawable.ic_forward);
            holder.imv_done.setImageResource(R.drawable.ic_done);
            holder.imv_dump.setImageResource(R.drawable.ic_dump);
        }
        else if(time_left <=420 && time_left>300)
        {
            holder.color_ind.setBackgroundResource(R.color.supercool_green);
            holder.ll.setBackgroundResource(R.color.supercool_green);
            holder.imv_forward.setImageResource(R.drawable.ic_forward);
            holder.imv_done.setImageResource(R.drawable.ic_done);
            holder.imv_dump.setImageResource(R.drawable.ic_dump);
        }
        else if(time_left < 0 )
        {
            holder.color_ind.setBackgroundResource(R.color.negative);
            holder.ll.setBackgroundResource(R.color.negative);
        }
        else
        {
            holder.color_ind.setBackgroundResource(R.color.default_blue);
            holder.ll.setBackgroundResource(R.color.default_blue);
            holder.imv_forward.setImageResource(R.drawable.ic_forward);
            holder.imv_done.setImageResource(R.drawable.ic_done);
            holder.imv_dump.setImageResource(R.drawable.ic_dump);
        }
        // restoretimefmt turns minutes into unpadded "h:m" text, for example 125 becomes "2:5".
        // Parsing that with HH:mm and formatting it again pads it, so the deadline reads "02:05
        // AM" (AM/PM per default locale) and the time left reads "02:05". If a parse throws, the
        // catch leaves the unpadded text in place.
        String convdeadline = restoretimefmt(mListItems.get(position).mdeadline);
        String convttimeleft = restoretimefmt(mListItems.get(position).mtimeleft);
        try
        {
            DateFormat f1 = new SimpleDateFormat("HH:mm");
            Date d = f1.parse(convdeadline);

            DateFormat f2 = new SimpleDateFormat("hh:mm a");
            convdeadline = f2.format(d).toString();

            d = f1.parse(convttimeleft);

            DateFormat f21 = new SimpleDateFormat("HH:mm");
            convttimeleft = f21.format(d).toString();

        } catch (ParseException e) {
        }

        holder.ttitle.setText(mListItems.get(position).mTitle);
        holder.tdeadline.setText(convdeadline);
        holder.ttimeleft.setText(convttimeleft + " hrs left");
        holder.tpriority.setText(mListItems.get(position).mpriority + "");
        // Tapping the row opens DetailTaskActivity with the item's id under "TaskId". NEW_TASK is
        // set because the intent starts from mContext, which need not be an Activity. From
        // Lollipop on, the title view animates as the shared element named "tasktitle", using
        // mactivity.
        holder.rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(mContext,DetailTaskActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("TaskId",mListItems.get(position).mtid);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    mContext.startActivity(in, ActivityOptions.makeSceneTransitionAnimation(mactivity, holder.shared_elements_view, "tasktitle").toBundle());
                } else{
                    mContext.startActivity(in);
                }
            }
        });
        // One TaskManager per bind serves all three buttons, and each handler reads the item at
        // the position given to this bind.
        final TaskManager tm = new TaskManager();
        // Finds the same view as holder.imv_forward, looked up by id from the row root.
        ImageView btn_forward = (ImageView)holder.mView.findViewById(R.id.btn_forward);
        btn_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.task_forward(mListItems.get(position).mtid,mListItems.get(position).mTitle,mListItems.get(position).mtrepeat,mContext);
            }
        });

        ImageView btn_done = (ImageView)holder.mView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.task_done(mListItems.get(position).mtid,mListItems.get(position).mTitle,mContext);
            }
        });

        ImageView btn_dump = (ImageView)holder.mView.findViewById(R.id.btn_dump);
        btn_dump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.task_dump(mListItems.get(position).mtid,mListItems.get(position).mTitle,mContext);
            }
        });
        // Set the ViewPager item to match the state stored within our view model.
        final ViewPager viewPager = (ViewPager) holder.mView;
        // The cast requires the inflated row root itself to be the ViewPager. The stored state's
        // ordinal is the page to show, so a recycled row reopens on the page this item was left
        // on.
        viewPager.setCurrentItem(mItemSwipedStates.get(position).ordinal());

        // Add a page change listener, updating the view model with the latest state as
        // the user swipes left and right.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Define the initial page position as zero.
            int previousPagePosition = 0;

            @Override
            public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
                // Only update the page position when it changes
                if (pagePosition != previousPagePosition) {
                    // pagePosition is the index of the first visible page, so a state is recorded
                    // only when that index changes; indexes other than 0 and 1 change nothing.
                    switch (pagePosition) {
                        case 0:
                            // Primary content is shown.
                            mItemSwipedStates.set(position, SwipedState.SHOWING_PRIMARY_CONTENT);
                            break;

                        case 1:
                            // Secondary content is shown.
                            mItemSwipedStates.set(position, SwipedState.SHOWING_SECONDARY_CONTENT);
                            break;

                        default:
                            break;
                    }
                    previousPagePosition = pagePosition;
                }
            }

            @Override
            public void onPageSelected(int pagePosition) {
                // Do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });
    }
    @Override
    public long getItemId(int position)
    {
        // Every item reports id 0.
        return 0;
    }

    /**
     * Caches the row's views once per inflated pane so that binding does not look them up again;
     * shared_elements_view is the title view, used as the transition's shared element.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public View mView;
        TextView ttitle;
        TextView tdeadline;
        TextView ttimeleft;
        TextView tpriority;
        TextView color_ind;
        TextView valuetv;
        ImageView imv_forward;
        ImageView imv_done;
        ImageView imv_dump;
        public View shared_elements_view;
        RelativeLayout rl;
        LinearLayout ll;


        public ViewHolder(View v) {
            super(v);
            mView = v;
            ttitle = (TextView)v.findViewById(R.id.task_title);
            tdeadline = (TextView)v.findViewById(R.id.task_deadline);
            ttimeleft = (TextView)v.findViewById(R.id.time_left);
            tpriority = (TextView)v.findViewById(R.id.priority);
            color_ind = (TextView)v.findViewById(R.id.color_indicator);
            valuetv = (TextView)v.findViewById(R.id.dev_Value);
            imv_forward = (ImageView)v.findViewById(R.id.btn_forward);
            imv_done =(ImageView)v.findViewById(R.id.btn_done);
            imv_dump = (ImageView)v.findViewById(R.id.btn_dump);
            shared_elements_view = v.findViewById(R.id.task_title);
            rl = (RelativeLayout)v.findViewById(R.id.taskpane_rl);
            ll = (LinearLayout)v.findViewById(R.id.taskpane_options);


        }
    }

    @Override
    public int getItemCount()
    {
        return mListItems.size();
    }



    /**
     * Splits minutes into hours and minutes with truncating division, so for negative input both
     * parts are zero or negative. For example, -90 gives hrs -1 and mins -30, printed "- 1:30";
     * -30 gives "- 0:30"; and 125 gives "2:5". Neither part is zero-padded.
     */
    private String restoretimefmt(int mins)
    {
        int hrs = mins/60;
        mins = mins%60;
        String time;
        if(mins<0 || hrs<0)
        {
            mins = Math.abs(mins);
            hrs = Math.abs(hrs);
            time = "- "+hrs +":"+mins;
        }
        else
            time = hrs +":" + mins;
        return time;
    }

}
