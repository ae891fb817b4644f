// Stand-in for the Mobile Vision API's Barcode: a value holder for one scanned code. The app reads
// rawValue (the encoded text as scanned); displayValue is the same text in readable form. Nothing
// is scanned here: whoever has a code fills the fields.
package com.google.android.gms.vision.barcode;

public class Barcode {

    /** The encoded value as read from the code. */
    public String rawValue;

    /** The value in a form meant for display. */
    public String displayValue;
}
