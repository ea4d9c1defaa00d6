package com.belrebex.framework.fragments;

import android.text.InputType;

/**
 * Maps the game's keyboard modes to Android input types:
 * 1 text (the default), 2 number, 3 e-mail, 4 password, 5 PIN (shown with no cursor), 6 phone.
 * Keyboard flag 1 makes text multi-line.
 */
final class InputTypes
{
    static int getInputType( int keyboardMode, int keyboardFlags )
    {
        int inputType;
        switch ( keyboardMode )
        {
        case 2:
            inputType = InputType.TYPE_CLASS_NUMBER;
            break;
        case 3:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case 4:
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            break;
        case 5:
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            break;
        case 6:
            inputType = InputType.TYPE_CLASS_PHONE;
            break;
        default:
            inputType = InputType.TYPE_CLASS_TEXT;
            break;
        }

        if ( ( keyboardFlags & 1 ) != 0 && ( inputType & InputType.TYPE_MASK_CLASS ) == InputType.TYPE_CLASS_TEXT )
        {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        return inputType;
    }
}
