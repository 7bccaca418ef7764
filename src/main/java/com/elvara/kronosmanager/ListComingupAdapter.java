/*
 * Binds upcoming tasks from a list of ListComingup into swipeable, screen-wide RecyclerView rows.
 * onCreateViewHolder inflates a ViewPager pane and caches its views. onBindViewHolder fills title,
 * priority and the formatted deadline and date, and wires the row tap to ComingUpDetailActivity
 * and the edit, now and remove buttons to TaskManager. A per-position list of swipe states
 * restores which pager page a row shows when its view is recycled.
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

class ListComingupAdapter extends RecyclerView.Adapter<ListComingupAdapter.ViewHolder>
{

    Context mContext;
    ArrayList<ListComingup> mListComingup;
    Activity mactivity;
    /**
     * Runs parallel to mListComingup and is indexed by adapter position; the constructor starts
     * every entry as primary content.
     */
    private List<SwipedState> mItemSwipedStates;

    /**
     * The ordinals serve as ViewPager page indexes, 0 for primary and 1 for secondary.
     */
    private enum SwipedState
    {
        SHOWING_PRIMARY_CONTENT,
        SHOWING_SECONDARY_CONTENT
    }


    public ListComingupAdapter(Context context, ArrayList<ListComingup> listComingup, Activity activity)
    {
        mContext = context;
        mListComingup = listComingup;
        mactivity = activity;

        mItemSwipedStates = new ArrayList<>();
        for (int i = 0; i < listComingup.size(); i++) {
            mItemSwipedStates.add(i, SwipedState.SHOWING_PRIMARY_CONTENT);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cominguppane, viewGroup, false);

        ViewPagerAdapter adapter = new ViewPagerAdapter();

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPager);
         viewPager.setAdapter(adapter);

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;

        // Sets the pane to the device's full pixel width from the system display metrics, so each
        // row spans the screen whatever the parent's width.
        v.getLayoutParams().width = screenWidth;
        v.requestLayout();


        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The deadline minutes become unpadded "h:m" text, for example 605 becomes "10:5", which
        // is parsed with HH:mm and formatted as "10:05 AM" (AM/PM per default locale). The stored
        // date is read as day/month, so "05/03" becomes "05 Mar". Both steps share one try block,
        // so a failed deadline parse also leaves the date string unformatted.
        String deadlinefmt = restoretimefmt(mListComingup.get(position).mdeadline);
        String dfmt = mListComingup.get(position).mdate;

        // Every upcoming row gets the same options-panel colour, with no time-based banding.
        holder.ll.setBackgroundResource(R.color.hot_yellow);
        try
        {
            DateFormat f1 = new SimpleDateFormat("HH:mm");
            Date d = f1.parse(deadlinefmt);

            DateFormat f2 = new SimpleDateFormat("hh:mm a");
            deadlinefmt = f2.format(d).toString();

            DateFormat f3 = new SimpleDateFormat("dd/MM");
            Date td = f3.parse(dfmt);

            DateFormat f4 = new SimpleDateFormat("dd MMM");
            dfmt = f4.format(td);
        }
        catch (ParseException e)
        {
        }
        holder.ttitle.setText(mListComingup.get(position).mTitle);
        holder.tdeadline.setText(deadlinefmt);
        holder.tpriority.setText(mListComingup.get(position).mpriority + "");
        holder.tcomingupdate.setText(dfmt);
        // Tapping the row opens ComingUpDetailActivity with the item's id under "TaskId". NEW_TASK
        // allows the start from a non-Activity context, and from Lollipop on the title animates as
        // the shared element "tasktitle".
        holder.rl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                Intent in = new Intent(mContext,ComingUpDetailActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("TaskId",mListComingup.get(position).mtid);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    mContext.startActivity(in, ActivityOptions.makeSceneTransitionAnimation(mactivity, holder.shared_elements_view, "tasktitle").toBundle());
                } else{
                    mContext.startActivity(in);
                }
            }
        });
        // One TaskManager per bind is shared by the edit, now and remove handlers; each passes the
        // item's id, and now and remove also pass its title.
        final TaskManager tm = new TaskManager();

        ImageView btn_edit = (ImageView)holder.mView.findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.task_edit(mListComingup.get(position).mtid,mContext);
            }
        });

        ImageView btn_now = (ImageView)holder.mView.findViewById(R.id.btn_now);
        btn_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.task_now(mListComingup.get(position).mtid,mListComingup.get(position).mTitle,mContext);
            }
        });

        ImageView btn_remove = (ImageView)holder.mView.findViewById(R.id.btn_remove);
        btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.task_remove(mListComingup.get(position).mtid,mListComingup.get(position).mTitle,mContext);
            }
        });

        // Set the ViewPager item to match the state stored within our view model.
        final ViewPager viewPager = (ViewPager) holder.mView;
        // The cast requires the inflated root to be the ViewPager itself. The stored ordinal
        // selects the page, returning a recycled row to this item's last page.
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
                    // Records page 0 or 1 for this position whenever the first visible page index
                    // changes; other indexes change nothing.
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
     * Holds the pane's views, looked up once at creation; shared_elements_view is the same view as
     * ttitle.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public View mView;
        public TextView ttitle;
        public TextView tdeadline;
        public TextView tpriority;
        public TextView tcomingupdate;
        public View shared_elements_view;
        public RelativeLayout rl;
        public LinearLayout ll;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            ttitle = (TextView)v.findViewById(R.id.task_title);
            tdeadline = (TextView)v.findViewById(R.id.task_deadline);
            tpriority = (TextView)v.findViewById(R.id.priority);
            tcomingupdate = (TextView)v.findViewById(R.id.sched_date);
            shared_elements_view = v.findViewById(R.id.task_title);
            rl = (RelativeLayout)v.findViewById(R.id.taskpane_rl);
            ll = (LinearLayout)v.findViewById(R.id.taskpane_options);
        }
    }
    @Override
    public int getItemCount()
    {
       return mListComingup.size();
    }

    /**
     * Truncating division keeps both parts at or below zero for negative input, so -75 gives hrs
     * -1 and mins -15, printed "- 1:15". Positive input such as 605 gives "10:5", unpadded.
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
