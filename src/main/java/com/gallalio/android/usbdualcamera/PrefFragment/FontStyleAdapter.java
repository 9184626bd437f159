/*
 * Shows font family names in single-choice dialog rows. Each row is drawn in its own font at the
 * given style and is checked when its name equals the selected font.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public final class FontStyleAdapter extends ArrayAdapter {
   public final int style;
   public final String selectedFont;
   /**
    * Used only to get the inflater, separately from the context handed to ArrayAdapter.
    */
   public final Context context;

   public FontStyleAdapter(Context context, String[] objects, Context viewContext, int style, String selectedFont) {
      super(context, android.R.layout.select_dialog_singlechoice, objects);
      this.context = viewContext;
      this.style = style;
      this.selectedFont = selectedFont;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused as they are, and the text, check state and typeface are all reset
      // below.
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
      }

      Object item = this.getItem(position);
      if (item == null) {
         // A null item returns the row untouched, so a recycled row keeps whatever it showed
         // before.
         return convertView;
      } else {
         Typeface typeface = Typeface.create((String)item, this.style);
         // Typeface.create is given a family name and a style, and DEFAULT is the fallback when it
         // yields null.
         Typeface resolvedTypeface = typeface == null ? Typeface.DEFAULT : typeface;
         CheckedTextView textView = (CheckedTextView)convertView.findViewById(android.R.id.text1);
         // equals is called on the non-null item, so a null selectedFont leaves every row
         // unchecked.
         textView.setChecked(item.equals(this.selectedFont));
         String text = (String)item;
         textView.setText(text);
         textView.setTypeface(resolvedTypeface);
         return convertView;
      }
   }
}
