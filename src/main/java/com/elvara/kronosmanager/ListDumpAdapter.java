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

/**
 * Our adapter's job is to convert a data point at a specific index in a data set and bind it to
 * our ViewHolder. It also needs to create ViewHolders when there aren't enough to represent the
 * data set.
 *
 * You'll notice that we have to structure our class as such:
 *
 *      public class <Name>Adapter extends RecyclerView.Adapter<<Name>Adapter.<Name>ViewHolder>
 *
 * This is because a RecyclerView must take in (or be given) an adapter that knows how to connect
 * the ViewHolder class specific to that adapter. As you might expect, the order of the
 * generic parameters is reversed.
 */
class ListDumpAdapter extends RecyclerView.Adapter<ListDumpAdapter.ViewHolder> {

    /**
     * Item data; each position also indexes mItemSwipedStates, so the two lists must stay the same
     * length.
     */
    ArrayList<ListDump> mListDump;
    Context mContext;
    Activity mactivity;

    private static enum SwipedState {
        SHOWING_PRIMARY_CONTENT,
        SHOWING_SECONDARY_CONTENT
    }

    private List<ListDumpAdapter.SwipedState> mItemSwipedStates;

    public ListDumpAdapter(Context context, ArrayList<ListDump> listDump, Activity activity) {
        mContext = context;
        mListDump = listDump;
        mactivity = activity;
        mItemSwipedStates = new ArrayList<>();

        // Every row starts on its first page.
        for(int i=0;i<listDump.size();i++)
        {
            mItemSwipedStates.add(i, SwipedState.SHOWING_PRIMARY_CONTENT);
        }
    }

    /**
     * All adapters must override a ViewHolder creation method. This is kind of the point.
     * We can inflate our custom layout in this function!
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dumppane,viewGroup,false);
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        // Each row spans the full screen width so that each ViewPager page fills the row.
        v.getLayoutParams().width = width;

        v.requestLayout();
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * This is used to bind data to our ViewHolder's views. In this method, we'll update the
     * contents of our ViewHolder's views based on the item in our data set at position index.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String convdeadline = restoretimefmt(mListDump.get(position).mdeadline);
        String tdate = mListDump.get(position).mdate;
        holder.ll.setBackgroundResource(R.color.hot_yellow);
        // A negative deadline ("- 2:5") fails the first parse and skips the date conversion too;
        // both fields then keep their unconverted text.
        try
        {
            DateFormat f1 = new SimpleDateFormat("HH:mm"); //HH for hour of the day (0 - 23)
            Date d = f1.parse(convdeadline);
            DateFormat f2 = new SimpleDateFormat("hh:mm a");
            convdeadline = f2.format(d).toString();

            // For example, "05/03" becomes "05 Mar", with the month name taken from the default
            // locale.
            DateFormat f3 = new SimpleDateFormat("dd/MM");
            Date td = f3.parse(tdate);
            DateFormat f4 = new SimpleDateFormat("dd MMM");
            tdate = f4.format(td);
        }
        catch(ParseException e)
        {
        }
        holder.ttitle.setText(mListDump.get(position).mTitle);
        holder.tdeadline.setText(convdeadline);
        holder.tpriority.setText(""+mListDump.get(position).mpriority);
        holder.tcomingupdate.setText(tdate);

        holder.rl.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {

                Intent in = new Intent(mContext,ComingUpDetailActivity.class);
                // Needed because mContext may not be an Activity.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // position is the value captured at bind time, not the holder's current position.
                in.putExtra("TaskId",mListDump.get(position).mtid);
                // Shared-element transitions exist only from API 21; the title view is paired
                // under the name "tasktitle".
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                {
                    mContext.startActivity(in,
                            ActivityOptions
                                    .makeSceneTransitionAnimation(mactivity, holder.shared_elements_view,"tasktitle").toBundle());
                }
                else
                {
                    mContext.startActivity(in);
                }
            }
        });

        final TaskManager tm = new TaskManager();

        ((ImageView)holder.mView.findViewById(R.id.btn_edit)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                tm.task_edit(mListDump.get(position).mtid,mContext);
            }
        });

        ((ImageView)holder.mView.findViewById(R.id.btn_now)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                tm.task_now(mListDump.get(position).mtid, mListDump.get(position).mTitle,mContext);
            }
        });

        ((ImageView)holder.mView.findViewById(R.id.btn_remove)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                tm.task_remove(mListDump.get(position).mtid, mListDump.get(position).mTitle,mContext);
            }
        });

        // Holders are recycled, so the saved page for this position must be restored on every
        // bind.
        switch (mItemSwipedStates.get(position)) {
            case SHOWING_PRIMARY_CONTENT:
                ((ViewPager) holder.mView).setCurrentItem(0);
                break;
            case SHOWING_SECONDARY_CONTENT:
                ((ViewPager) holder.mView).setCurrentItem(1);
                break;
        }



        // Now we need to detect which page of the ViewPager the user is viewing when
        // they scroll in onPageScrolled()
        ((ViewPager) holder.mView).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // A new listener is set on every bind, so this always restarts at 0.
            int previousPagePosition = 0;

            @Override
            public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
                // pagePosition is the leftmost visible page, so it changes as soon as a drag
                // crosses pages.
                if (pagePosition != previousPagePosition) {
                    switch (pagePosition) {
                        case 0:
                            mItemSwipedStates.set(position, SwipedState.SHOWING_PRIMARY_CONTENT);
                            break;
                        case 1:
                            mItemSwipedStates.set(position, SwipedState.SHOWING_SECONDARY_CONTENT);
                            break;
                    }

                    previousPagePosition = pagePosition;
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * This method simply returns the number of items to display. It is used behind the scenes
     * to help layout our Views and for animations.
     */
    @Override
    public int getItemCount() {
        return mListDump.size();
    }

    /**
     * Java division truncates toward zero, so hr and min share the sign of time: -30 gives hr 0,
     * min -30, formatted "- 0:30".
     */
    private String restoretimefmt(int time)
    {
        String fmttime = " ";
        int hr = time / 60;
        int min = time % 60;

        if (min >= 0 && hr >= 0)
        {
            fmttime = hr + ":" + min;
        }
        else
        {
            min = Math.abs(min);
            hr = Math.abs(hr);
            fmttime = "- " + hr + ":" + min;
        }

        return fmttime;
    }



    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView ttitle;
        public TextView tdeadline;
        public TextView tpriority;
        public TextView tcomingupdate;
        public View shared_elements_view;
        public RelativeLayout rl;
        public LinearLayout ll;
        public View mView;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mView = itemView;
            ttitle = (TextView) itemView.findViewById(R.id.task_title);
            tdeadline = (TextView) itemView.findViewById(R.id.task_deadline);
            tpriority = (TextView) itemView.findViewById(R.id.priority);
            tcomingupdate = (TextView) itemView.findViewById(R.id.sched_date);
            // The same view as ttitle, used as the shared transition element.
            shared_elements_view = itemView.findViewById(R.id.task_title);
            rl = (RelativeLayout) itemView.findViewById(R.id.taskpane_rl);
            ll = (LinearLayout) itemView.findViewById(R.id.taskpane_options);
        }

    }
}
