/*
 * Drives the recording screen's level display in two ways. The outer helper holds 60 bar segments,
 * laid out as six rows of ten. After setActivity and then findVuMeterViews bind the segments to
 * the activity's views, setSingleVU shows each segment whose threshold in muRange lies strictly
 * below the current level. The nested PlaceholderFragment hosts a column chart. On each
 * generateDefaultData call it slides a fixed-length list of columns, kept by RecordActivity,
 * forward by one and redraws it within a fixed viewport. The fragment casts its host to
 * RecordActivity, so it must be attached to one.
 */
package io.lanretix.activities.heplers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.lanretix.R;
import io.lanretix.activities.RecordActivity;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

public class RecordActivityHelper {

    //Widgets
    private LinearLayout ll_vu00_0, ll_vu00_1, ll_vu00_2, ll_vu00_3, ll_vu00_4, ll_vu00_5, ll_vu00_6, ll_vu00_7, ll_vu00_8, ll_vu00_9;
    /**
     * Each field name encodes a row 00 to 05 and a segment 0 to 9, and setSingleVU pairs that
     * segment with muRange[row * 10 + segment].
     */
    private LinearLayout ll_vu01_0, ll_vu01_1, ll_vu01_2, ll_vu01_3, ll_vu01_4, ll_vu01_5, ll_vu01_6, ll_vu01_7, ll_vu01_8, ll_vu01_9;
    private LinearLayout ll_vu02_0, ll_vu02_1, ll_vu02_2, ll_vu02_3, ll_vu02_4, ll_vu02_5, ll_vu02_6, ll_vu02_7, ll_vu02_8, ll_vu02_9;
    private LinearLayout ll_vu03_0, ll_vu03_1, ll_vu03_2, ll_vu03_3, ll_vu03_4, ll_vu03_5, ll_vu03_6, ll_vu03_7, ll_vu03_8, ll_vu03_9;
    private LinearLayout ll_vu04_0, ll_vu04_1, ll_vu04_2, ll_vu04_3, ll_vu04_4, ll_vu04_5, ll_vu04_6, ll_vu04_7, ll_vu04_8, ll_vu04_9;
    private LinearLayout ll_vu05_0, ll_vu05_1, ll_vu05_2, ll_vu05_3, ll_vu05_4, ll_vu05_5, ll_vu05_6, ll_vu05_7, ll_vu05_8, ll_vu05_9;

    /**
     * Must be set through setActivity before findVuMeterViews runs, since every view lookup goes
     * through it.
     */
    private RecordActivity recordActivity;


    /**
     * Stores the activity that every view lookup goes through; it has to be called before
     * findVuMeterViews, which dereferences this field.
     */
    public void setActivity(RecordActivity recActivity) {
        this.recordActivity = recActivity;
    }

    /**
     * Looks up the VU meter views of the record activity.
     */
    public void findVuMeterViews() {
        // Needs the activity's content view already set, because findViewById returns null for ids
        // outside the current hierarchy, and a null segment would then fail inside setSingleVU.
        ll_vu00_0 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_0);
        ll_vu00_1 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_1);
        ll_vu00_2 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_2);
        ll_vu00_3 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_3);
        ll_vu00_4 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_4);
        ll_vu00_5 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_5);
        ll_vu00_6 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_6);
        ll_vu00_7 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_7);
        ll_vu00_8 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_8);
        ll_vu00_9 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu00_9);

        // Second row of segments, which setSingleVU pairs with thresholds 10 to 19.
        ll_vu01_0 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_0);
        ll_vu01_1 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_1);
        ll_vu01_2 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_2);
        ll_vu01_3 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_3);
        ll_vu01_4 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_4);
        ll_vu01_5 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_5);
        ll_vu01_6 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_6);
        ll_vu01_7 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_7);
        ll_vu01_8 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_8);
        ll_vu01_9 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu01_9);

        ll_vu02_0 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_0);
        ll_vu02_1 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_1);
        ll_vu02_2 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_2);
        ll_vu02_3 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_3);
        ll_vu02_4 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_4);
        ll_vu02_5 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_5);
        ll_vu02_6 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_6);
        ll_vu02_7 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_7);
        ll_vu02_8 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_8);
        ll_vu02_9 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu02_9);

        // Fourth row, paired with thresholds 30 to 39.
        ll_vu03_0 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_0);
        ll_vu03_1 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_1);
        ll_vu03_2 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_2);
        ll_vu03_3 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_3);
        ll_vu03_4 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_4);
        ll_vu03_5 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_5);
        ll_vu03_6 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_6);
        ll_vu03_7 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_7);
        ll_vu03_8 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_8);
        ll_vu03_9 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu03_9);

        ll_vu04_0 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_0);
        ll_vu04_1 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_1);
        ll_vu04_2 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_2);
        ll_vu04_3 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_3);
        ll_vu04_4 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_4);
        ll_vu04_5 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_5);
        ll_vu04_6 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_6);
        ll_vu04_7 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_7);
        ll_vu04_8 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_8);
        ll_vu04_9 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu04_9);

        // Last row, paired with thresholds 50 to 59.
        ll_vu05_0 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_0);
        ll_vu05_1 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_1);
        ll_vu05_2 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_2);
        ll_vu05_3 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_3);
        ll_vu05_4 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_4);
        ll_vu05_5 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_5);
        ll_vu05_6 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_6);
        ll_vu05_7 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_7);
        ll_vu05_8 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_8);
        ll_vu05_9 = (LinearLayout) recordActivity.findViewById(R.id.ll_vu05_9);
    }

    /**
     * muRange needs at least 60 entries. With fewer, an ArrayIndexOutOfBoundsException is thrown
     * partway through, after the earlier rows have already been updated. A segment is VISIBLE only
     * when vuMeter is strictly greater than its threshold, so an equal value hides it; INVISIBLE
     * keeps the segment's space in the layout. Each threshold is checked on its own. Example: with
     * thresholds 0, 10, 20, 30 and so on, vuMeter 25 shows segments 0, 1 and 2, while vuMeter 20
     * shows only segments 0 and 1.
     */
    public void setSingleVU(int vuMeter, int[] muRange) {

        ll_vu00_0.setVisibility(vuMeter > muRange[0] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_1.setVisibility(vuMeter > muRange[1] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_2.setVisibility(vuMeter > muRange[2] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_3.setVisibility(vuMeter > muRange[3] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_4.setVisibility(vuMeter > muRange[4] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_5.setVisibility(vuMeter > muRange[5] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_6.setVisibility(vuMeter > muRange[6] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_7.setVisibility(vuMeter > muRange[7] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_8.setVisibility(vuMeter > muRange[8] ? View.VISIBLE : View.INVISIBLE);
        ll_vu00_9.setVisibility(vuMeter > muRange[9] ? View.VISIBLE : View.INVISIBLE);

        // Second row reads thresholds 10 to 19, continuing the index run row by row.
        ll_vu01_0.setVisibility(vuMeter > muRange[10] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_1.setVisibility(vuMeter > muRange[11] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_2.setVisibility(vuMeter > muRange[12] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_3.setVisibility(vuMeter > muRange[13] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_4.setVisibility(vuMeter > muRange[14] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_5.setVisibility(vuMeter > muRange[15] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_6.setVisibility(vuMeter > muRange[16] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_7.setVisibility(vuMeter > muRange[17] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_8.setVisibility(vuMeter > muRange[18] ? View.VISIBLE : View.INVISIBLE);
        ll_vu01_9.setVisibility(vuMeter > muRange[19] ? View.VISIBLE : View.INVISIBLE);

        ll_vu02_0.setVisibility(vuMeter > muRange[20] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_1.setVisibility(vuMeter > muRange[21] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_2.setVisibility(vuMeter > muRange[22] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_3.setVisibility(vuMeter > muRange[23] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_4.setVisibility(vuMeter > muRange[24] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_5.setVisibility(vuMeter > muRange[25] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_6.setVisibility(vuMeter > muRange[26] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_7.setVisibility(vuMeter > muRange[27] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_8.setVisibility(vuMeter > muRange[28] ? View.VISIBLE : View.INVISIBLE);
        ll_vu02_9.setVisibility(vuMeter > muRange[29] ? View.VISIBLE : View.INVISIBLE);

        // Fourth row reads thresholds 30 to 39.
        ll_vu03_0.setVisibility(vuMeter > muRange[30] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_1.setVisibility(vuMeter > muRange[31] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_2.setVisibility(vuMeter > muRange[32] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_3.setVisibility(vuMeter > muRange[33] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_4.setVisibility(vuMeter > muRange[34] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_5.setVisibility(vuMeter > muRange[35] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_6.setVisibility(vuMeter > muRange[36] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_7.setVisibility(vuMeter > muRange[37] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_8.setVisibility(vuMeter > muRange[38] ? View.VISIBLE : View.INVISIBLE);
        ll_vu03_9.setVisibility(vuMeter > muRange[39] ? View.VISIBLE : View.INVISIBLE);

        ll_vu04_0.setVisibility(vuMeter > muRange[40] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_1.setVisibility(vuMeter > muRange[41] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_2.setVisibility(vuMeter > muRange[42] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_3.setVisibility(vuMeter > muRange[43] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_4.setVisibility(vuMeter > muRange[44] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_5.setVisibility(vuMeter > muRange[45] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_6.setVisibility(vuMeter > muRange[46] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_7.setVisibility(vuMeter > muRange[47] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_8.setVisibility(vuMeter > muRange[48] ? View.VISIBLE : View.INVISIBLE);
        ll_vu04_9.setVisibility(vuMeter > muRange[49] ? View.VISIBLE : View.INVISIBLE);

        // Last row reads thresholds 50 to 59, the highest indices this method touches.
        ll_vu05_0.setVisibility(vuMeter > muRange[50] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_1.setVisibility(vuMeter > muRange[51] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_2.setVisibility(vuMeter > muRange[52] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_3.setVisibility(vuMeter > muRange[53] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_4.setVisibility(vuMeter > muRange[54] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_5.setVisibility(vuMeter > muRange[55] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_6.setVisibility(vuMeter > muRange[56] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_7.setVisibility(vuMeter > muRange[57] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_8.setVisibility(vuMeter > muRange[58] ? View.VISIBLE : View.INVISIBLE);
        ll_vu05_9.setVisibility(vuMeter > muRange[59] ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A graph fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Set in onCreateView before the first generateDefaultData call, and used by every later
         * call to that method.
         */
        private ColumnChartView chart;
        /**
         * Replaced by a new ColumnChartData built from the column list on every
         * generateDefaultData call.
         */
        private ColumnChartData data;
        private boolean hasAxes = false;
        private boolean hasAxesNames = false;
        /**
         * hasLabels and hasLabelForSelected are copied onto each new column in
         * generateDefaultData.
         */
        private boolean hasLabels = false;
        private boolean hasLabelForSelected = false;
        /**
         * Holds one of the five _DATA constants below; reset sets it back to DEFAULT_DATA.
         */
        private int dataType = DEFAULT_DATA;

        private static final int DEFAULT_DATA = 0;
        private static final int SUBCOLUMNS_DATA = 1;
        private static final int STACKED_DATA = 2;
        private static final int NEGATIVE_SUBCOLUMNS_DATA = 3;
        private static final int NEGATIVE_STACKED_DATA = 4;
        /**
         * Passed to setInteractive on every redraw, so touch interaction with the chart stays off
         * while this is false.
         */
        private boolean isInteractive = false;

        /**
         * Public no-argument constructor, which the Fragment framework needs in order to recreate
         * the fragment from saved state.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Tells the host that this fragment takes part in the options menu.
            setHasOptionsMenu(true);
            // The layout is inflated with attachToRoot false, because the framework adds the
            // returned view to the container itself.
            View rootView = inflater.inflate(R.layout.fragment_record, container, false);
            chart = (ColumnChartView) rootView.findViewById(R.id.chart_record);

            // Draws the first frame as soon as the chart is found; isAdded is already true at this
            // point, so the column list shifts once with a zero-valued column.
            generateDefaultData(0.0);
            return rootView;
        }


        /**
         * Restores the display flags and turns off value selection on the chart; chart must
         * already be set.
         */
        private void reset() {
            hasAxes = true;
            hasAxesNames = true;
            hasLabels = false;
            hasLabelForSelected = false;
            dataType = DEFAULT_DATA;
            chart.setValueSelectionEnabled(hasLabelForSelected);
        }

        /**
         * Appends a column with the given VU value to the activity's columns,
         * drops the oldest one and redraws the chart.
         *
         * @param vu value of the new column
         */
        public void generateDefaultData(double vu) {

            // Skips the update while the fragment is not attached, because getActivity would then
            // return null and the casts below would fail.
            if (isAdded()) {

                // The column list is read from RecordActivity and written back to it, so
                // RecordActivity keeps the state between calls.
                List<Column> columns = ((RecordActivity) getActivity()).getColumnsAct();
                List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
                // Each column holds one subcolumn, with the value cast to float and drawn in blue.
                values.add(0, new SubcolumnValue((float) vu, ChartUtils.COLOR_BLUE));
                Column column = new Column(values);
                column.setHasLabels(hasLabels);
                column.setHasLabelsOnlyForSelected(hasLabelForSelected);
                // Adding at the end and then removing index 0 keeps the length fixed and shifts
                // the list left by one: [a, b, c] plus d becomes [b, c, d]. On an empty list the
                // new column is removed straight away, so nothing is drawn.
                columns.add(column);
                columns.remove(0);

                ((RecordActivity) getActivity()).setColumnsAct(columns);
                data = new ColumnChartData(columns);

                //generate viewport
                Viewport v = new Viewport(this.chart.getMaximumViewport());
                // The vertical range is fixed from 0 to MAXIMAL_SHOWING_VU_VALUE and the
                // horizontal range from 0 to NUMBER_OF_COLUMNS, so the axes stay put as values
                // change and larger values run past the top.
                v.bottom = 0;
                v.top = RecordActivity.MAXIMAL_SHOWING_VU_VALUE;
                v.left = 0;
                v.right = RecordActivity.NUMBER_OF_COLUMNS;
                this.chart.setMaximumViewport(v);
                this.chart.setCurrentViewport(v);
                // Stops the chart from recomputing the viewport from the data, which would replace
                // the fixed bounds set just above.
                this.chart.setViewportCalculationEnabled(false);
                this.chart.setInteractive(isInteractive);
                // The data is set after the viewport, so the new columns are drawn within the
                // fixed bounds.
                this.chart.setColumnChartData(data);

            }
        }

    }
}
