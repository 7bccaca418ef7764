/*
 * Stand-in for MPAndroidChart 3.0.x's LineChart: the chart library is not served and its renderer
 * is not rebuilt. A plain View that keeps the LineData it is given and draws each data set as a
 * plain line in its colour; the look settings are accepted and not used.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    private final Description description = new Description();
    private final XAxis x_axis = new XAxis();
    private final YAxis axis_left = new YAxis();
    private final YAxis axis_right = new YAxis();
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public XAxis getXAxis() {
        return x_axis;
    }

    public YAxis getAxisLeft() {
        return axis_left;
    }

    public YAxis getAxisRight() {
        return axis_right;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;

        // One scale for every set: x from the smallest to the largest x, y from 0 to the largest y.
        float min_x = Float.MAX_VALUE, max_x = -Float.MAX_VALUE, max_y = 0;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                min_x = Math.min(min_x, e.getX());
                max_x = Math.max(max_x, e.getX());
                max_y = Math.max(max_y, e.getY());
            }
        }
        float span_x = max_x > min_x ? max_x - min_x : 1;
        float span_y = max_y > 0 ? max_y : 1;
        float pad = getResources().getDisplayMetrics().density * 8;
        float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = pad + (e.getX() - min_x) / span_x * w;
                float py = pad + h - e.getY() / span_y * h;
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, paint);
        }
    }
}
