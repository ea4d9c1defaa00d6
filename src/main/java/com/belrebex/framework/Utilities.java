package com.belrebex.framework;

import android.text.InputFilter;
import android.text.InputType;

public final class Utilities
{
    /**
     * Limits text input by its input type: numbers fit an int, phone numbers and one-line text
     * stay short, and multi-line text may be longer.
     */
    public static final class InputLengthFilter extends InputFilter.LengthFilter
    {
        public InputLengthFilter( int inputType )
        {
            super( maxLength( inputType ) );
        }

        private static int maxLength( int inputType )
        {
            switch ( inputType & InputType.TYPE_MASK_CLASS )
            {
            case InputType.TYPE_CLASS_NUMBER:
                return 9;
            case InputType.TYPE_CLASS_PHONE:
                return 20;
            default:
                return ( inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE ) != 0 ? 1024 : 128;
            }
        }
    }
}
