package com.elvitix.htp.display;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewTextScaler
{
    /**
     * Applies the text size to all TextView controls under the top view
     * 
     * @param v
     *            - Top most view passed in
     * @param resourceId
     *            - Resource ID from the dimensions file for the size of text
     */

    public static void scaleTextSizes(View v, int resourceId)
    {
        if(v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) v;
            for(int i = 0; i < vg.getChildCount(); i++)
            {
                View nextChild = vg.getChildAt(i);
                scaleTextSizes(nextChild, resourceId);
            }
        }
        if(v instanceof TextView)
        {
            scaleText((TextView) v, resourceId);
        }
    }

    /**
     * This sets the text size of the passed in control
     * 
     * @param v
     *            - The Text View
     * @param resourceId
     *            - Resource ID from the dimensions file
     */
    public static void scaleText(TextView v, int resourceId)
    {
        Resources resources = v.getResources();

        float newSize = resources.getDimension(resourceId);

        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    }
}
