/*
 * Click listener that does nothing except log its own class name and the clicked view's class
 * name.
 */
package com.belrarex.zula.utils.dummies;

import android.util.Log;
import android.view.View;

import com.belrarex.zula.constants.Definitions;

public class DummyOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v){
        Log.d(Definitions.LOG_TAG, getClass().getSimpleName()+" from "+v.getClass().getSimpleName());
    }
}
