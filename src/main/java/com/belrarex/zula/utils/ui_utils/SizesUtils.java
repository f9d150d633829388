/*
 * Converts a size in one of several Android display units into pixels for the current screen; each
 * Unit constant carries its TypedValue unit code, which toPixels passes to
 * TypedValue.applyDimension with the context's display metrics.
 */
package com.belrarex.zula.utils.ui_utils;

import android.content.Context;
import android.util.TypedValue;

public class SizesUtils {

    public static enum Unit {
        PX(TypedValue.COMPLEX_UNIT_PX),
        DIP(TypedValue.COMPLEX_UNIT_DIP),
        SP(TypedValue.COMPLEX_UNIT_SP),
        PT(TypedValue.COMPLEX_UNIT_PT),
        IN(TypedValue.COMPLEX_UNIT_IN),
        MM(TypedValue.COMPLEX_UNIT_MM);

        private final int typedValueUnit;

        Unit(int typedValueUnit) {
            this.typedValueUnit = typedValueUnit;
        }

        public int getTypedValueUnit() {
            return typedValueUnit;
        }
    }

    public static float toPixels(Context context, Unit baseUnit, int size){
        return TypedValue.applyDimension(baseUnit.getTypedValueUnit(), size, context.getResources().getDisplayMetrics());
    }
}
